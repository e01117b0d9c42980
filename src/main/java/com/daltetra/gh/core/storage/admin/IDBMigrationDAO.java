package com.daltetra.gh.core.storage.admin;

import com.daltetra.gh.core.models.admin.MigrationFile;

import java.io.IOException;

import javax.annotation.Nullable;

public interface IDBMigrationDAO {
    /**
     * The PostgreSQL server version string.
     */
    String getDatabaseVersion() throws IOException;

    /**
     * The schema version, or null when the database has not been initialized.
     */
    @Nullable
    Long getSchemaVersion() throws IOException;

    void setSchemaVersion(long version) throws IOException;

    void executeAnalyze() throws IOException;

    void executeSQLFile(MigrationFile migrationFile) throws IOException;
}
