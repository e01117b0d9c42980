/*
 * Persists blueprints as JSON rows with history through the item-based base class, but reads them
 * back as enriched blueprints. The base select joins each blueprint to its role assignments and
 * permissions, and the enriched row mapper builds the result from those three JSON columns.
 * Lookups use the blueprint id column, while history rows keep a revision next to a blueprint
 * snapshot. A separate method takes an exclusive lock on the whole blueprints table.
 */
package com.daltetra.gh.core.storage.sql.blueprints;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QBlueprints;
import com.daltetra.gh.core.storage.sql.model.QBlueprintsHistory;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLQuery;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class BlueprintDAO extends AbstractItemBasedDAO<String, Blueprint, EnrichedBlueprint> implements IBlueprintDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.blueprints");

    @Autowired
    private EnrichedBlueprintRowMapper enrichedBlueprintRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.BLUEPRINT;
    }

    /**
     * The mapper reads the three JSON columns selected in buildBaseSelectQuery, not just the
     * blueprint column.
     */
    @Override
    protected RowMapper<EnrichedBlueprint> getRowMapper() {
        return enrichedBlueprintRowMapper;
    }

    @Override
    protected String getId(Blueprint item) {
        return item.id;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QBlueprints.blueprints;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QBlueprints.blueprints.blueprintJson;
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QBlueprintsHistory.blueprintsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QBlueprintsHistory.blueprintsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QBlueprintsHistory.blueprintsHistory.blueprintJson;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    @Override
    protected String[] getJsonPathForId() {
        // The id is read from the "id" field of the stored JSON, and getId takes it from item.id.
        return new String[]{ "id" };
    }

    @Override
    protected Predicate getIdCondition(String blueprintId) {
        return QBlueprints.blueprints.blueprintId.eq(blueprintId);
    }

    @Override
    public void lockBlueprintsTable() throws IOException {
        try {
            // In PostgreSQL, EXCLUSIVE mode still lets other sessions read but blocks their
            // writes. The lock lasts until the surrounding transaction ends, so it only serialises
            // work when called inside a transaction.
            querydslJdbcTemplate.execute("LOCK TABLE " + QBlueprints.blueprints.getTableName() + " IN EXCLUSIVE MODE");
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    protected SQLQuery<?> buildBaseSelectQuery() {
        // Left joins keep blueprints that have no role-assignment or permission rows, returning
        // nulls in those columns. A blueprint with several matching rows produces a row per
        // combination; for example, two assignment rows and three permission rows give six rows.
        return sqlQueryFactory.from(QBlueprints.blueprints)
                .leftJoin(QBlueprintRoleAssignments.blueprintRoleAssignments).on(QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsBlueprintId.eq(QBlueprints.blueprints.blueprintId))
                .leftJoin(QBlueprintPermissions.blueprintPermissions).on(QBlueprintPermissions.blueprintPermissions.blueprintPermissionsBlueprintId.eq(QBlueprints.blueprints.blueprintId))
                .select(
                        QBlueprints.blueprints.blueprintJson,
                        QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsJson,
                        QBlueprintPermissions.blueprintPermissions.blueprintPermissionsJson
                );
    }
}
