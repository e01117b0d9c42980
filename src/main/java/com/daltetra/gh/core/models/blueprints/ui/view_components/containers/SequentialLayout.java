/*
 * Layout kind mapped to the JSON type sequential, holding the child components of a container.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.containers;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Children shown one after the other, in list order.
 */
public class SequentialLayout extends Layout {
    public static final String TYPE = "sequential";

    public List<ViewComponent> viewComponents = new ArrayList<>();

    /**
     * Visits only the layout; its child components are not passed to the visitor.
     */
    @Override
    public void accept(IBlueprintVersionVisitor visitor) {
        visitor.visit(this);
    }
}
