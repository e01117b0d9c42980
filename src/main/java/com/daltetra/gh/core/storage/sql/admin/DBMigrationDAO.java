/*
 * Reads the PostgreSQL server version and the stored schema version, writes the schema version,
 * and runs ANALYZE and migration SQL files. All of this goes through the inherited
 * querydslJdbcTemplate and sqlQueryFactory. Every method turns Spring's DataAccessException into
 * DataStoreIOException, so callers deal only with IOException.
 */
package com.daltetra.gh.core.storage.sql.admin;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.QGovernSchemaVersion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Repository;

/**
 * The schema version lives in the single row of govern_schema_version; before init-db that table
 * does not exist.
 */
@Repository
public class DBMigrationDAO extends AbstractPostgreSQLClient implements IDBMigrationDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.db-migration");
    /**
     * Static Querydsl path for the version table; its schema and table names also build the
     * to_regclass argument.
     */
    private static final QGovernSchemaVersion SCHEMA_VERSION = QGovernSchemaVersion.governSchemaVersion;

    @Override
    public String getDatabaseVersion() throws IOException {
        try {
            return querydslJdbcTemplate.queryForObject("SELECT version()", String.class);
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public Long getSchemaVersion() throws IOException {
        try {
            // to_regclass yields NULL instead of an error when the qualified name does not
            // resolve, so a database without the table gives false here rather than failing.
            Boolean tableExists = querydslJdbcTemplate.queryForObject("SELECT to_regclass(?) IS NOT NULL", Boolean.class,
                    SCHEMA_VERSION.getSchemaName() + "." + SCHEMA_VERSION.getTableName());
            if (!Boolean.TRUE.equals(tableExists)) {
                return null;
            }
            // max() returns one row even on an empty table, holding NULL, so the result is then
            // null via get(0); isEmpty only guards a list with no rows.
            List<Long> versions = querydslJdbcTemplate.queryForList(sqlQueryFactory.select(SCHEMA_VERSION.version.max()).from(SCHEMA_VERSION), Long.class);
            return versions.isEmpty() ? null : versions.get(0);
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public void setSchemaVersion(long version) throws IOException {
        try {
            // Deleting every row before the insert keeps a single version row.
            querydslJdbcTemplate.update(sqlQueryFactory.delete(SCHEMA_VERSION));
            querydslJdbcTemplate.update(sqlQueryFactory.insert(SCHEMA_VERSION).set(SCHEMA_VERSION.version, version));
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot set the schema version", e);
        }
    }

    @Override
    public void executeAnalyze() throws IOException {
        try {
            // ANALYZE without a table name refreshes planner statistics for the tables of the
            // current database.
            querydslJdbcTemplate.execute("ANALYZE");
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot run ANALYZE", e);
        }
    }

    @Override
    public void executeSQLFile(MigrationFile migrationFile) throws IOException {
        logger.info("Executing SQL file " + migrationFile.file);
        // A missing or unreadable file, or bytes that are not valid UTF-8, raise IOException here,
        // outside the catch, so it is not wrapped.
        String sql = Files.readString(migrationFile.file.toPath(), StandardCharsets.UTF_8);
        try {
            // The whole file goes to the driver as one SQL string.
            querydslJdbcTemplate.execute(sql);
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot execute SQL file " + migrationFile.file, e);
        }
    }
}
