package com.daltetra.gh.core.models.blueprints.ui.view_components.containers;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

/**
 * How a container places its children. The JSON "type" picks the subclass.
 */
@PolyJSON({
        // Only the sequential layout is mapped. A new layout kind needs its own Mapping entry
        // here.
        @Mapping(value = SequentialLayout.class, type = SequentialLayout.TYPE)
})
public abstract class Layout {
    public abstract void accept(IBlueprintVersionVisitor visitor);
}
