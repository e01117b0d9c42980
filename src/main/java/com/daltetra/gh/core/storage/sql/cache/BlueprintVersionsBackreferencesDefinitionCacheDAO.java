/*
 * Keeps a cache table of backreference definitions, each linking a blueprint version and one of
 * its fields on the backreference side to a referenced blueprint and field. list reads every row
 * back through the nested row mapper. refreshAllBackrefDefs and recomputeAll_OnlyCLI both empty
 * the table and then batch-insert a caller-supplied list through insertAllAfterCleanup; they
 * differ only in emptying it by DELETE or by TRUNCATE. listBlueprintVersions separately parses the
 * JSON of every row in the blueprint versions table. Each public method is marked
 * GHMandatoryTransaction and wraps Spring data access failures in DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.cache;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.cache.CachedBackreferenceDefinition;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersions;
import com.daltetra.gh.core.storage.sql.model.QCacheBlueprintVersionsBackreferencesDefinitions;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLInsertClause;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class BlueprintVersionsBackreferencesDefinitionCacheDAO extends AbstractPostgreSQLClient {
    @GHMandatoryTransaction
    public List<CachedBackreferenceDefinition> list() throws IOException {
        try {
            // A fresh mapper is built on each call; it holds no state, so this costs only an
            // allocation.
            return querydslJdbcTemplate.query(
                    sqlQueryFactory
                            .select(
                                    QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.backrefBlueprintVersionBlueprintId,
                                    QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.backrefBlueprintVersionVersionId,
                                    QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.backrefFieldId,
                                    QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.refBlueprintId,
                                    QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.refFieldId
                            )
                            .from(QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions),
                    new CachedBackreferenceDefinitionRowMapper()
            );
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @GHMandatoryTransaction
    public void recomputeAll_OnlyCLI(List<CachedBackreferenceDefinition> definitions) throws IOException {
        try {
            querydslJdbcTemplate.execute("TRUNCATE TABLE " + QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.getTableName());
            insertAllAfterCleanup(definitions);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @GHMandatoryTransaction
    public void refreshAllBackrefDefs(List<CachedBackreferenceDefinition> definitions) throws IOException {
        try {
            querydslJdbcTemplate.execute(
                    sqlQueryFactory
                            .delete(QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions)
            );
            insertAllAfterCleanup(definitions);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Precondition: the caller has just emptied the table, because these are plain inserts with no
     * conflict handling. A null or empty list returns early, so no zero-row batch is sent.
     */
    private void insertAllAfterCleanup(List<CachedBackreferenceDefinition> definitions) {
        if(CollectionUtils.isEmpty(definitions)) {
            return;
        }
        SQLInsertClause insert = sqlQueryFactory.insert(QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions);
        // One insert clause collects every row. Each pass sets the five columns and addBatch
        // records them, so three definitions become three batched rows sent by a single
        // batchUpdate. Each definition needs a non-null bpvBackref, since its parts are read
        // directly.
        for(CachedBackreferenceDefinition definition : definitions){
            insert = insert
                    .set(QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.backrefBlueprintVersionBlueprintId, definition.bpvBackref.blueprintId)
                    .set(QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.backrefBlueprintVersionVersionId, definition.bpvBackref.versionId)
                    .set(QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.backrefFieldId, definition.fieldIdBackref)
                    .set(QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.refBlueprintId, definition.blueprintIdRef)
                    .set(QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.refFieldId, definition.fieldIdRef)
                    .addBatch();
        }
        querydslJdbcTemplate.batchUpdate(insert);
    }

    /**
     * Looks up columns by the names in the QueryDSL metadata, so any query using it must select
     * these five columns under those names. The arguments follow the insert's column order:
     * backreference blueprint id and version id form the BlueprintVersionId, then the
     * backreference field, then the referenced blueprint and its field.
     */
    public static class CachedBackreferenceDefinitionRowMapper implements RowMapper<CachedBackreferenceDefinition> {
        @Override
        public CachedBackreferenceDefinition mapRow(ResultSet rs, int rowNum) throws SQLException {
            return CachedBackreferenceDefinition.build(
                    BlueprintVersionId.build(
                            rs.getString(ColumnMetadata.getName(QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.backrefBlueprintVersionBlueprintId)),
                            rs.getString(ColumnMetadata.getName(QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.backrefBlueprintVersionVersionId))
                    ),
                    rs.getString(ColumnMetadata.getName(QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.backrefFieldId)),
                    rs.getString(ColumnMetadata.getName(QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.refBlueprintId)),
                    rs.getString(ColumnMetadata.getName(QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.refFieldId))
            );
        }
    }

    /**
     * Reads every blueprint version of every blueprint, with no filter, and parses each row's JSON
     * column into a BlueprintVersion.
     */
    @GHMandatoryTransaction
    public List<BlueprintVersion> listBlueprintVersions() throws IOException {
        SQLQuery<?> query = sqlQueryFactory
                .select(QBlueprintVersions.blueprintVersions.blueprintVersionJson)
                .from(QBlueprintVersions.blueprintVersions);
        try {
            // The column label comes from the same metadata as the select, so the label read from
            // the result set matches the selected column.
            return querydslJdbcTemplate.query(query, (rs, rowNum) -> JSON.parse(rs.getString(ColumnMetadata.getName(QBlueprintVersions.blueprintVersions.blueprintVersionJson)), BlueprintVersion.class) );
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger(BlueprintVersionsBackreferencesDefinitionCacheDAO.class);
}
