package com.daltetra.gh.core.models.search;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.visitors.IArtifactFilterVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A condition on artifacts, used by searches and by view component visibility conditions. The
 * JSON "type" values pick the subclass.
 */
@PolyJSON({
        // These type strings are the JSON discriminators; renaming one stops JSON already written
        // with it from reading back.
        @Mapping(value = ArtifactFilter.BlueprintVersionsArtifactFilter.class, type = "blueprint_versions"),
        @Mapping(value = ArtifactFilter.FieldArtifactFilter.class, type = "field")
})
public abstract class ArtifactFilter {
    public abstract void accept(IArtifactFilterVisitor visitor);

    /**
     * True when no artifact can match, so that a search can answer without querying.
     */
    public boolean impliesEmptyResultSet() {
        // By default a filter is not known to be empty, so the search runs.
        return false;
    }

    /**
     * Artifacts of any of the given blueprint versions.
     */
    public static class BlueprintVersionsArtifactFilter extends ArtifactFilter {
        public List<BlueprintVersionId> blueprintVersionIds = new ArrayList<>();

        /**
         * Delegates to the list form so the stored list is always a mutable copy, not the
         * singleton list.
         */
        public static BlueprintVersionsArtifactFilter build(BlueprintVersionId blueprintVersionId) {
            return build(Collections.singletonList(blueprintVersionId));
        }

        public static BlueprintVersionsArtifactFilter build(List<BlueprintVersionId> blueprintVersionIds) {
            BlueprintVersionsArtifactFilter filter = new BlueprintVersionsArtifactFilter();
            // Copied so that later changes to the caller's list do not alter the filter.
            filter.blueprintVersionIds = new ArrayList<>(blueprintVersionIds);
            return filter;
        }

        @Override
        public void accept(IArtifactFilterVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public boolean impliesEmptyResultSet() {
            // A null or empty list matches nothing, since an artifact must belong to one of the
            // listed versions.
            return blueprintVersionIds == null || blueprintVersionIds.isEmpty();
        }
    }

    /**
     * A test on the value of one field. EQUALS and NOT_EQUALS compare the whole JSON value; a field
     * is empty when it is absent, null, an empty string or an empty list.
     */
    public static class FieldArtifactFilter extends ArtifactFilter {
        public String fieldId;
        /**
         * Defaults to EQUALS for a filter built without an operator.
         */
        public Operator operator = Operator.EQUALS;
        @Nullable
        public Object value;

        public enum Operator {
            EQUALS, NOT_EQUALS, IS_EMPTY, IS_NOT_EMPTY
        }

        @Override
        public void accept(IArtifactFilterVisitor visitor) {
            visitor.visit(this);
        }
    }
}
