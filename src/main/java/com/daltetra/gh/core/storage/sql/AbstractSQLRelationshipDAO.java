package com.daltetra.gh.core.storage.sql;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.cache.CacheEventGroup;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.services.history.IHistoryDataService;
import com.daltetra.gh.core.storage.cache.IGovernCacheRecomputationService;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.sql.RelationalPath;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;

/**
 * Relationships from an artifact to an entity, one JSON row each, matched by their whole JSON.
 * Every created or deleted relationship gets its own history revision, then the cache events of
 * the batch are propagated.
 */
public abstract class AbstractSQLRelationshipDAO<T> extends AbstractPostgreSQLClient {
    @Autowired
    private IHistoryDataService historyDataService;

    @Autowired
    protected IGovernCacheRecomputationService governCacheRecomputationService;

    protected abstract DKULogger getLogger();

    protected abstract EntityType getEntityType();

    protected abstract void sqlCreateRevision(T relationship, HistoryRevision revision) throws DataStoreIOException;

    protected abstract RelationalPath<?> getRelationshipTable();

    protected abstract RelationalPath<?> getEntityTable();

    protected abstract StringExpression getEntityKey();

    protected abstract StringExpression getRelationshipEntityKey();

    protected abstract StringExpression getArtifactIdKey();

    protected abstract SimplePath<Object> getRelationshipJson();

    protected abstract RowMapper<T> getRowMapper();

    protected abstract Set<CacheEventGroup<?>> getCacheEventGroup(List<T> relationships, RevisionType revisionType);

    public void create(List<T> relationships) throws IOException {
        if (CollectionUtils.isEmpty(relationships)) {
            return;
        }
        try {
            for (T relationship : relationships) {
                querydslJdbcTemplate.update(sqlQueryFactory.insert(getRelationshipTable())
                        .set(getRelationshipJson(), QueryBuilderUtils.toJsonb(relationship)));
                sqlCreateRevision(relationship, historyDataService.createRevision(RevisionType.ADD, getEntityType()));
            }
        } catch (DataAccessException e) {
            getLogger().error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
        governCacheRecomputationService.propagate(getCacheEventGroup(relationships, RevisionType.ADD));
    }

    public void delete(List<T> relationships) throws IOException {
        if (CollectionUtils.isEmpty(relationships)) {
            return;
        }
        try {
            for (T relationship : relationships) {
                int deleted = querydslJdbcTemplate.update(sqlQueryFactory.delete(getRelationshipTable())
                        .where(Expressions.booleanTemplate("{0} = {1}", getRelationshipJson(), QueryBuilderUtils.toJsonb(relationship))));
                if (deleted == 0) {
                    throw new DataStoreIOException("Cannot delete " + getEntityType().entityName + ", not found");
                }
                sqlCreateRevision(relationship, historyDataService.createRevision(RevisionType.DELETE, getEntityType()));
            }
        } catch (DataAccessException e) {
            getLogger().error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
        governCacheRecomputationService.propagate(getCacheEventGroup(relationships, RevisionType.DELETE));
    }
}
