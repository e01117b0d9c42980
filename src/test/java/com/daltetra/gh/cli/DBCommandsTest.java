/*
 * Runs the database CLI commands in-process against the test database that GovernTestSupport
 * prepares, then checks their exit codes, their messages and what they leave in the tables. Each
 * test calls a command's execute with the argument array it would get on the command line. It then
 * inspects the result through the Spring JdbcTemplate bean. The migration test points the
 * DKUINSTALLDIR system property at a temporary install tree and clears it in finally, and tearDown
 * clears it once more after closing the support. This keeps the property from reaching later test
 * classes in the same JVM.
 */
package com.daltetra.gh.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.gh.GovernTestSupport;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.sql.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

/** The database commands of dku, run in-process as DKU runs them, on the test database. */
class DBCommandsTest {
    /**
     * A fresh folder for each test, which holds the fake install tree in one test and the dump
     * directory in another.
     */
    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        // This runs before every test because the tests drop the schema, rewrite the version row,
        // restart sequences and delete rows, and each test needs the support's starting state.
        GovernTestSupport.setUp();
    }

    @AfterAll
    static void tearDown() {
        GovernTestSupport.close();
        System.clearProperty("DKUINSTALLDIR");
    }

    private static JdbcTemplate jdbc() {
        return SpringUtils.getBean(JdbcTemplate.class);
    }

    /**
     * The version table is expected to hold a single row, because JdbcTemplate.queryForObject
     * throws when the query yields zero rows or more than one.
     */
    private static long schemaVersion() {
        return jdbc().queryForObject("SELECT version FROM govern_schema_version", Long.class);
    }

    @Test
    void initDbCreatesTheSchemaOnceOnly() throws Exception {
        // This empties the database so that init-db starts from nothing. CASCADE also removes
        // objects that depend on the dropped tables.
        GovernTestSupport.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public;");
        // An exit code of 0 means success, and the stored version must then be 14600, the version
        // that the check-db-version message calls the current backend version.
        assertEquals(0, new InitDBCommand().execute(new String[]{"init-db"}));
        assertEquals(14600L, schemaVersion());
        // Besides every table in Constants.ALL_DB_TABLES, init-db must also create these four
        // relations, which that table list does not hold.
        List<String> relations = new ArrayList<>(List.of("partial_enriched_artifacts", "partial_enriched_artifacts_cached",
                "view_compute_cache_artifacts_with_relationships", "history_revisions_seq"));
        for (Constants.DBTableWithColumnInfo table : Constants.ALL_DB_TABLES) {
            relations.add(table.table.getTableName());
        }
        for (String relation : relations) {
            // to_regclass returns null for a name that does not exist, so a missing relation makes
            // the query yield false instead of throwing. The relation name serves as the failure
            // message.
            assertTrue(jdbc().queryForObject("SELECT to_regclass(?) IS NOT NULL", Boolean.class, relation), relation);
        }
        // A second init-db on a schema that already has a version must throw instead of recreating
        // the schema, and the message must quote the version it found.
        IOException refused = assertThrows(IOException.class, () -> new InitDBCommand().execute(new String[]{"init-db"}));
        assertEquals("The schema version is not none (version found = 14600)", refused.getMessage());
    }

    @Test
    void checkDbVersionFailsWithItsMessageOnAnotherVersion() throws Exception {
        // On the database as set up, the stored version matches the backend's version, so the
        // command exits with 0.
        assertEquals(0, new CheckDBVersionCommand().execute(new String[]{"__check-db-version"}));
        // This forces an older stored version so that the next check fails.
        jdbc().update("UPDATE govern_schema_version SET version = 13000");
        // The command reports the mismatch on System.err, so the stream is swapped for a buffer.
        // It is restored in finally even if the assertion fails, so that later output is not lost.
        PrintStream previousErr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            // The command reports an unsupported version through exit code 1, not through an
            // exception.
            assertEquals(1, new CheckDBVersionCommand().execute(new String[]{"__check-db-version"}));
        } finally {
            System.setErr(previousErr);
        }
        assertTrue(err.toString(StandardCharsets.UTF_8).contains(
                "The actual schema version (13000) in the DB is not supported by the current version of Daltetra Govern backend (14600)"));
    }

    /** An install folder whose migrations record, in a table, each version they run for. */
    @Test
    void updateDbAppliesOnlyTheLaterMigrationsInOrder() throws Exception {
        // The tree is resources/govern/migrations/V<version>/sql, plus a finally subfolder, and
        // each file inserts its marker into the applied table. Starting from 14000, the run skips
        // V13000. In V14100 it runs 9-mark (14100) before 10-mark (14101), which is numeric order,
        // and it never runs mark.sql, so 0 never appears. V14430 comes next, and the finally
        // folder of V14600 comes last.
        Path install = tmp.resolve("install");
        // In a folder, files run by their number; a name without one is skipped.
        for (String[] file : new String[][]{{"V13000/sql", "1-mark.sql", "13000"}, {"V14100/sql", "10-mark.sql", "14101"},
                {"V14100/sql", "9-mark.sql", "14100"}, {"V14100/sql", "mark.sql", "0"}, {"V14430/sql", "1-mark.sql", "14430"},
                {"V14600/sql/finally", "1-mark.sql", "14600"}}) {
            Path folder = install.resolve("resources/govern/migrations/" + file[0]);
            Files.createDirectories(folder);
            Files.writeString(folder.resolve(file[1]), "INSERT INTO applied (version) VALUES (" + file[2] + ");");
        }
        // The install folder also needs a copy of the version JSON file from the working
        // directory, next to the migrations.
        Files.copy(Path.of("dss-version.json"), install.resolve("dss-version.json"));
        // The SERIAL column n records the insertion order, so ordering by n gives the order in
        // which the migration files ran.
        jdbc().execute("CREATE TABLE applied (n SERIAL, version BIGINT)");
        // The database starts above V13000 and below every other folder, so only the later folders
        // should run.
        jdbc().update("UPDATE govern_schema_version SET version = 14000");
        // The property is cleared in finally so that a failing command cannot leave the fake
        // install tree visible to later tests.
        System.setProperty("DKUINSTALLDIR", install.toString());
        try {
            assertEquals(0, new UpdateDBCommand().execute(new String[]{"__update-db"}));
        } finally {
            System.clearProperty("DKUINSTALLDIR");
        }
        // The absence of 13000 and 0 shows that the older folder and the unnumbered file were both
        // left out.
        assertEquals(List.of(14100L, 14101L, 14430L, 14600L), jdbc().queryForList("SELECT version FROM applied ORDER BY n", Long.class));
        // After the run, the stored version equals the version of the last folder.
        assertEquals(14600L, schemaVersion());
    }

    @Test
    void reloadGivesBackTheDumpedRowsAndRefusesAnotherVersion() throws Exception {
        // The two blueprints are written through the DAO inside an opened action scope, the same
        // route the program's own writes take.
        IBlueprintDAO blueprintDAO = SpringUtils.getBean(IBlueprintDAO.class);
        try (GovernActionContext.Scope ignored = GovernActionContext.open(ActionType.BLUEPRINT_VERSION_CREATE, "admin")) {
            for (String id : List.of("bp.one", "bp.two")) {
                Blueprint blueprint = new Blueprint();
                blueprint.id = id;
                // Double quotes, a backslash and a tab are characters that a text dump has to
                // escape for the value to come back unchanged.
                blueprint.name = "Name with \"quotes\", a \\ and\ttab";
                blueprintDAO.create(blueprint);
            }
        }
        // Text cells holding a tab, a line break, a backslash, non-ASCII letters or nothing come back as they were.
        jdbc().update("INSERT INTO cache_blueprint_versions_backreferences_definitions VALUES (?, ?, ?, ?, ?)",
                "bp\tone", "v1\r\nv2", "", "a \\ b\b", "é");
        // A snapshot of every table, which is compared after the reload.
        List<Map<String, Object>> before = allRows();
        File dump = tmp.resolve("dump").toFile();
        // The dump target is a directory, because a file named govern_schema_version.txt inside it
        // is overwritten further down.
        assertEquals(0, new DumpDBCommand().execute(new String[]{"__dump-db", "--with-history", dump.getPath()}));

        // The sequence position is saved so that the test can check, after the reload, that it was
        // restored.
        long lastRevision = jdbc().queryForObject("SELECT last_value FROM history_revisions_seq", Long.class);
        // After the dump, the database is altered in three ways: the sequence is restarted, one
        // blueprint is deleted and an extra role is added. The reload must undo all three.
        jdbc().execute("ALTER SEQUENCE history_revisions_seq RESTART");
        jdbc().update("DELETE FROM blueprints WHERE blueprint_id = 'bp.one'");
        jdbc().update("INSERT INTO roles (role_json) VALUES ('{\"id\": \"r1\"}'::jsonb)");
        assertEquals(0, new ReloadDBCommand().execute(new String[]{"__reload-db", "--no-diag-db", dump.getPath()}));
        // Equal snapshots mean the deleted blueprint is back, the extra role is gone and every
        // escaped text cell came back as it was.
        assertEquals(before, allRows());
        // The restored sequence continues just past the dumped position; for example, a saved
        // last_value of 7 gives 8 from nextval.
        assertEquals(lastRevision + 1, jdbc().queryForObject("SELECT nextval('history_revisions_seq')", Long.class));

        // Replacing the dumped version with an older one makes the reload throw instead of loading
        // rows from another schema version.
        Files.writeString(new File(dump, "govern_schema_version.txt").toPath(), "13000\n");
        assertThrows(IOException.class, () -> new ReloadDBCommand().execute(new String[]{"__reload-db", dump.getPath()}));
    }

    /**
     * Each row is serialised with x::text and tagged with its table name, then sorted by that
     * text. The snapshot therefore depends only on the contents, not on the physical row order.
     * The _history_revisions table is left out.
     */
    private static List<Map<String, Object>> allRows() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Constants.DBTableWithColumnInfo table : Constants.ALL_DB_TABLES) {
            if (!table.table.getTableName().equals("_history_revisions")) {
                rows.addAll(jdbc().queryForList("SELECT '" + table.table.getTableName() + "' AS t, x::text AS row FROM "
                        + table.table.getTableName() + " x ORDER BY 2"));
            }
        }
        return rows;
    }
}
