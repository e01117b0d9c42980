/*
 * Identifies a blueprint version by the pair of its blueprint id and version id, compared by value
 * so it can key maps and sets.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.Objects;

public class BlueprintVersionId {
    public String blueprintId;
    public String versionId;

    /**
     * Builds the pair in one call; neither argument is checked, so a null id gives a key whose
     * toString prints null.
     */
    public static BlueprintVersionId build(String blueprintId, String versionId) {
        BlueprintVersionId id = new BlueprintVersionId();
        id.blueprintId = blueprintId;
        id.versionId = versionId;
        return id;
    }

    public void accept(IBlueprintVersionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BlueprintVersionId that = (BlueprintVersionId) o;
        return Objects.equals(blueprintId, that.blueprintId) && Objects.equals(versionId, that.versionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blueprintId, versionId);
    }

    /**
     * Joins the two ids with a slash: blueprint b1 and version v2 give b1/v2.
     */
    @Override
    public String toString() {
        return blueprintId + "/" + versionId;
    }
}
