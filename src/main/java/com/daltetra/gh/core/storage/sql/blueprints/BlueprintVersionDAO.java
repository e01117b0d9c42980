/*
 * Stores blueprint versions keyed by a composite id made of a blueprint id and a version id,
 * through an item-based base class that also emits cache events for changes. Reads join each
 * version to its parent blueprint, its trace row, a per-version signoffs-configurations subquery,
 * and the blueprint's role assignments and permissions. EnrichedBlueprintVersionRowMapper builds
 * the result from those columns. Every id predicate goes through one validating helper, so a null
 * or partly blank id fails before any SQL runs. Locking a version also row-locks its blueprint,
 * and each change produces one cache event per version id, collected in a
 * BlueprintVersionCacheEvent group.
 */
package com.daltetra.gh.core.storage.sql.blueprints;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.cache.CacheEvent.BlueprintVersionCacheEvent;
import com.daltetra.gh.core.models.cache.CacheEventGroup;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedWithCacheEventsDAO;
import com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTraces;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprints;
import com.daltetra.gh.core.storage.sql.signoff.SignoffsConfigurationsDAO;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLQuery;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class BlueprintVersionDAO extends AbstractItemBasedWithCacheEventsDAO<BlueprintVersionId, BlueprintVersion, EnrichedBlueprintVersion, BlueprintVersionCacheEvent> implements IBlueprintVersionDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.blueprint-versions");

    /**
     * Spring-injected mapper, used both by getRowMapper and directly by listByBlueprint.
     */
    @Autowired
    private EnrichedBlueprintVersionRowMapper enrichedBlueprintVersionRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.BLUEPRINT_VERSION;
    }

    @Override
    protected RowMapper<EnrichedBlueprintVersion> getRowMapper() {
        return enrichedBlueprintVersionRowMapper;
    }

    @Override
    protected BlueprintVersionId getId(BlueprintVersion item) {
        return item.id;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QBlueprintVersions.blueprintVersions;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QBlueprintVersions.blueprintVersions.blueprintVersionJson;
    }

    @Override
    protected Predicate getIdCondition(BlueprintVersionId blueprintVersionId) {
        // Delegating here means every lookup by id rejects invalid composite ids before a query is
        // built.
        return equalsBlueprintVersionId(blueprintVersionId);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QBlueprintVersionsHistory.blueprintVersionsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QBlueprintVersionsHistory.blueprintVersionsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionJson;
    }

    @Override
    protected Class<BlueprintVersionId> getIdClass() {
        return BlueprintVersionId.class;
    }

    @Override
    protected String[] getJsonPathForId() {
        // The "id" field in the stored JSON holds the whole composite id object, deserialized as
        // BlueprintVersionId per getIdClass.
        return new String[] { "id" };
    }

    @Override
    protected void sqlLock(final BlueprintVersionId id) {
        // SELECT ... FOR UPDATE row-locks the blueprint version and its blueprint
        var query = sqlQueryFactory.select(Expressions.constant(1))
            .from(QBlueprintVersions.blueprintVersions)
            .innerJoin(QBlueprints.blueprints).on(QBlueprints.blueprints.blueprintId.eq(QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId))
            .where(equalsBlueprintVersionId(id))
            .forUpdate();
        // The returned rows are ignored, because running the query is what takes the locks, and
        // they are held until the transaction ends. If no version matches, the result is empty,
        // nothing is locked and no error is raised.
        querydslJdbcTemplate.queryForList(query);
    }

    @Override
    public List<EnrichedBlueprintVersion> listByBlueprint(String blueprintId) throws IOException {
        var query = buildBaseSelectQuery()
                .where(QBlueprints.blueprints.blueprintId.eq(blueprintId));
        // Database access failures are logged and rethrown as DataStoreIOException to match the
        // IOException contract.
        try {
            return querydslJdbcTemplate.query(query, enrichedBlueprintVersionRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Both parts of the id are required. StringUtils.isBlank treats whitespace as blank, so an id
     * with blueprintId "bp1" and versionId " " is rejected with an IllegalArgumentException from
     * ErrorContext.iae.
     */
    private BooleanExpression equalsBlueprintVersionId(final BlueprintVersionId id) {
        if (id == null || StringUtils.isBlank(id.blueprintId) || StringUtils.isBlank(id.versionId)) {
            throw ErrorContext.iae("Blueprint version ID is required");
        }
        return QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId.eq(id.blueprintId)
                .and(QBlueprintVersions.blueprintVersions.blueprintVersionVersionId.eq(id.versionId));
    }

    @Override
    protected SQLQuery<?> buildBaseSelectQuery() {
        // The inner joins require both a blueprint row and a trace row matching on both key
        // columns. Role assignments and permissions are left-joined and may be null or multiply
        // the rows. The signoffs subquery is correlated on the version's two key columns and fills
        // a single column in each row.
        return sqlQueryFactory.from(QBlueprintVersions.blueprintVersions)
                .innerJoin(QBlueprints.blueprints).on(QBlueprints.blueprints.blueprintId.eq(QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId))
                .innerJoin(QBlueprintVersionTraces.blueprintVersionTraces).on(
                        QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceBlueprintId.eq(QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId)
                                .and(QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceVersionId.eq(QBlueprintVersions.blueprintVersions.blueprintVersionVersionId))
                )
                .leftJoin(QBlueprintRoleAssignments.blueprintRoleAssignments).on(QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsBlueprintId.eq(QBlueprints.blueprints.blueprintId))
                .leftJoin(QBlueprintPermissions.blueprintPermissions).on(QBlueprintPermissions.blueprintPermissions.blueprintPermissionsBlueprintId.eq(QBlueprints.blueprints.blueprintId))
                .select(
                        QBlueprints.blueprints.blueprintJson,
                        QBlueprintVersions.blueprintVersions.blueprintVersionJson,
                        QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceJson,
                        SignoffsConfigurationsDAO.buildSignoffsConfigurationsByBlueprintVersionSubQuery(
                                QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId,
                                QBlueprintVersions.blueprintVersions.blueprintVersionVersionId
                        ),
                        QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsJson,
                        QBlueprintPermissions.blueprintPermissions.blueprintPermissionsJson
                );
    }

    /**
     * Builds one event carrying the revision type and the composite id of the changed version.
     */
    @Override
    protected BlueprintVersionCacheEvent getCacheEvent(BlueprintVersionId blueprintVersionId, RevisionType revisionType) {
        return new BlueprintVersionCacheEvent(revisionType, blueprintVersionId);
    }

    @Override
    protected @Nullable CacheEventGroup<BlueprintVersionCacheEvent> getNewCacheGroup() {
        return new CacheEventGroup<>(BlueprintVersionCacheEvent.class);
    }
}
