package com.daltetra.gh.core.services.artifacts.migrator;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

import java.io.IOException;

/**
 * The implementation clears the stored values of fields that the version no longer defines.
 */
public interface IArtifactMigrator {
    /**
     * Brings the artifacts of a blueprint version in line with its stored definition.
     */
    void migrateImpactedArtifacts(BlueprintVersionId blueprintVersionId) throws IOException;
}
