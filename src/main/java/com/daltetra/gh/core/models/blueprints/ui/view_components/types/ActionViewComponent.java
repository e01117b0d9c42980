/*
 * View component of JSON type action, with no state of its own beyond the inherited visibility
 * condition.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.types;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

/**
 * Shows an action of the blueprint version.
 */
public class ActionViewComponent extends ViewComponent {
    public static final String TYPE = "action";

    /**
     * Hands this component to the visitor's matching overload.
     */
    @Override
    public void accept(IBlueprintVersionVisitor visitor) {
        visitor.visit(this);
    }
}
