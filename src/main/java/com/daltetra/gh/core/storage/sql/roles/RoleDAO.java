/*
 * Adapts the generic item-based SQL DAO to Role objects. Each hook returns one piece of the
 * mapping: the QRoles item table with its JSON column and roleId predicate, the QRolesHistory
 * table with its revision and JSON columns, the String id type, and the injected row mapper. The
 * base class reads, writes and tracks history for roles through these hooks alone.
 */
package com.daltetra.gh.core.storage.sql.roles;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QRoles;
import com.daltetra.gh.core.storage.sql.model.QRolesHistory;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class RoleDAO extends AbstractItemBasedDAO<String, Role, Role> implements IRoleDAO {
    /**
     * Injected by Spring; getRowMapper hands it to the base class so result rows become Role
     * objects.
     */
    @Autowired
    private RoleRowMapper roleRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.ROLE;
    }

    @Override
    protected RowMapper<Role> getRowMapper() {
        return roleRowMapper;
    }

    /**
     * Reads the key from the item's id field; getIdCondition matches the same value against the
     * roleId column, so the two must name the same key.
     */
    @Override
    protected String getId(Role item) {
        return item.id;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QRoles.roles;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QRoles.roles.roleJson;
    }

    @Override
    protected Predicate getIdCondition(String id) {
        return QRoles.roles.roleId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QRolesHistory.rolesHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QRolesHistory.rolesHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QRolesHistory.rolesHistory.roleJson;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    /**
     * A single-element path naming the key id in the stored JSON, the same name as the field getId
     * reads.
     */
    @Override
    protected String[] getJsonPathForId() {
        return new String[] {"id"};
    }
}
