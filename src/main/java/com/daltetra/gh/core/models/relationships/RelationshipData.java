/*
 * Abstract base for relationship data, whose PolyJSON annotation pairs each subclass with its TYPE
 * constant; callers use accept to dispatch by subclass and read the index and field id, either of
 * which may be null.
 */
package com.daltetra.gh.core.models.relationships;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.IRelationshipDataVisitor;

import javax.annotation.Nullable;

@PolyJSON({
        @Mapping(value = AttachmentRelationshipData.class, type = AttachmentRelationshipData.TYPE),
        @Mapping(value = FieldRelationshipData.class, type = FieldRelationshipData.TYPE)
})
public abstract class RelationshipData {
    public abstract void accept(IRelationshipDataVisitor visitor, Object value);

    @Nullable
    public abstract Integer getIndex();

    @Nullable
    public abstract String getFieldId();
}
