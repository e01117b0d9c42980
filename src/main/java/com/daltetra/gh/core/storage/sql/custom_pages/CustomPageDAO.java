/*
 * Wires CustomPage items into the shared item-based SQL storage. Its hooks return the customPages
 * table and its customPageJson column, the matching history table and its columns, and the
 * CustomPage row mapper. Ids are strings read from the page's public id field and matched against
 * customPageId, and the JSON key path for the id is "id".
 */
package com.daltetra.gh.core.storage.sql.custom_pages;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.storage.custom_pages.ICustomPageDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QCustomPages;
import com.daltetra.gh.core.storage.sql.model.QCustomPagesHistory;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class CustomPageDAO extends AbstractItemBasedDAO<String, CustomPage, CustomPage> implements ICustomPageDAO {

    /**
     * This Spring-injected mapper turns each result row into a CustomPage for every read the base
     * class performs.
     */
    @Autowired
    private CustomPageRowMapper customPageRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.CUSTOM_PAGE;
    }

    @Override
    protected RowMapper<CustomPage> getRowMapper() {
        return customPageRowMapper;
    }

    /**
     * Reads the public field directly. A null page throws NullPointerException here.
     */
    @Override
    protected String getId(CustomPage customPage) {
        return customPage.id;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QCustomPages.customPages;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QCustomPages.customPages.customPageJson;
    }

    /**
     * Builds the equality predicate on customPageId that selects a single page row.
     */
    @Override
    protected Predicate getIdCondition(String id) {
        return QCustomPages.customPages.customPageId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QCustomPagesHistory.customPagesHistory;
    }

    /**
     * Revision JSON in the history table sits in its own column, next to the copy of the page JSON
     * that getHistoryJsonColumnPath returns.
     */
    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QCustomPagesHistory.customPagesHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QCustomPagesHistory.customPagesHistory.customPageJson;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    /**
     * A fresh one-element path naming the "id" key, which matches the field that getId reads.
     */
    @Override
    protected String[] getJsonPathForId() {
        return new String[]{"id"};
    }
}
