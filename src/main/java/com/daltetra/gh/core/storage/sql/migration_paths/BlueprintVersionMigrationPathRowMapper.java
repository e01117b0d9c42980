/*
 * Spring component turning each row into a BlueprintVersionMigrationPath read from the migration
 * JSON column through JsonColumnRowMapper.
 */
package com.daltetra.gh.core.storage.sql.migration_paths;

import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionMigrationPaths;
import com.daltetra.gh.core.storage.sql.utils.JsonColumnRowMapper;

import org.springframework.stereotype.Component;

@Component
public class BlueprintVersionMigrationPathRowMapper extends JsonColumnRowMapper<BlueprintVersionMigrationPath> {
    public BlueprintVersionMigrationPathRowMapper() {
        // Queries used with this mapper must include this column in their select list.
        super(QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths.blueprintVersionMigrationJson, BlueprintVersionMigrationPath.class);
    }
}
