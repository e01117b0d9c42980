/*
 * Relationship data for an attachment, identified only by its position: it reports its index, has
 * no field id, and two instances are equal exactly when their indexes match.
 */
package com.daltetra.gh.core.models.relationships;

import com.daltetra.gh.core.visitors.IRelationshipDataVisitor;

import java.util.Objects;

import javax.annotation.Nullable;

public class AttachmentRelationshipData extends RelationshipData {
    public static final String TYPE = "attachment";

    public int index;

    @Override
    public void accept(IRelationshipDataVisitor visitor, Object value) {
        visitor.visit(this, value);
    }

    @Override
    public Integer getIndex() {
        return index;
    }

    @Override
    @Nullable
    public String getFieldId() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AttachmentRelationshipData that = (AttachmentRelationshipData) o;
        return index == that.index;
    }

    @Override
    public int hashCode() {
        return Objects.hash(index);
    }
}
