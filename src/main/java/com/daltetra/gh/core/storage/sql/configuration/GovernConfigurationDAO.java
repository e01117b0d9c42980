/*
 * Binds the generic item-based SQL storage of AbstractItemBasedDAO to governance configuration
 * items. Each override hands the base class one fixed piece: the entity type, the row mapper, how
 * to read an item's id, the QueryDSL paths to the item and history tables and their JSON columns,
 * and the id type. The only state is the injected row mapper. Ids are strings matched against the
 * configurationItemId column.
 */
package com.daltetra.gh.core.storage.sql.configuration;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.daltetra.gh.core.storage.configuration.IGovernConfigurationDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QGovernConfiguration;
import com.daltetra.gh.core.storage.sql.model.QGovernConfigurationHistory;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class GovernConfigurationDAO extends AbstractItemBasedDAO<String, GovernConfiguration, GovernConfiguration> implements IGovernConfigurationDAO {

    /**
     * Spring injects this field after construction, so getRowMapper returns null if it is called
     * before injection has finished.
     */
    @Autowired
    private GovernConfigurationRowMapper governConfigurationRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.GOVERN_CONFIGURATION;
    }

    @Override
    protected RowMapper<GovernConfiguration> getRowMapper() {
        return governConfigurationRowMapper;
    }

    /**
     * Reads the id through the item's accessor. The string it returns is the value that
     * getIdCondition compares against configurationItemId.
     */
    @Override
    protected String getId(GovernConfiguration governConfiguration) {
        return governConfiguration.getId();
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QGovernConfiguration.governConfiguration;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QGovernConfiguration.governConfiguration.configurationItemJson;
    }

    /**
     * Compares the id string as-is with configurationItemId, with no trimming or case folding.
     */
    @Override
    protected Predicate getIdCondition(String id) {
        return QGovernConfiguration.governConfiguration.configurationItemId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QGovernConfigurationHistory.governConfigurationHistory;
    }

    /**
     * Points at the revision JSON column of the history table. It is kept apart from the item JSON
     * column that getHistoryJsonColumnPath returns.
     */
    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QGovernConfigurationHistory.governConfigurationHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QGovernConfigurationHistory.governConfigurationHistory.configurationItemJson;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    /**
     * The JSON key path is "type" here, where the other DAOs in this package set use "id". A new
     * one-element array is built on each call, so no copy is shared between callers.
     */
    @Override
    protected String[] getJsonPathForId() {
        return new String[]{"type"};
    }
}
