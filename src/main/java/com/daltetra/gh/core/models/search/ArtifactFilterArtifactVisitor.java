/*
 * Evaluates an artifact filter against one in-memory artifact. The filter's accept picks the visit
 * overload, and that overload writes its outcome into artifactMatches. Create one visitor per
 * artifact, call filter.accept(visitor), then read the field, which stays false until a visit
 * runs.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.visitors.IArtifactFilterVisitor;
import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.Objects;

/**
 * Tells whether one artifact matches a filter, without querying the database; artifactMatches
 * holds the answer after the filter accepted this visitor.
 */
public class ArtifactFilterArtifactVisitor implements IArtifactFilterVisitor {
    private final EnrichedArtifactWithoutPermissions enrichedArtifact;
    public boolean artifactMatches;

    public ArtifactFilterArtifactVisitor(EnrichedArtifactWithoutPermissions enrichedArtifact, IArtifactsDataService artifactsDataService) {
        this.enrichedArtifact = enrichedArtifact;
    }

    @Override
    public void visit(ArtifactFilter.BlueprintVersionsArtifactFilter filter) {
        // A null id list and an empty one both match nothing. Otherwise the test is membership by
        // BlueprintVersionId equality.
        artifactMatches = filter.blueprintVersionIds != null && filter.blueprintVersionIds.contains(enrichedArtifact.artifact.blueprintVersionId);
    }

    @Override
    public void visit(ArtifactFilter.FieldArtifactFilter filter) {
        // A missing fields map or a missing key both give null, which counts as empty and equals
        // only a null filter value.
        Object value = enrichedArtifact.artifact.fields != null ? enrichedArtifact.artifact.fields.get(filter.fieldId) : null;
        switch (filter.operator) {
            case EQUALS:
                artifactMatches = sameJson(value, filter.value);
                break;
            case NOT_EQUALS:
                // This is the exact negation of EQUALS, so an absent field matches NOT_EQUALS for
                // any non-null filter value.
                artifactMatches = !sameJson(value, filter.value);
                break;
            case IS_EMPTY:
                artifactMatches = isEmpty(value);
                break;
            case IS_NOT_EMPTY:
                artifactMatches = !isEmpty(value);
                break;
            default:
                throw new IllegalArgumentException("Unknown field filter operator: " + filter.operator);
        }
    }

    /**
     * Compares JSON trees, so that 1 and 1.0 are the same number, as in the database.
     */
    private static boolean sameJson(Object a, Object b) {
        // Both sides go through the same Gson, so lists and maps are compared structurally,
        // element by element.
        JsonElement ja = JSON.gson().toJsonTree(a);
        JsonElement jb = JSON.gson().toJsonTree(b);
        return Objects.equals(ja, jb);
    }

    private static boolean isEmpty(Object value) {
        // Only null, String and Collection are tested. An empty map or a string of spaces such as
        // "  " is not empty.
        return value == null || "".equals(value) || (value instanceof Collection && ((Collection<?>) value).isEmpty());
    }
}
