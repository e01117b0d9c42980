/*
 * Details of a relationship in a single-valued field, which has no position. Every instance of
 * this class equals every other and shares one hash.
 */
package com.daltetra.gh.core.models.relationships;

import com.daltetra.gh.core.visitors.IFieldRelationshipDataDetailsVisitor;

import javax.annotation.Nullable;

/**
 * Details of a relationship held by a single-valued field: there is no position.
 */
public class PlainFieldRelationshipDataDetails extends FieldRelationshipDataDetails {
    @Override
    public void accept(IFieldRelationshipDataDetailsVisitor visitor, Object parent, String fieldId) {
        visitor.visit(this, parent, fieldId);
    }

    @Override
    @Nullable
    public Integer getIndex() {
        // Null tells callers there is no list position.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        // A constant per class, consistent with equals treating all instances as equal.
        return PlainFieldRelationshipDataDetails.class.hashCode();
    }
}
