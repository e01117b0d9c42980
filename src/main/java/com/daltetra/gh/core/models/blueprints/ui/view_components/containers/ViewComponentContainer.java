/*
 * View component of JSON type container that carries display text, an optional index and a layout
 * holding its children.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.containers;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import javax.annotation.Nullable;

/**
 * A titled group of view components, placed by its layout.
 */
public class ViewComponentContainer extends ViewComponent {
    public static final String TYPE = "container";

    @Nullable
    public String label;
    @Nullable
    public String description;
    @Nullable
    public String documentation;
    @Nullable
    public Integer absoluteUiIndex;
    @Nullable
    public Layout layout;

    /**
     * Visits only the container: neither its layout nor the children inside it reach the visitor
     * from here.
     */
    @Override
    public void accept(IBlueprintVersionVisitor visitor) {
        visitor.visit(this);
    }
}
