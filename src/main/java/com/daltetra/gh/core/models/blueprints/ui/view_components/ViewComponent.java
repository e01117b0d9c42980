package com.daltetra.gh.core.models.blueprints.ui.view_components;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.ViewComponentContainer;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.ActionViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.PluginActionViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import javax.annotation.Nullable;

/**
 * One element of a blueprint version's view. The JSON "type" picks the subclass. accept visits only
 * the component itself: a visitor that needs the children walks them.
 */
@PolyJSON({
        // Each TYPE string must be unique in this list. Saved JSON names the subclass by that
        // string, so renaming a TYPE stops old views mapping to it.
        @Mapping(value = FieldViewComponent.class, type = FieldViewComponent.TYPE),
        @Mapping(value = ActionViewComponent.class, type = ActionViewComponent.TYPE),
        @Mapping(value = PluginActionViewComponent.class, type = PluginActionViewComponent.TYPE),
        @Mapping(value = ViewComponentContainer.class, type = ViewComponentContainer.TYPE)
})
public abstract class ViewComponent {
    /** Shown only for artifacts that match it; null shows the component always. */
    @Nullable
    public VisibilityCondition visibilityCondition;

    // Every subclass shown visits only itself. A container does not pass the visitor to its
    // layout.
    public abstract void accept(IBlueprintVersionVisitor visitor);
}
