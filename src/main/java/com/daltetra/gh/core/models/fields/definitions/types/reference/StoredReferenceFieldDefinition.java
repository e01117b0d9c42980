package com.daltetra.gh.core.models.fields.definitions.types.reference;

import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A field whose values are references to other artifacts, stored as reference relationships.
 * An empty allowedBlueprints list allows artifacts of any blueprint.
 */
public class StoredReferenceFieldDefinition extends FieldDefinition {
    /**
     * Saved JSON names this kind by this string, so renaming it stops old definitions mapping
     * here.
     */
    public static final String TYPE = "reference";

    public List<String> allowedBlueprints = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StoredReferenceFieldDefinition that = (StoredReferenceFieldDefinition) o;
        // List equality is ordered, so the same blueprints in another order make two definitions
        // unequal.
        return Objects.equals(label, that.label) && Objects.equals(allowedBlueprints, that.allowedBlueprints);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, allowedBlueprints);
    }
}
