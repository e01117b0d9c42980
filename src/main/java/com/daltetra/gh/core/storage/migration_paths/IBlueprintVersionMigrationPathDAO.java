package com.daltetra.gh.core.storage.migration_paths;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.storage.IItemBasedDAO;

import java.io.IOException;
import java.util.List;

public interface IBlueprintVersionMigrationPathDAO extends IItemBasedDAO<String, BlueprintVersionMigrationPath, BlueprintVersionMigrationPath> {
    List<BlueprintVersionMigrationPath> listByRelatedBlueprintVersionSource(BlueprintVersionId blueprintVersionIdSource) throws IOException;

    /**
     * Paths that start or end at the given version.
     */
    List<BlueprintVersionMigrationPath> listByRelatedBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException;

    List<BlueprintVersionMigrationPath> listByRelatedBlueprint(String blueprintId) throws IOException;
}
