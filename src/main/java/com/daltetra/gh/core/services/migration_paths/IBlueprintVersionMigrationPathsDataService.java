/*
 * Declares data access to migration paths between blueprint versions: one lookup by blueprint id,
 * one by a single version id, and a create that returns the stored path; every operation may fail
 * with IOException.
 */
package com.daltetra.gh.core.services.migration_paths;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;

import java.io.IOException;
import java.util.List;

public interface IBlueprintVersionMigrationPathsDataService {
    List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPathsByRelatedBlueprint(String blueprintId) throws IOException;

    List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPathsByRelatedBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException;

    BlueprintVersionMigrationPath createBlueprintVersionMigrationPath(BlueprintVersionMigrationPath migrationPath) throws IOException;
}
