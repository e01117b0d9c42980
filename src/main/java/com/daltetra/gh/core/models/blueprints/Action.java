/*
 * Plain holder of an id, a name and code, which a blueprint version visitor reaches through
 * accept.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.Objects;

/**
 * Code that users can run on an artifact of the blueprint version.
 */
public class Action {
    public String id;
    public String name;
    public String code;

    public void accept(IBlueprintVersionVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Value equality over all three fields, with hashCode over the same fields, so two actions
     * read from identical JSON compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Action that = (Action) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(code, that.code);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, code);
    }
}
