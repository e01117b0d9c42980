/*
 * Saves the govern tables to a folder of tab-separated text files and loads them back. dumpDB runs
 * in a read-only transaction and writes the server version plus one file per table, quoting values
 * so NULL and empty strings stay distinct. reloadDB runs in a write transaction: it truncates
 * every table, bulk-loads each table file through PostgreSQL COPY with deferrable constraints
 * postponed, and moves each sequence up to at least the highest loaded id. It then optionally adds
 * a configuration row and refreshes statistics. Both directions take column order from
 * getSelectPathsFromTableInfo, so the dump's fields match the COPY column list. getDumpVersion
 * reads the schema version back from a dump folder.
 */
package com.daltetra.gh.core.storage.sql.admin;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.configuration.DkuInternalSettingsGovernConfiguration;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.storage.admin.IDBDumpDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.Constants;
import com.daltetra.gh.core.storage.sql.model.QGovernConfiguration;
import com.daltetra.gh.core.storage.sql.model.QGovernSchemaVersion;
import com.daltetra.gh.core.storage.sql.model.Q_historyRevisions;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.google.common.base.Joiner;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.NumberTemplate;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLInsertClause;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.stereotype.Repository;

@Repository
public class DBDumpDAO extends AbstractPostgreSQLClient implements IDBDumpDAO {
    private static final DKULogger logger = DKULogger.getLogger("dku.cli.govern-reload-db");

    @Override
    @GHReadonlyTransaction
    public void dumpDB(File targetFolder, boolean includeHistoryTables) throws IOException {
        // CREATE_NEW makes the dump fail if the file already exists, so each dump needs a folder
        // without a previous dump. Because getTableFile appends .txt, this file is named
        // postgres-version.txt.txt.
        try (OutputStream os = Files.newOutputStream(getTableFile(targetFolder,"postgres-version.txt").toPath(),
                StandardOpenOption.CREATE_NEW)) {
            String version = querydslJdbcTemplate.queryForObject("SELECT version();", String.class);
            if (StringUtils.isNotBlank(version)) {
                try {
                    os.write(version.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // The history revisions table is skipped in both dump and reload, and other history tables
        // are skipped unless requested.
        for (Constants.DBTableWithColumnInfo tableInfo : Constants.ALL_DB_TABLES) {
            if (Objects.equals(tableInfo.table, Q_historyRevisions.HistoryRevisions)) {
                continue;
            }
            if (!includeHistoryTables && tableInfo.isHistoryTable()) {
                continue;
            }
            List<Path<?>> selectPaths = getSelectPathsFromTableInfo(tableInfo);
            // Columns are selected in the order from getSelectPathsFromTableInfo, the same order
            // loadTable lists in its COPY, so each field lands in its own column.
            SQLQuery<Tuple> sqlQuery = sqlQueryFactory.select(selectPaths.toArray(new Path[0])).from(tableInfo.table);

            try(OutputStream os = Files.newOutputStream(getTableFile(targetFolder,tableInfo.table.getTableName()).toPath(),
                    StandardOpenOption.CREATE_NEW);
                Stream<List<String>> rows = querydslJdbcTemplate.queryForStream(sqlQuery, (rs, rowNum) -> {
                    List<String> ret = new ArrayList<>();
                    for (int i = 1; i <= selectPaths.size() ; i++) {
                        ret.add(rs.getString(i));
                    }
                    return ret;
                })
            ) {
                rows.forEach(items -> {
                    try {
                        // Each row is one line of tab-separated text with NULL written as an empty
                        // field and values quoted where needed; the reload COPY reads this same
                        // layout.
                        os.write((Joiner.on('\t').useForNull("").join(items.stream().map(DBDumpDAO::quoteIfNeeded).toList()) + '\n').getBytes(StandardCharsets.UTF_8));
                        os.flush();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
            }
        }
    }

    /**
     * An empty value, or one holding a tab, a line break or the backspace quote, is wrapped in
     * backspaces with its backslashes and backspaces escaped, so COPY reads it back whole and not
     * as NULL.
     */
    private static String quoteIfNeeded(String value) {
        // Null is returned unchanged so the Joiner writes it as an empty unquoted field.
        if (value == null || !(value.isEmpty() || StringUtils.containsAny(value, "\t\n\r\b"))) {
            return value;
        }
        // For example, a, tab, b, backslash, c is written as backspace, a, tab, b, two
        // backslashes, c, backspace, and the empty string becomes two backspaces. Values without
        // those characters, backslashes included, stay unquoted, since in CSV mode the escape
        // character only acts inside quotes.
        return '\b' + value.replace("\\", "\\\\").replace("\b", "\\\b") + '\b';
    }

    @Override
    @GHWriteTransaction
    public void reloadDB(File sourceFolder, boolean excludeHistoryTables, boolean noDiagDb) throws IOException, SQLException {
        // Every listed table is truncated in one statement, including the history revisions table
        // and any history tables the reload then leaves out; CASCADE also empties tables that
        // reference them.
        String allTables = Arrays.stream(Constants.ALL_DB_TABLES).map(table -> table.table.getTableName())
            .collect(Collectors.joining(", "));
        querydslJdbcTemplate.update("TRUNCATE TABLE " + allTables + " CASCADE;");
        // Defer all table constraints until the end of the transaction
        querydslJdbcTemplate.execute("SET CONSTRAINTS ALL DEFERRED;");
        // SET CONSTRAINTS only postpones constraints declared deferrable, and those are checked
        // after all files are loaded, whatever the table order.
        for(Constants.DBTableWithColumnInfo tableInfo : Constants.ALL_DB_TABLES) {
            loadTable(sourceFolder, excludeHistoryTables, tableInfo);
        }
        for (Constants.DBSequenceWithTableInfo seq : Constants.ALL_DB_SEQUENCES) {
            updateSequence(seq);
        }
        // Checks the postponed constraints now, so a dangling reference in the dump fails here,
        // before the configuration row and ANALYZE.
        querydslJdbcTemplate.execute("SET CONSTRAINTS ALL IMMEDIATE;");
        if(!noDiagDb) {
            // Add a new configuration row built from the internal settings
            SQLInsertClause insertClause = sqlQueryFactory.insert(QGovernConfiguration.governConfiguration)
                .columns(QGovernConfiguration.governConfiguration.configurationItemJson)
                .values(QueryBuilderUtils.toJsonbAsExpression(DkuInternalSettingsGovernConfiguration.build(true)));
            querydslJdbcTemplate.update(insertClause);
        }
        querydslJdbcTemplate.execute("ANALYZE;");
    }

    private void loadTable(File sourceFolder, boolean excludeHistoryTables, Constants.DBTableWithColumnInfo tableInfo) throws IOException, SQLException {
        if (Objects.equals(tableInfo.table, Q_historyRevisions.HistoryRevisions)) {
            return;
        }
        if(excludeHistoryTables && tableInfo.isHistoryTable()) {
            return;
        }
        File tableFile = getTableFile(sourceFolder, tableInfo.table.getTableName());
        // An empty table dumps to a zero-length file, so skipping such files leaves that table
        // empty after the truncate, as does a missing file.
        if (!Files.exists(tableFile.toPath()) || Files.size(tableFile.toPath()) == 0) {
            logger.info("Skipping empty or missing file: " + tableFile.getName());
            return;
        }
        List<Path<?>> selectPaths = getSelectPathsFromTableInfo(tableInfo);

        Objects.requireNonNull(querydslJdbcTemplate.getDataSource());
        // DataSourceUtils returns the connection bound to the current Spring transaction, so the
        // COPY runs in the same transaction as the TRUNCATE and the deferred constraints. unwrap
        // reaches the PostgreSQL driver connection that CopyManager needs.
        BaseConnection pgConn = DataSourceUtils.getConnection(querydslJdbcTemplate.getDataSource())
            .unwrap(BaseConnection.class);
        CopyManager copyManager = new CopyManager(pgConn);

        // Prepare COPY command
        List<String> colsNames = new ArrayList<>();
        for (Path<?> path : selectPaths) {
            // Column names come from the table metadata in the dump's field order, and a path with
            // no metadata fails here.
            colsNames.add(Objects.requireNonNull(tableInfo.table.getMetadata(path)).getName());
        }
        String columns = String.join(", ", colsNames);
        // CSV mode with a backspace quote character, which only the dump's quoting writes, so
        // double quotes in values are taken literally; an unquoted empty field loads as NULL.
        String sql = "COPY "+tableInfo.table+" (" + columns + ") FROM STDIN WITH (FORMAT csv, DELIMITER '\t', QUOTE '\b', ESCAPE '\\')";

        // Execute COPY
        try (BufferedReader reader = new BufferedReader(new FileReader(tableFile, StandardCharsets.UTF_8))) {
            // copyIn streams the whole file to the server and returns the number of rows loaded.
            long inserted = copyManager.copyIn(sql, reader);
            logger.info(LocalDateTime.now() + ": Inserted " + inserted+" rows into "+tableInfo.table);
        }
    }

    /**
     * Regular columns come first, then revision columns, and a null list adds nothing.
     */
    private List<Path<?>> getSelectPathsFromTableInfo(Constants.DBTableWithColumnInfo tableInfo) {
        List<Path<?>> paths = new ArrayList<>();
        if (tableInfo.columns != null) {
            paths.addAll(tableInfo.columns);
        }
        if (tableInfo.revisionColumns != null) {
            paths.addAll(tableInfo.revisionColumns);
        }
        return paths;
    }

    private void updateSequence(Constants.DBSequenceWithTableInfo seqInfo) {
        // Get max ID from table and history table
        NumberPath<Long> maxId = Expressions.numberPath(Long.class, "max_id");
        // Ids are cast to text and their trailing digits are taken as a bigint, so an id like
        // item-42 counts as 42 and a plain 17 stays 17.
        NumberTemplate<Long> mainMax = Expressions.numberTemplate(
            Long.class, "regexp_replace({0}::text, '.*?(\\d+)$', '\\1')::bigint", seqInfo.idColumn());
        // main table max
        SQLQuery<Long> mainQuery =
            sqlQueryFactory.select(mainMax.max().as(maxId))
                .from(seqInfo.table());
        SQLQuery<Long> query;
        if (seqInfo.historyTable() == null) {
            query = mainQuery;
        }
        else {
            NumberTemplate<Long> historyMax = Expressions.numberTemplate(
                Long.class, "regexp_replace({0}::text, '.*?(\\d+)$', '\\1')::bigint", seqInfo.historyIdColumn());
            // history table max
            SQLQuery<Long> historyQuery =
                sqlQueryFactory.select(historyMax.max().as(maxId))
                    .from(seqInfo.historyTable());
            // Union them and take the overall max
            query =
                sqlQueryFactory.select(maxId.max()).from(SQLExpressions.unionAll(mainQuery, historyQuery).as("u"));
        }

        List<Long> maxIdValue = querydslJdbcTemplate.queryForList(query, Long.class);
        if(maxIdValue.isEmpty()) {
            logger.info(String.format("Skipping sequence %s with no id on table %s", seqInfo.name(), seqInfo.table().getTableName()));
            return;
        }
        // With is_called true, the next nextval returns max plus one, for example 42 then 43; the sequence never goes
        // back below its last value, and a table without ids (NULL) leaves it as it is.
        querydslJdbcTemplate.queryForObject("SELECT setval(?::regclass, GREATEST(?, pg_sequence_last_value(?::regclass)), true)",
            Long.class, seqInfo.name(), maxIdValue.get(0), seqInfo.name());
    }

    @NotNull
    private static File getTableFile(File sourceFolder, String table) {
        // Every table file is the table name plus .txt inside the folder, the naming that dumpDB,
        // loadTable and getDumpVersion share.
        return new File(sourceFolder, table + ".txt");
    }

    public static Long getDumpVersion(File sourceDirFile) throws IOException {
        String lastLine = null;
        // The version is the last line of the schema version table's file, parsed as a long and
        // read with the platform default charset. An empty file raises IOException, a missing one
        // fails on opening, and a non-numeric last line throws NumberFormatException.
        File tableFile = getTableFile(sourceDirFile, QGovernSchemaVersion.governSchemaVersion.getTableName());
        try (BufferedReader reader = new BufferedReader(new FileReader(tableFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lastLine = line;
            }
        }
        if (lastLine == null) {
            throw new IOException(
                String.format("Unable to extract db version from dump folder. Please ensure the file %s is correctly formatted", tableFile.getName()));
        }
        return Long.parseLong(lastLine);
    }
}
