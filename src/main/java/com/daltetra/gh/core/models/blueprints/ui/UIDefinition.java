package com.daltetra.gh.core.models.blueprints.ui;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The view of a blueprint version's artifacts: its top-level view components, in order.
 */
public class UIDefinition {
    public List<ViewComponent> viewComponents = new ArrayList<>();

    /**
     * Visits each top-level component, then the definition itself.
     */
    public void accept(IBlueprintVersionVisitor visitor) {
        // Children come first, so a visitor sees every top-level component before the definition.
        // Nested components are not reached from here.
        viewComponents.forEach(viewComponent -> viewComponent.accept(visitor));
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // List equality is ordered, so reordered components make two definitions unequal.
        return Objects.equals(viewComponents, ((UIDefinition) o).viewComponents);
    }

    @Override
    public int hashCode() {
        return Objects.hash(viewComponents);
    }
}
