package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;

import java.util.List;

/**
 * A blueprint with all its versions and the migration paths between them, as exported and
 * imported.
 */
public class BlueprintExport {
    public Blueprint blueprint;
    /**
     * One entry per version, each carrying the id of the version it was created from.
     */
    public List<BlueprintVersionExport> blueprintVersionsWithOriginVersionId;
    public List<BlueprintVersionMigrationPath> migrationPaths;
}
