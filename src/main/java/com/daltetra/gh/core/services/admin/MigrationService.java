/*
 * Checks and upgrades the database schema version against a fixed table of Java migrations keyed
 * by numeric version. The check methods map both the running version and the stored schema version
 * to the highest migration key not above each and require them to match, or require that no
 * version is stored yet. migrateToVersion walks the keys between the stored version and a target
 * in ascending order, running each migration with the SQL files and system-objects folder under
 * its own resource directory, then stores the target as the schema version and recomputes the
 * cache. An ANALYZE is queued after commit when any applied migration asks for it.
 */
package com.daltetra.gh.core.services.admin;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.services.admin.migrations.Migration;
import com.daltetra.gh.core.services.admin.migrations.MigrationV10000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV10060;
import com.daltetra.gh.core.services.admin.migrations.MigrationV11000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV11200;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12100;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12200;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12400;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12500;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12600;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13100;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13200;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13300;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13400;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13500;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14100;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14200;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14300;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14400;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14430;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14600;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.utils.TransactionUtils;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.daltetra.gh.core.storage.cache.IGovernCacheRecomputationService;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class MigrationService implements IMigrationService {
    private static final DKULogger logger = DKULogger.getLogger("gh.admin.migration");

    /**
     * Resource root; each migration's files live under this path plus V<version>, e.g.
     * govern/migrations/V14300/sql.
     */
    public static final String MIGRATIONS_BASE_DIR = "govern/migrations";

    public static final String PROVIDED_SYSTEM_OBJECTS_DIR = "system";

    public static final String SQL_DIR = "sql";

    /**
     * Resolves to "sql/finally", a subfolder of the SQL folder whose files are passed to the
     * migration as a separate list.
     */
    public static final String SQL_FINALLY_DIR = SQL_DIR + "/finally";

    /**
     * The keys are the versions at which a migration exists; both the upgrade path and the
     * compatibility checks derive from this key set. Collectors.toMap gives no iteration order, so
     * callers sort keys themselves, and a duplicated key would make toMap throw
     * IllegalStateException while the class initialises.
     */
    private static final Map<Long, Migration> JAVA_MIGRATIONS = Stream.of(
            Pair.of(10000L, new MigrationV10000()),
            Pair.of(10060L, new MigrationV10060()),
            Pair.of(11000L, new MigrationV11000()),
            Pair.of(11200L, new MigrationV11200()),
            Pair.of(12000L, new MigrationV12000()),
            Pair.of(12100L, new MigrationV12100()),
            Pair.of(12200L, new MigrationV12200()),
            Pair.of(12400L, new MigrationV12400()),
            Pair.of(12500L, new MigrationV12500()),
            Pair.of(12600L, new MigrationV12600()),
            Pair.of(13000L, new MigrationV13000()),
            Pair.of(13100L, new MigrationV13100()),
            Pair.of(13200L, new MigrationV13200()),
            Pair.of(13300L, new MigrationV13300()),
            Pair.of(13400L, new MigrationV13400()),
            Pair.of(13500L, new MigrationV13500()),
            Pair.of(14000L, new MigrationV14000()),
            Pair.of(14100L, new MigrationV14100()),
            Pair.of(14200L, new MigrationV14200()),
            Pair.of(14300L, new MigrationV14300()),
            Pair.of(14400L, new MigrationV14400()),
            Pair.of(14430L, new MigrationV14430()),
            Pair.of(14600L, new MigrationV14600())
    ).collect(Collectors.toMap(Pair::getLeft, Pair::getRight));

    @Autowired
    private IDBMigrationDAO dbMigrationDAO;

    @Autowired
    private IGovernCacheRecomputationService governCacheRecomputationService;

    @Override
    public void checkCurrentSchemaVersion() throws IOException {
        // The running version's conf_version must parse as a long; a non-numeric value throws
        // NumberFormatException here.
        long versionToCheck = Long.parseLong(DKUApp.getDSSVersion().conf_version);
        checkCurrentSchemaVersion(versionToCheck);
    }

    @Override
    public void checkCurrentSchemaVersion(long versionToCheck) throws IOException {
        // Versions are compared by the migration they fall under, not exactly: running 14450 and
        // stored 14440 both map to 14430 and pass, while a stored 14600 maps to 14600 and fails. A
        // version below 10000 has no migration and makes getLastCompatibleVersion throw
        // ValidationException.
        long lastCompatibleVersionToCheck = getLastCompatibleVersion(versionToCheck);
        Long currentSchemaVersion = dbMigrationDAO.getSchemaVersion();
        // A null stored version means the schema was never initialised, reported apart from a
        // mismatch.
        if (currentSchemaVersion == null) {
            throw new IOException("The database has not been initialized for Daltetra Govern");
        }
        long lastCompatibleCurrentSchemaVersion = getLastCompatibleVersion(currentSchemaVersion);
        if (lastCompatibleVersionToCheck != lastCompatibleCurrentSchemaVersion) {
            throw new IOException("The actual schema version (" + currentSchemaVersion + ") in the DB is not supported by the current version of Daltetra Govern backend (" + versionToCheck + ")");
        }
    }

    /**
     * Returns the largest migration key less than or equal to confVersion, e.g. 13450 gives 13400
     * and an exact key such as 14000 gives itself.
     */
    private long getLastCompatibleVersion(long confVersion) {
        return JAVA_MIGRATIONS.keySet().stream().filter(migVersion -> migVersion <= confVersion).max(Long::compare).orElseThrow(() -> new ValidationException("Can't find a valid Govern Version for confVersion=" + confVersion));
    }

    @Override
    public void checkNoneVersion() throws IOException {
        Long currentSchemaVersion = dbMigrationDAO.getSchemaVersion();
        // Meant for a fresh database: any stored version, even 0, fails this check.
        if (currentSchemaVersion != null) {
            throw new IOException("The schema version is not none (version found = " + currentSchemaVersion + ")");
        }
    }

    @Override
    @GHWriteTransaction
    public Long migrateToVersion(Long targetVersion, PlatformTransactionManager transactionManager) throws IOException {
        logger.info("Current database version is: " + dbMigrationDAO.getDatabaseVersion());
        // A database with no stored version is treated as version 0, so every migration up to the
        // target runs.
        Long currentVersion = Optional.ofNullable(dbMigrationDAO.getSchemaVersion()).orElse(0L);
        logger.info("Current database schema version is " + currentVersion);
        // Downgrades are refused; an equal version returns early without touching the schema
        // version or recomputing the cache.
        if (currentVersion > targetVersion) {
            throw new ValidationException(String.format("Current database version (%s) is newer than the kit version (%s)", currentVersion, targetVersion));
        } else if (currentVersion.equals(targetVersion)) {
            logger.info("Current database schema is already up to date");
            return currentVersion;
        }
        // Selects keys in the half-open range (current, target] in ascending order, e.g. current
        // 14200 and target 14500 give [14300, 14400, 14430]. The target need not be a migration
        // key, and an empty range still reaches the version update and cache recomputation below.
        List<Long> allVersionsToApply = JAVA_MIGRATIONS.keySet().stream().filter(version -> version > currentVersion && version <= targetVersion).distinct().sorted(Long::compareTo).collect(Collectors.toList());
        logger.info(String.format("Migration to apply are, in order : %s", allVersionsToApply));
        boolean shouldPerformDbOptimizationAtEnd = false;
        for (Long versionToApply : allVersionsToApply) {
            Migration javaMigration = JAVA_MIGRATIONS.get(versionToApply);
            // Each migration reads its own resource folders; findSQLMigrationsIn returns an empty
            // list for an absent folder, so a migration with no SQL files still runs its Java
            // step.
            List<MigrationFile> sqlMigrationFiles = findSQLMigrationsIn(DKUApp.getResourceFile(MIGRATIONS_BASE_DIR, "V" + versionToApply, SQL_DIR));
            List<MigrationFile> sqlFinallyMigrationFiles = findSQLMigrationsIn(DKUApp.getResourceFile(MIGRATIONS_BASE_DIR, "V" + versionToApply, SQL_FINALLY_DIR));
            File providedObjectsFolder = DKUApp.getResourceFile(MIGRATIONS_BASE_DIR, "V" + versionToApply, PROVIDED_SYSTEM_OBJECTS_DIR);
            logger.info(String.format("Running migration %s with sql files %s", versionToApply, sqlMigrationFiles));
            javaMigration.execute(dbMigrationDAO, sqlMigrationFiles, sqlFinallyMigrationFiles, providedObjectsFolder);
            // Accumulated with OR, so one migration asking for optimisation is enough to schedule
            // a single ANALYZE for the whole run.
            shouldPerformDbOptimizationAtEnd |= javaMigration.shouldPerformDbOptimizationAfterMigration();
        }
        if (shouldPerformDbOptimizationAtEnd) {
            // The ANALYZE is handed to TransactionUtils with the transaction manager rather than
            // run inline. Catching Throwable means a failing ANALYZE only logs a warning and
            // cannot fail the migration work already done.
            TransactionUtils.executeAfterCommitWithinNewTransaction(transactionManager, () -> {
                try {
                    logger.infoV("Running 'ANALYZE' command after updating database schema version to %s", targetVersion);
                    dbMigrationDAO.executeAnalyze();
                } catch (Throwable e) {
                    logger.warnV(e, "Unable to run 'ANALYZE' after the migration to %s. You should consider running this command if you are experiencing slow queries", targetVersion);
                }
            });
        }
        logger.info("Updating database schema version to " + targetVersion);
        // Written only after every migration in the loop has returned, so an exception from any of
        // them leaves the stored version unchanged. The stored value is the target itself, e.g.
        // 14500, not the last applied key.
        dbMigrationDAO.setSchemaVersion(targetVersion);
        logger.info("Recomputing cache");
        // Runs after the version update on every path that reaches it, including a run that
        // applied no migration.
        governCacheRecomputationService.recomputeAll_OnlyCLI();
        logger.info("Successfully updated database schema version to " + targetVersion);
        return targetVersion;
    }

    /**
     * Lists the regular files in sqlFolder, keeps those whose names MigrationFile.parseOrNull
     * accepts, and sorts them by their parsed order, ascending.
     */
    private List<MigrationFile> findSQLMigrationsIn(File sqlFolder) {
        if (!sqlFolder.exists()) { return Collections.emptyList(); }

        File[] sqlFiles = sqlFolder.listFiles(File::isFile);
        // listFiles returns null when the path is not a directory or an I/O error occurs; both
        // give no files instead of failing.
        if (sqlFiles == null) { return Collections.emptyList(); }

        return Arrays.stream(sqlFiles)
                .map(file -> {
                    MigrationFile migrationFile = MigrationFile.parseOrNull(file);
                    if (migrationFile == null) {
                        logger.warn(String.format("File '%s' doesn't match expected migration naming pattern, file ignored", file.getName()));
                    }
                    return migrationFile;
                })
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(migrationFile -> migrationFile.order))
                .collect(Collectors.toList());
    }
}
