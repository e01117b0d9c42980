/*
 * Computed field kind of JSON type backreference, defined by a list of blueprint and field pairs;
 * equality covers the label and that list, in order.
 */
package com.daltetra.gh.core.models.fields.definitions.types.reference.backreference;

import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A computed field listing the artifacts that reference this one through any of the given
 * reference fields.
 */
public class BackreferenceFieldDefinition extends FieldDefinition {
    public static final String TYPE = "backreference";

    /**
     * Order matters for equals, so the same pairs listed in another order make two definitions
     * unequal.
     */
    public List<Reference> references = new ArrayList<>();

    /**
     * A reference field (fieldId) of a blueprint (blueprintId).
     */
    public static class Reference {
        public String blueprintId;
        public String fieldId;

        /**
         * Two references are equal when both blueprint id and field id match, which lets the outer
         * equals compare the lists entry by entry.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Reference that = (Reference) o;
            return Objects.equals(blueprintId, that.blueprintId) && Objects.equals(fieldId, that.fieldId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(blueprintId, fieldId);
        }
    }

    /**
     * Compares the inherited label too, so two definitions with the same references but different
     * labels are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackreferenceFieldDefinition that = (BackreferenceFieldDefinition) o;
        return Objects.equals(label, that.label) && Objects.equals(references, that.references);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, references);
    }
}
