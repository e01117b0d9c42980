/*
 * Holds a blueprint version's workflow as a list of step definitions, each an id and a name, and
 * lets a visitor reach the whole definition through accept.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The ordered workflow steps of a blueprint version.
 */
public class WorkflowDefinition {
    public List<StepDefinition> stepDefinitions = new ArrayList<>();

    /**
     * Visits only the definition: the steps are not passed to the visitor, which must walk
     * stepDefinitions itself.
     */
    public void accept(IBlueprintVersionVisitor visitor) {
        visitor.visit(this);
    }

    public static class StepDefinition {
        public String id;
        public String name;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            StepDefinition that = (StepDefinition) o;
            return Objects.equals(id, that.id) && Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, name);
        }
    }

    /**
     * Compares the step lists in order, so the same steps listed in a different order make two
     * definitions unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(stepDefinitions, ((WorkflowDefinition) o).stepDefinitions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stepDefinitions);
    }
}
