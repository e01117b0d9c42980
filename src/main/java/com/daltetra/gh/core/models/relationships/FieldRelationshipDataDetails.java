/*
 * Abstract base for field relationship details, whose PolyJSON annotation pairs the type names
 * "plain" and "list" with its two subclasses; each subclass supplies visiting with a field id and
 * an optional index.
 */
package com.daltetra.gh.core.models.relationships;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.IFieldRelationshipDataDetailsVisitor;

import javax.annotation.Nullable;

@PolyJSON({
        @Mapping(value = PlainFieldRelationshipDataDetails.class, type = "plain"),
        @Mapping(value = ListFieldRelationshipDataDetails.class, type = "list")
})
public abstract class FieldRelationshipDataDetails {
    public abstract void accept(IFieldRelationshipDataDetailsVisitor visitor, Object parent, String fieldId);

    @Nullable
    public abstract Integer getIndex();
}
