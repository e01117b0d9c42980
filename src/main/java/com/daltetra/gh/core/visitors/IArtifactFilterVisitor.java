package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.search.ArtifactFilter;

/**
 * Visits each kind of artifact filter.
 */
public interface IArtifactFilterVisitor {
    /**
     * A new filter kind needs a method here, which every visitor must then implement.
     */
    void visit(ArtifactFilter.BlueprintVersionsArtifactFilter filter);

    void visit(ArtifactFilter.FieldArtifactFilter filter);
}
