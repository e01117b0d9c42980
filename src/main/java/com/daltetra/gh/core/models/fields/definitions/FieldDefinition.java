/*
 * Base of the field kinds a blueprint version defines, chosen by the JSON type between a stored
 * reference and a backreference, with an optional label shared by both.
 */
package com.daltetra.gh.core.models.fields.definitions;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.backreference.BackreferenceFieldDefinition;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import javax.annotation.Nullable;

/**
 * The definition of one field of a blueprint version; the JSON "type" picks the kind.
 */
@PolyJSON({
        @Mapping(value = StoredReferenceFieldDefinition.class, type = StoredReferenceFieldDefinition.TYPE),
        @Mapping(value = BackreferenceFieldDefinition.class, type = BackreferenceFieldDefinition.TYPE)
})
public abstract class FieldDefinition {
    @Nullable
    public String label;

    // Passes the field id along because a definition holds no id of its own; the caller supplies
    // it.
    public void accept(IBlueprintVersionVisitor visitor, String fieldId) {
        visitor.visit(this, fieldId);
    }
}
