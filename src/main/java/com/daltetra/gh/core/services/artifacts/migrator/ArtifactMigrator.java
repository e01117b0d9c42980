/*
 * Clears, across every artifact of one blueprint version, the values of fields that the stored
 * version no longer defines. migrateImpactedArtifacts reads the version through the blueprint
 * version DAO and builds one filter that matches that version's artifacts. It streams those
 * artifacts through the search DAO to collect the ids of fields that hold a non-null value but
 * have no definition. It then sends one batch update per such field through the artifact DAO, with
 * the same filter, inside a single write transaction.
 */
package com.daltetra.gh.core.services.artifacts.migrator;

import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.storage.artifacts.IArtifactDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.storage.search.IArtifactSearchDAO;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * After a blueprint version is saved, its artifacts lose the values of the fields that the version
 * no longer defines.
 */
@Service
public class ArtifactMigrator implements IArtifactMigrator {
    @Autowired
    private IBlueprintVersionDAO blueprintVersionDAO;
    @Autowired
    private IArtifactSearchDAO artifactSearchDAO;
    @Autowired
    private IArtifactDAO artifactDAO;

    @Override
    @GHWriteTransaction
    public void migrateImpactedArtifacts(BlueprintVersionId blueprintVersionId) throws IOException {
        BlueprintVersion blueprintVersion = blueprintVersionDAO.getMandatory(blueprintVersionId).blueprintVersion;
        List<ArtifactFilter> filters = Collections.singletonList(ArtifactFilter.BlueprintVersionsArtifactFilter.build(blueprintVersionId));
        // The TreeSet removes duplicate field ids seen across many artifacts, so each obsolete
        // field gets one update, in sorted order. For example, three artifacts holding old field
        // f1 and one holding f2 give {f1, f2}, which means two batch updates.
        Set<String> obsoleteFieldIds = new TreeSet<>();
        // try-with-resources closes the search stream when the scan ends, even if the forEach
        // throws.
        try (Stream<PartialEnrichedArtifact> artifacts = artifactSearchDAO.searchStream(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(), filters, null, null)) {
            artifacts.forEach(partialEnrichedArtifact -> partialEnrichedArtifact.artifact.fields.forEach((fieldId, value) -> {
                // A null value needs no clearing, so its field is not collected; a key still
                // present in fieldDefinitions stays valid.
                if (value != null && !blueprintVersion.fieldDefinitions.containsKey(fieldId)) {
                    obsoleteFieldIds.add(fieldId);
                }
            }));
        }
        // Each update reuses the version filter, so only this version's artifacts change; with no
        // obsolete field, no update runs.
        for (String fieldId : obsoleteFieldIds) {
            artifactDAO.batchUpdateArtifactsField(filters, fieldId, null);
        }
    }
}
