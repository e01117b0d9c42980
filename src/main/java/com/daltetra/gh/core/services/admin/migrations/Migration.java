package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * One schema version step: runs the version's SQL files, then its "finally" SQL files, in order.
 * A version with no files of its own only moves the schema version forward.
 */
public abstract class Migration {
    /**
     * Set only by execute; stays false before it runs, so no optimization follows an unexecuted
     * migration.
     */
    private boolean sqlExecuted;

    public void execute(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> sqlMigrationFiles,
                        List<MigrationFile> sqlFinallyMigrationFiles, File providedObjectsFolder) throws IOException {
        for (MigrationFile file : sqlMigrationFiles) {
            dbMigrationDAO.executeSQLFile(file);
        }
        // Finally files run only after every regular file of the version.
        for (MigrationFile file : sqlFinallyMigrationFiles) {
            dbMigrationDAO.executeSQLFile(file);
        }
        // Set only once every file ran; a failing file throws before this line and leaves the flag
        // as it was.
        sqlExecuted = !sqlMigrationFiles.isEmpty() || !sqlFinallyMigrationFiles.isEmpty();
    }

    /**
     * Statistics are refreshed after a migration that changed the schema or the data.
     */
    public boolean shouldPerformDbOptimizationAfterMigration() {
        return sqlExecuted;
    }
}
