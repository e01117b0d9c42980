package com.daltetra.gh.core.services.artifacts;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Read access to artifacts: one enriched artifact, or counts over a search source narrowed by
 * filters.
 */
public interface IArtifactsDataService {

    /**
     * The artifact with its blueprint, version, and the role assignments and permissions that
     * apply to it; throws NotFoundException when it does not exist.
     */
    EnrichedArtifact getArtifact(String artifactId) throws IOException;

    /**
     * The number of artifacts in the source that pass the filters; the filter list may be null.
     */
    long searchArtifactsCount(ArtifactSearchSourceConfig.ArtifactSearchSource source, @Nullable List<ArtifactFilter> filters) throws IOException;

    /**
     * The number of matching artifacts of each blueprint version that has any.
     */
    Map<BlueprintVersionId, Long> countExistingArtifactsByBlueprintVersion(ArtifactSearchSourceConfig.ArtifactSearchSource source, @Nullable List<ArtifactFilter> filters) throws IOException;
}
