package com.daltetra.gh.core.storage.artifacts;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.storage.IItemBasedDAO;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IArtifactDAO extends IItemBasedDAO<String, Artifact, PartialEnrichedArtifact> {
    /**
     * The artifact first, then its hierarchical parents, nearest first.
     */
    List<PartialEnrichedArtifact> getEnrichedArtifactAndAncestry(String artifactId) throws DataStoreIOException;

    Map<String, String> getBlueprintsFromArtifactIds(Set<String> artifactIds) throws IOException;

    /**
     * Sets one field on every matching artifact and returns the updated ids.
     */
    List<String> batchUpdateArtifactsField(List<ArtifactFilter> artifactFilters, String fieldId, Object value) throws IOException;
}
