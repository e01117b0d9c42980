/*
 * Adapts the generic item-based SQL DAO to blueprint permissions, which are keyed by the blueprint
 * they apply to. The hooks give the base class the item table and its JSON column, the predicate
 * on the blueprint id column, the history table with its revision and JSON columns, the String id
 * type and the injected row mapper. The key is named in three places that must agree. getId reads
 * blueprintId, getIdCondition compares blueprintPermissionsBlueprintId, and getJsonPathForId names
 * blueprintId in the JSON.
 */
package com.daltetra.gh.core.storage.sql.roles.permissions;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.storage.roles.permissions.IBlueprintPermissionsDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintPermissionsHistory;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class BlueprintPermissionsDAO extends AbstractItemBasedDAO<String, BlueprintPermissions, BlueprintPermissions>
        implements IBlueprintPermissionsDAO {
    /**
     * Injected by Spring; getRowMapper returns it so the base class can build BlueprintPermissions
     * from result rows.
     */
    @Autowired
    private BlueprintPermissionsRowMapper blueprintPermissionsRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.BLUEPRINT_PERMISSIONS;
    }

    @Override
    protected RowMapper<BlueprintPermissions> getRowMapper() {
        return blueprintPermissionsRowMapper;
    }

    /**
     * The blueprint id is the key, so permissions are looked up by the blueprint they apply to.
     */
    @Override
    protected String getId(BlueprintPermissions item) {
        return item.blueprintId;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QBlueprintPermissions.blueprintPermissions;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QBlueprintPermissions.blueprintPermissions.blueprintPermissionsJson;
    }

    /**
     * Compares the id with the blueprint id column of the item table.
     */
    @Override
    protected Predicate getIdCondition(String id) {
        return QBlueprintPermissions.blueprintPermissions.blueprintPermissionsBlueprintId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QBlueprintPermissionsHistory.blueprintPermissionsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QBlueprintPermissionsHistory.blueprintPermissionsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QBlueprintPermissionsHistory.blueprintPermissionsHistory.blueprintPermissionsJson;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    /**
     * A single-element JSON path to blueprintId, the same field getId reads.
     */
    @Override
    protected String[] getJsonPathForId() {
        return new String[] {"blueprintId"};
    }
}
