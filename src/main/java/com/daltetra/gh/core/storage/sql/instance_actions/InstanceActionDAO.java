/*
 * Stores InstanceAction items through the shared item-based SQL storage under EntityType.ACTION.
 * The overrides point the base class at the actions table and its actionJson column, and at the
 * actionsHistory table with its revision and JSON columns. Ids are strings taken from the action's
 * public id field and compared with actionId. Apart from the injected row mapper, nothing is held.
 */
package com.daltetra.gh.core.storage.sql.instance_actions;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.storage.instance_actions.IInstanceActionDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QActions;
import com.daltetra.gh.core.storage.sql.model.QActionsHistory;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class InstanceActionDAO extends AbstractItemBasedDAO<String, InstanceAction, InstanceAction> implements IInstanceActionDAO {

    /**
     * Spring injects this mapper, and getRowMapper returns it so the base class can build
     * InstanceAction objects from rows.
     */
    @Autowired
    private InstanceActionRowMapper instanceActionRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.ACTION;
    }

    @Override
    protected RowMapper<InstanceAction> getRowMapper() {
        return instanceActionRowMapper;
    }

    /**
     * Reads the public id field without any check, so a null action throws NullPointerException.
     */
    @Override
    protected String getId(InstanceAction instanceAction) {
        return instanceAction.id;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QActions.actions;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QActions.actions.actionJson;
    }

    /**
     * Matches a single action row by exact equality on actionId.
     */
    @Override
    protected Predicate getIdCondition(String id) {
        return QActions.actions.actionId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QActionsHistory.actionsHistory;
    }

    /**
     * The revision JSON of each history row is read from this column, not from actionJson.
     */
    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QActionsHistory.actionsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QActionsHistory.actionsHistory.actionJson;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    /**
     * Returns a new array on each call that names the "id" key, the same field that getId reads.
     */
    @Override
    protected String[] getJsonPathForId() {
        return new String[]{"id"};
    }
}
