/*
 * Adds cache propagation to the item DAO: after each successful create, save, delete or batch
 * delete from the parent, it builds the subclass's cache event or event group and hands it to the
 * recomputation service.
 */
package com.daltetra.gh.core.storage.sql;

import com.daltetra.gh.core.models.cache.CacheEvent;
import com.daltetra.gh.core.models.cache.CacheEventGroup;
import com.daltetra.gh.core.models.history.RevisionType;
import com.querydsl.sql.dml.SQLDeleteClause;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Subclasses may return null from getCacheEvent or getNewCacheGroup to skip propagation.
 */
public abstract class AbstractItemBasedWithCacheEventsDAO<ID, TYPE, ENRICHEDTYPE, CACHEEVENT extends CacheEvent>
        extends AbstractItemBasedDAO<ID, TYPE, ENRICHEDTYPE> {
    protected abstract CACHEEVENT getCacheEvent(ID id, RevisionType revisionType);
    protected abstract CacheEventGroup<CACHEEVENT> getNewCacheGroup();

    /**
     * Returns null for a null or empty id list or a null group; ids whose event is null are
     * dropped from the group.
     */
    @Nullable
    protected final CacheEventGroup<CACHEEVENT> getCacheGroup(List<ID> ids, RevisionType revisionType) {
        if (CollectionUtils.isEmpty(ids)) {
            return null;
        }
        return Optional
                .ofNullable(getNewCacheGroup())
                .map((g) -> {
                    ids.stream()
                            .map((id) -> getCacheEvent(id, revisionType))
                            .filter(Objects::nonNull)
                            .forEach(g.events::add);
                    return g;
                })
                .orElse(null);
    }

    //=========================================================================
    // FOR THE DAO CREATE / SAVE / DELETE QUERIES, WRAP IT AND ADD CACHE PROPAGATION
    //=========================================================================

    @Override
    public void create(TYPE item) throws IOException {
        // Propagation runs only after the parent returns, so a failed write raises before any
        // cache event is sent.
        super.create(item);
        propagateCache(getId(item), RevisionType.ADD);
    }

    @Override
    public void save(TYPE item) throws IOException {
        super.save(item);
        propagateCache(getId(item), RevisionType.UPDATE);
    }

    @Override
    public void delete(ID id) throws IOException {
        super.delete(id);
        propagateCache(id, RevisionType.DELETE);
    }

    @Override
    protected List<ID> batchDelete(SQLDeleteClause sqlDeleteClause) throws IOException {
        // All deleted ids go out as one group in a single propagate call.
        List<ID> modifiedIds = super.batchDelete(sqlDeleteClause);
        CacheEventGroup<CACHEEVENT> cacheGroup = getCacheGroup(modifiedIds, RevisionType.DELETE);
        if (cacheGroup != null) {
            governCacheRecomputationService.propagate(Set.of(cacheGroup));
        }
        return modifiedIds;
    }

    private void propagateCache(ID id, RevisionType revisionType) throws IOException {
        CacheEvent cacheEvent = getCacheEvent(id, revisionType);
        if (cacheEvent != null) {
            governCacheRecomputationService.propagate(cacheEvent);
        }
    }
}
