/*
 * Relationship data tied to a named field, carrying polymorphic details that supply the index.
 */
package com.daltetra.gh.core.models.relationships;

import com.daltetra.gh.core.visitors.IRelationshipDataVisitor;

import java.util.Objects;

import javax.annotation.Nullable;

public class FieldRelationshipData extends RelationshipData {
    public static final String TYPE = "field";

    public String fieldId;
    public FieldRelationshipDataDetails details;

    /**
     * Visits the details first, with this field's id, and then this object, so a visitor sees the
     * nested details before the field entry; passing visitor to details.accept requires it to be
     * usable as an IFieldRelationshipDataDetailsVisitor.
     */
    @Override
    public void accept(IRelationshipDataVisitor visitor, Object value) {
        details.accept(visitor, value, fieldId);
        visitor.visit(this, value);
    }

    @Override
    @Nullable
    public Integer getIndex() {
        return details != null ? details.getIndex() : null;
    }

    @Override
    public String getFieldId() {
        return fieldId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FieldRelationshipData that = (FieldRelationshipData) o;
        return Objects.equals(fieldId, that.fieldId) && Objects.equals(details, that.details);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldId, details);
    }
}
