/*
 * Stores blueprint version traces in an item table and a history table, keyed by a blueprint id
 * plus version id pair. The protected overrides give the inherited item-based DAO logic the entity
 * type, row mapper, table and JSON column paths, and the condition that picks out one id. The one
 * public method adds its own lookup by origin version, reusing the same base select and the same
 * row mapper.
 */
package com.daltetra.gh.core.storage.sql.blueprints;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionTraceDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTraces;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTracesHistory;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLQuery;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class BlueprintVersionTraceDAO extends AbstractItemBasedDAO<BlueprintVersionId, BlueprintVersionTrace, BlueprintVersionTrace> implements IBlueprintVersionTraceDAO {
    /**
     * Used only to record a failed database access in listByOriginVersion before the error is
     * rethrown.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.blueprint-version-traces");

    /**
     * Injected by Spring and shared by getRowMapper and listByOriginVersion, so both build traces
     * from rows in the same way.
     */
    @Autowired
    private BlueprintVersionTraceRowMapper blueprintVersionTraceRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.BLUEPRINT_VERSION_TRACE;
    }

    @Override
    protected RowMapper<BlueprintVersionTrace> getRowMapper() {
        return blueprintVersionTraceRowMapper;
    }

    /**
     * Reads the id from the same blueprintVersionId field that getJsonPathForId names as the id's
     * location in the stored JSON.
     */
    @Override
    protected BlueprintVersionId getId(BlueprintVersionTrace item) {
        return item.blueprintVersionId;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QBlueprintVersionTraces.blueprintVersionTraces;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceJson;
    }

    /**
     * A row matches only when both the blueprint id column and the version id column are equal to
     * the id's parts, so the id (bp1, v2) matches a row stored for bp1/v2 but not one for bp1/v3.
     */
    @Override
    protected Predicate getIdCondition(BlueprintVersionId blueprintVersionId) {
        return QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceBlueprintId.eq(blueprintVersionId.blueprintId)
                .and(QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceVersionId.eq(blueprintVersionId.versionId));
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QBlueprintVersionTracesHistory.blueprintVersionTracesHistory;
    }

    /**
     * History rows keep their revision as JSON in a column of its own, next to the trace JSON
     * column.
     */
    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QBlueprintVersionTracesHistory.blueprintVersionTracesHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QBlueprintVersionTracesHistory.blueprintVersionTracesHistory.blueprintVersionTraceJson;
    }

    @Override
    protected Class<BlueprintVersionId> getIdClass() {
        return BlueprintVersionId.class;
    }

    /**
     * A single-element path, so the id sits under the top-level key blueprintVersionId of the
     * stored JSON.
     */
    @Override
    protected String[] getJsonPathForId() {
        return new String[]{"blueprintVersionId"};
    }

    /**
     * Matches on the origin version column instead of the version column that getIdCondition uses,
     * still within the same blueprint: given (bp1, v1), a trace stored for bp1/v4 whose origin is
     * v1 is returned. When nothing matches, the result is an empty list.
     */
    @Override
    public List<BlueprintVersionTrace> listByOriginVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        SQLQuery<?> query = buildBaseSelectQuery()
                .where(
                        QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceBlueprintId.eq(blueprintVersionId.blueprintId)
                                .and(QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceOriginVersionId.eq(blueprintVersionId.versionId))
                );
        // Spring's DataAccessException is logged and then wrapped in DataStoreIOException, so
        // callers see the same storage failure type that the cache DAOs throw.
        try {
            return querydslJdbcTemplate.query(query, blueprintVersionTraceRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }
}
