/*
 * Read-only artifact service that delegates to the artifact DAO, the search DAO and the blueprint
 * data service, with each call inside a read-only transaction. getArtifact joins an artifact with
 * its ancestors and its enriched blueprint version. The two counting methods pass the search
 * source and the optional filters unchanged to the search DAO.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.storage.artifacts.IArtifactDAO;
import com.daltetra.gh.core.storage.search.IArtifactSearchDAO;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactsDataService implements IArtifactsDataService {

    @Autowired private IArtifactDAO artifactDAO;
    @Autowired private IArtifactSearchDAO artifactSearchDAO;
    @Autowired private IBlueprintsDataService blueprintsDataService;

    /**
     * Reads the artifact and its hierarchical ancestors in one query, so that the role assignments
     * of the ancestors, which the artifact inherits, come with it.
     */
    @Override
    @GHReadonlyTransaction
    public EnrichedArtifact getArtifact(String artifactId) throws IOException {
        // Null rows and rows with no artifact are dropped before the head is checked, so such a
        // row can never be taken as the requested artifact.
        List<PartialEnrichedArtifact> artifactAndAncestry = artifactDAO.getEnrichedArtifactAndAncestry(artifactId).stream()
                .filter(partial -> partial != null && partial.artifact != null)
                .collect(Collectors.toList());
        // The list must start with the requested artifact. If it is empty or starts with another
        // id, the lookup fails: asking for "a" and getting ["b", "a"] raises NotFoundException.
        if (artifactAndAncestry.isEmpty() || !artifactId.equals(artifactAndAncestry.get(0).artifact.id)) {
            throw new NotFoundException("Artifact not found: " + artifactId);
        }
        PartialEnrichedArtifact partial = artifactAndAncestry.get(0);
        // The blueprint version is read separately, inside the same read-only transaction.
        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(partial.artifact.blueprintVersionId);
        // Everything after the head is passed as ancestry. subList is a view over the filtered
        // list, so an artifact with no ancestors passes an empty list.
        return EnrichedArtifact.build(partial, artifactAndAncestry.subList(1, artifactAndAncestry.size()), enrichedBlueprintVersion);
    }

    @Override
    @GHReadonlyTransaction
    public long searchArtifactsCount(ArtifactSearchSourceConfig.ArtifactSearchSource source, @Nullable List<ArtifactFilter> filters) throws IOException {
        // Filters may be null and are passed on unchanged.
        return artifactSearchDAO.searchCount(source, filters);
    }

    @Override
    @GHReadonlyTransaction
    public Map<BlueprintVersionId, Long> countExistingArtifactsByBlueprintVersion(ArtifactSearchSourceConfig.ArtifactSearchSource source, @Nullable List<ArtifactFilter> filters) throws IOException {
        // The result maps each blueprint version to the number of its artifacts that match the
        // source and filters.
        return artifactSearchDAO.countByBlueprintVersion(source, filters);
    }
}
