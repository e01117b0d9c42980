/*
 * Details of a relationship held at a position in a list field. Equality and hash depend on the
 * index alone, so any two list details at the same position are equal.
 */
package com.daltetra.gh.core.models.relationships;

import com.daltetra.gh.core.visitors.IFieldRelationshipDataDetailsVisitor;

import java.util.Objects;

/**
 * Details of a relationship held by a list field, at the given position of the list.
 */
public class ListFieldRelationshipDataDetails extends FieldRelationshipDataDetails {
    public int index;

    @Override
    public void accept(IFieldRelationshipDataDetailsVisitor visitor, Object parent, String fieldId) {
        // Double dispatch: the visitor's list-field overload runs and can read this index.
        visitor.visit(this, parent, fieldId);
    }

    @Override
    public Integer getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The superclass state is not compared, only the index.
        return index == ((ListFieldRelationshipDataDetails) o).index;
    }

    @Override
    public int hashCode() {
        return Objects.hash(index);
    }
}
