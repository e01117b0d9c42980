/*
 * Adapts the generic item-based SQL DAO to blueprint role assignments, which are keyed by the
 * blueprint they belong to. The hooks give the base class the current-state table with its JSON
 * column, the predicate on the blueprint id column, the history table with its revision and JSON
 * columns, the String id type and the injected row mapper. The key is named in three places that
 * must agree. getId reads blueprintId from the item, getIdCondition compares
 * blueprintRoleAssignmentsBlueprintId, and getJsonPathForId points at blueprintId inside the JSON.
 */
package com.daltetra.gh.core.storage.sql.roles.assignments;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.storage.roles.assignments.IBlueprintRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignmentsHistory;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class BlueprintRoleAssignmentsDAO extends AbstractItemBasedDAO<String, BlueprintRoleAssignments, BlueprintRoleAssignments>
        implements IBlueprintRoleAssignmentsDAO {
    /**
     * Injected by Spring; getRowMapper returns it so the base class can build
     * BlueprintRoleAssignments from result rows.
     */
    @Autowired
    private BlueprintRoleAssignmentsRowMapper blueprintRoleAssignmentsRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.BLUEPRINT_ROLE_ASSIGNMENTS;
    }

    @Override
    protected RowMapper<BlueprintRoleAssignments> getRowMapper() {
        return blueprintRoleAssignmentsRowMapper;
    }

    /**
     * The blueprint id doubles as the key, so the item carries no separate id of its own.
     */
    @Override
    protected String getId(BlueprintRoleAssignments item) {
        return item.blueprintId;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QBlueprintRoleAssignments.blueprintRoleAssignments;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsJson;
    }

    /**
     * Matches the id as a blueprint id, so a lookup finds the assignments of that blueprint.
     */
    @Override
    protected Predicate getIdCondition(String id) {
        return QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsBlueprintId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QBlueprintRoleAssignmentsHistory.blueprintRoleAssignmentsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QBlueprintRoleAssignmentsHistory.blueprintRoleAssignmentsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QBlueprintRoleAssignmentsHistory.blueprintRoleAssignmentsHistory.blueprintRoleAssignmentsJson;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    /**
     * A single-element JSON path to blueprintId, the same field getId reads from the item.
     */
    @Override
    protected String[] getJsonPathForId() {
        return new String[] {"blueprintId"};
    }
}
