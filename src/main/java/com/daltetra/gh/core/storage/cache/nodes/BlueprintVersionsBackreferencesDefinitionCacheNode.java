/*
 * Derives the set of valid backreference definitions across all blueprint versions and keeps the
 * cached copy of that set current. compute first maps each blueprint's stored reference fields to
 * the blueprints they may point at. It then keeps each backreference whose named source field can
 * actually point at the backreference's own blueprint. recompute ignores the contents of the
 * incoming blueprint version events, rebuilds everything, overwrites the cache, and emits an ADD
 * event per new definition and a DELETE event per vanished one, while the CLI path rebuilds
 * without diffing or emitting events.
 */
package com.daltetra.gh.core.storage.cache.nodes;

import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.cache.CacheEvent;
import com.daltetra.gh.core.models.cache.CacheEventGroup;
import com.daltetra.gh.core.models.cache.CachedBackreferenceDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.backreference.BackreferenceFieldDefinition;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.cache.IComputableCacheNode;
import com.daltetra.gh.core.storage.sql.cache.BlueprintVersionsBackreferencesDefinitionCacheDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintVersionsBackreferencesDefinitionCacheNode implements IComputableCacheNode {

    @Autowired
    private BlueprintVersionsBackreferencesDefinitionCacheDAO blueprintVersionsBackreferencesDefinitionCacheDAO;

    @Override
    public String getNodeId() {
        return getClass().getName();
    }

    @Override
    public Set<Class<? extends CacheEvent>> getHandledEvents() {
        return Set.of(CacheEvent.BlueprintVersionCacheEvent.class);
    }

    @Override
    public Class<? extends CacheEvent> getProducedEvent() {
        return CacheEvent.CacheBpvsBackreferencesDefinitionsCacheEvent.class;
    }

    @Override
    @GHMandatoryTransaction
    public Set<CacheEventGroup<?>> recompute(Set<CacheEventGroup<?>> eventsGroups) throws IOException {
        // A single output group that collects the ADD and DELETE events built from the diff below.
        CacheEventGroup<CacheEvent.CacheBpvsBackreferencesDefinitionsCacheEvent> groupedBackrefEvents = new CacheEventGroup<>(CacheEvent.CacheBpvsBackreferencesDefinitionsCacheEvent.class);
        for (CacheEventGroup<?> eventsGroup : eventsGroups) {
            // TODO: for now we just recompute everything no matter what
            eventsGroup.getCast(CacheEvent.BlueprintVersionCacheEvent.class);
        }

        // These are read before refreshAllBackrefDefs replaces them, so the diff below compares
        // the old cache against the new set.
        List<CachedBackreferenceDefinition> allExistingDefs = blueprintVersionsBackreferencesDefinitionCacheDAO.list();

        List<BlueprintVersion> allBpvs = blueprintVersionsBackreferencesDefinitionCacheDAO.listBlueprintVersions();
        List<CachedBackreferenceDefinition> allNewDefs = compute(allBpvs);
        blueprintVersionsBackreferencesDefinitionCacheDAO.refreshAllBackrefDefs(allNewDefs);

        // CollectionUtils.subtract matches by equals, so a definition unchanged between old and
        // new yields no event; those only in the new list become ADD, and those only in the old
        // cache become DELETE.
        Collection<CachedBackreferenceDefinition> created = CollectionUtils.subtract(allNewDefs, allExistingDefs);
        Collection<CachedBackreferenceDefinition> deleted = CollectionUtils.subtract(allExistingDefs, allNewDefs);

        // @formatter:off
        Stream.concat(
                        created.stream().map(def -> Pair.of(def, RevisionType.ADD)),
                        deleted.stream().map(def -> Pair.of(def, RevisionType.DELETE))
                )
                .map(p -> CacheEvent.CacheBpvsBackreferencesDefinitionsCacheEvent.build(p.getValue(), p.getKey()))
                .forEach(groupedBackrefEvents.events::add);
        // @formatter:on

        return Set.of(groupedBackrefEvents);
    }

    @Override
    @GHMandatoryTransaction
    public void recomputeAll_OnlyCLI() throws IOException {
        // Same computation as recompute, but with no read of the old definitions and no events
        // produced.
        List<CachedBackreferenceDefinition> allNewDefs = compute(blueprintVersionsBackreferencesDefinitionCacheDAO.listBlueprintVersions());
        blueprintVersionsBackreferencesDefinitionCacheDAO.recomputeAll_OnlyCLI(allNewDefs);
    }

    private List<CachedBackreferenceDefinition> compute(List<BlueprintVersion> allBpvs) {
        // Every blueprint id seen in any version; a stored reference with no allowed blueprints is
        // taken to accept all of these.
        Set<String> allBlueprintIds = allBpvs.stream().map(bpv -> bpv.id.blueprintId).collect(Collectors.toSet());
        // Maps source blueprint id to field id to allowed target blueprint ids; entries from all
        // versions of one blueprint are unioned, so a field keeps every target any version
        // allowed.
        Map<String, Map<String, Set<String>>> refs = new HashMap<>();
        for (BlueprintVersion bpv : allBpvs) {
            bpv.fieldDefinitions.entrySet()
                    .stream()
                    .filter(es -> es.getValue() instanceof StoredReferenceFieldDefinition) // To Blueprints Id / fieldId
                    .forEach(es -> refs.computeIfAbsent(bpv.id.blueprintId, k -> new HashMap<>()).computeIfAbsent(es.getKey(), k -> new HashSet<>()).addAll(defaultIfEmpty(((StoredReferenceFieldDefinition) es.getValue()).allowedBlueprints, allBlueprintIds)));
        }
        // A set, so identical definitions produced more than once are kept once.
        Set<CachedBackreferenceDefinition> allNewDefs = new HashSet<>();
        for (BlueprintVersion bpv : allBpvs) {
            bpv.fieldDefinitions.entrySet()
                    .stream()
                    .filter(es -> es.getValue() instanceof BackreferenceFieldDefinition) // To Blueprints Id / fieldId
                    .flatMap(es -> {
                        BackreferenceFieldDefinition backrefDefinition = (BackreferenceFieldDefinition) es.getValue();
                        // Example: if blueprint A has stored reference field owner with
                        // allowedBlueprints [B], a backreference in a B version naming (A, owner)
                        // is kept while one in a C version is dropped; with owner's list empty,
                        // both are kept because the default is all blueprint ids.
                        return backrefDefinition.references.stream()
                                .filter(ref -> Optional.ofNullable(refs.get(ref.blueprintId)).map(m -> m.get(ref.fieldId)).orElse(Set.of()).contains(bpv.id.blueprintId)) // Only consider actually valid references
                                .map(ref -> CachedBackreferenceDefinition.build(bpv.id, es.getKey(), ref.blueprintId, ref.fieldId));
                    })
                    .forEach(allNewDefs::add);
        }

        // Copied to a list whose order follows HashSet iteration and is not fixed.
        return new ArrayList<>(allNewDefs);
    }

    private static Collection<String> defaultIfEmpty(Collection<String> list, Collection<String> defaultList) {
        // isEmpty treats null as empty, so a missing allowed-blueprints list also falls back to
        // the default.
        if (CollectionUtils.isEmpty(list)) {
            return defaultList;
        } else {
            return list;
        }
    }
}
