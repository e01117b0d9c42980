package com.daltetra.gh.core.models.search;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.visitors.IArtifactFilterVisitor;
import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Tells whether one artifact matches a filter, without querying the database; artifactMatches
 * holds the answer after the filter accepted this visitor. The artifacts data service is handed on
 * to the visitors of sub-filters.
 */
public class ArtifactFilterArtifactVisitor implements IArtifactFilterVisitor {
    private final EnrichedArtifactWithoutPermissions enrichedArtifact;
    private final IArtifactsDataService artifactsDataService;
    public boolean artifactMatches;

    public ArtifactFilterArtifactVisitor(EnrichedArtifactWithoutPermissions enrichedArtifact, IArtifactsDataService artifactsDataService) {
        this.enrichedArtifact = enrichedArtifact;
        this.artifactsDataService = artifactsDataService;
    }

    @Override
    public void visit(ArtifactFilter.BlueprintsArtifactFilter filter) {
        artifactMatches = filter.blueprintIds != null && filter.blueprintIds.contains(enrichedArtifact.artifact.blueprintVersionId.blueprintId);
    }

    @Override
    public void visit(ArtifactFilter.BlueprintVersionsArtifactFilter filter) {
        artifactMatches = filter.blueprintVersionIds != null && filter.blueprintVersionIds.contains(enrichedArtifact.artifact.blueprintVersionId);
    }

    @Override
    public void visit(ArtifactFilter.FieldArtifactFilter filter) {
        Object value = enrichedArtifact.artifact.fields != null ? enrichedArtifact.artifact.fields.get(filter.fieldId) : null;
        switch (filter.operator) {
            case EQUALS:
                artifactMatches = sameJson(value, filter.value);
                break;
            case NOT_EQUALS:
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

    @Override
    public void visit(ArtifactFilter.LogicalArtifactFilter filter) {
        List<ArtifactFilter> subFilters = filter.filters != null ? filter.filters : Collections.emptyList();
        switch (filter.operator) {
            case AND:
                artifactMatches = subFilters.stream().allMatch(this::matches);
                break;
            case OR:
                artifactMatches = subFilters.stream().anyMatch(this::matches);
                break;
            case NOT:
                artifactMatches = !subFilters.stream().allMatch(this::matches);
                break;
            default:
                throw new IllegalArgumentException("Unknown logical filter operator: " + filter.operator);
        }
    }

    private boolean matches(ArtifactFilter subFilter) {
        ArtifactFilterArtifactVisitor visitor = new ArtifactFilterArtifactVisitor(enrichedArtifact, artifactsDataService);
        subFilter.accept(visitor);
        return visitor.artifactMatches;
    }

    /**
     * Compares JSON trees, so that 1 and 1.0 are the same number, as in the database.
     */
    private static boolean sameJson(Object a, Object b) {
        JsonElement ja = JSON.gson().toJsonTree(a);
        JsonElement jb = JSON.gson().toJsonTree(b);
        return Objects.equals(ja, jb);
    }

    private static boolean isEmpty(Object value) {
        return value == null || "".equals(value) || (value instanceof Collection && ((Collection<?>) value).isEmpty());
    }
}
