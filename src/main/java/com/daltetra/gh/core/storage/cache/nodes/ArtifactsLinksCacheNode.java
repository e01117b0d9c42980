/*
 * Updates cached artifact links when backreference definitions, reference field relationships,
 * artifacts or artifact migrations change, and reports every link it adds or removes as an
 * ArtifactLinksCacheEvent. The recomputation service calls recompute with groups of the four
 * handled event classes, and each group is routed by its class to one private handler. Each
 * handler collects the affected links or artifact ids from the group, applies them in batches
 * through ArtifactsLinksCacheDAO, and wraps the links the DAO returns into one output group of ADD
 * and DELETE events, which the service then dispatches to the nodes handling that event.
 */
package com.daltetra.gh.core.storage.cache.nodes;

import com.daltetra.gh.core.models.cache.CacheEvent;
import com.daltetra.gh.core.models.cache.CacheEventGroup;
import com.daltetra.gh.core.models.cache.CachedArtifactLink;
import com.daltetra.gh.core.models.cache.CachedBackreferenceDefinition;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.cache.IComputableCacheNode;
import com.daltetra.gh.core.storage.sql.cache.ArtifactsLinksCacheDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactsLinksCacheNode implements IComputableCacheNode {
  @Autowired
  private ArtifactsLinksCacheDAO artifactsLinksCacheDAO;

  @Override
  public String getNodeId() {
    // The class name serves as the id, so it is unique only while one instance of this class is
    // registered.
    return this.getClass().getName();
  }

  @Override
  public Set<Class<? extends CacheEvent>> getHandledEvents() {
    // A fresh immutable set with the same four classes on every call, which keeps the handled set
    // constant as the interface requires.
    return Set.of(CacheEvent.CacheBpvsBackreferencesDefinitionsCacheEvent.class,
      CacheEvent.ReferenceFieldRelationshipsCacheEvent.class,
      CacheEvent.ArtifactCacheEvent.class,
      CacheEvent.ArtifactMigratedCacheEvent.class);
  }

  @Override
  public Class<? extends CacheEvent> getProducedEvent() {
    // The service makes every node that handles ArtifactLinksCacheEvent sort after this one.
    return CacheEvent.ArtifactLinksCacheEvent.class;
  }

  @Override
  @GHMandatoryTransaction
  public Set<CacheEventGroup<?>> recompute(Set<CacheEventGroup<?>> eventsGroups) throws IOException {
    Set<CacheEventGroup<?>> output = new HashSet<>();
    for (CacheEventGroup<?> eventsGroup : eventsGroups) {
      // Routing compares classes by identity, matching how the service keys groups by exact class,
      // so each group reaches exactly one handler.
      if (eventsGroup.handledClass == CacheEvent.CacheBpvsBackreferencesDefinitionsCacheEvent.class) {
        output.addAll(recomputeWithBackreferencesDef(eventsGroup.getCast(CacheEvent.CacheBpvsBackreferencesDefinitionsCacheEvent.class)));
      } else if (eventsGroup.handledClass == CacheEvent.ReferenceFieldRelationshipsCacheEvent.class) {
        output.addAll(recomputeWithReference(eventsGroup.getCast(CacheEvent.ReferenceFieldRelationshipsCacheEvent.class)));
      } else if (eventsGroup.handledClass == CacheEvent.ArtifactCacheEvent.class) {
        output.addAll(recomputeWithArtifact(eventsGroup.getCast(CacheEvent.ArtifactCacheEvent.class)));
      } else if (eventsGroup.handledClass == CacheEvent.ArtifactMigratedCacheEvent.class) {
        output.addAll(recomputeWithArtifactMigrated(eventsGroup.getCast(CacheEvent.ArtifactMigratedCacheEvent.class)));
      } else {
        // Reached only for a class outside getHandledEvents, which the service's dispatch index
        // does not route here.
        throw new IllegalStateException(this.getClass() + " can't handle " + eventsGroup.handledClass);
      }
    }
    // Each handler contributes one group, possibly empty; the service drops empty groups when
    // dispatching.
    return output;
  }

  @Override
  @GHMandatoryTransaction
  public void recomputeAll_OnlyCLI() throws IOException {
    // No events are returned, so downstream nodes are brought up to date by their own
    // recomputeAll_OnlyCLI in the service's ordered loop.
    artifactsLinksCacheDAO.recomputeAll_OnlyCLI();
  }

  private Set<CacheEventGroup<CacheEvent.ArtifactLinksCacheEvent>> recomputeWithBackreferencesDef(CacheEventGroup<CacheEvent.CacheBpvsBackreferencesDefinitionsCacheEvent> backrefChanges) throws IOException {
    List<CachedBackreferenceDefinition> addedDefinitions = new ArrayList<>();
    List<CachedBackreferenceDefinition> deletedDefinitions = new ArrayList<>();
    for (CacheEvent.CacheBpvsBackreferencesDefinitionsCacheEvent backrefChange : backrefChanges.events) {
      // Only ADD and DELETE are accepted; an UPDATE or any other type aborts the whole recompute
      // with IllegalStateException.
      if (backrefChange.revisionType == RevisionType.ADD) {
        addedDefinitions.add(backrefChange.bpvBackref);
      } else if (backrefChange.revisionType == RevisionType.DELETE){
        deletedDefinitions.add(backrefChange.bpvBackref);
      } else {
        throw new IllegalStateException(this.getClass() + " can't handle " + backrefChange + " of type " + backrefChange.revisionType );
      }
    }

    CacheEventGroup<CacheEvent.ArtifactLinksCacheEvent> outEvents = new CacheEventGroup<>(CacheEvent.ArtifactLinksCacheEvent.class);
    // Additions are applied before deletions, and each DAO call is skipped when its list is empty.
    if (!addedDefinitions.isEmpty()) {
      List<CachedArtifactLink> addedLinks = artifactsLinksCacheDAO.addBackrefsByDefinitions(addedDefinitions);
      // Each link the DAO reports as added becomes one ADD event; deleted links below become
      // DELETE events.
      outEvents.events.addAll( addedLinks.stream().map( l -> CacheEvent.ArtifactLinksCacheEvent.build(RevisionType.ADD, l)).toList());
    }

    if (!deletedDefinitions.isEmpty()) {
      List<CachedArtifactLink> deletedLinks = artifactsLinksCacheDAO.deleteBackrefsByDefinitions(deletedDefinitions);
      outEvents.events.addAll( deletedLinks.stream().map( l -> CacheEvent.ArtifactLinksCacheEvent.build(RevisionType.DELETE, l)).toList());
    }

    return Set.of(outEvents);
  }

  private Set<CacheEventGroup<CacheEvent.ArtifactLinksCacheEvent>> recomputeWithReference(CacheEventGroup<CacheEvent.ReferenceFieldRelationshipsCacheEvent> referenceChanges) throws IOException {
    List<CachedArtifactLink> toDelete = new ArrayList<>();
    List<CachedArtifactLink> toUpdate = new ArrayList<>();
    List<CachedArtifactLink> toAdd = new ArrayList<>();
    // Unlike backreference changes, revision types other than ADD, UPDATE and DELETE are skipped
    // silently here.
    for (CacheEvent.ReferenceFieldRelationshipsCacheEvent e : referenceChanges.events) {
      // Links built from references have type REF with null for the last two values.
      CachedArtifactLink cal = CachedArtifactLink.build(e.artifactIdSource, e.fieldIdSource, e.artifactIdTarget, e.index, CachedArtifactLink.LinkType.REF, null, null);
      if (e.revisionType == RevisionType.ADD) {
        toAdd.add(cal);
      } else if (e.revisionType == RevisionType.UPDATE) {
        toUpdate.add(cal);
      } else if (e.revisionType == RevisionType.DELETE) {
        toDelete.add(cal);
      }
    }

    CacheEventGroup<CacheEvent.ArtifactLinksCacheEvent> outEvents = new CacheEventGroup<>(CacheEvent.ArtifactLinksCacheEvent.class);
    // Order is deletes, then updates, then adds.
    if (!toDelete.isEmpty()) {
      List<CachedArtifactLink> deletedLinks = artifactsLinksCacheDAO.deleteRefsAndBackrefsByRefs(toDelete);
      outEvents.events.addAll( deletedLinks.stream().map( l -> CacheEvent.ArtifactLinksCacheEvent.build(RevisionType.DELETE, l)).toList());
    }

    if (!toUpdate.isEmpty()) {
      // An update removes then re-adds links for the same refs, emitting DELETE events for removed
      // links before ADD events for new ones; one UPDATE of a reference from field f of artifact A
      // to B at index 0 thus yields a DELETE per old link and an ADD per new link.
      List<CachedArtifactLink> removedLinks = artifactsLinksCacheDAO.deleteRefsAndBackrefsByRefs(toUpdate);
      List<CachedArtifactLink> addedLinks = artifactsLinksCacheDAO.addRefsAndBackrefsByRefs(toUpdate);
      outEvents.events.addAll( removedLinks.stream().map( l -> CacheEvent.ArtifactLinksCacheEvent.build(RevisionType.DELETE, l)).toList());
      outEvents.events.addAll( addedLinks.stream().map( l -> CacheEvent.ArtifactLinksCacheEvent.build(RevisionType.ADD, l)).toList());
    }

    if (!toAdd.isEmpty()) {
      List<CachedArtifactLink> addedLinks = artifactsLinksCacheDAO.addRefsAndBackrefsByRefs(toAdd);
      outEvents.events.addAll( addedLinks.stream().map( l -> CacheEvent.ArtifactLinksCacheEvent.build(RevisionType.ADD, l)).toList());
    }

    return Set.of(outEvents);
  }

  private Collection<? extends CacheEventGroup<?>> recomputeWithArtifact(CacheEventGroup<CacheEvent.ArtifactCacheEvent> artifactChanges) throws IOException {
    List<String> deletedArtifacts = new ArrayList<>();
    // Only deletions matter here; ADD and UPDATE artifact events produce no link changes.
    for (CacheEvent.ArtifactCacheEvent e : artifactChanges.events) {
      if (e.revisionType == RevisionType.DELETE) {
        deletedArtifacts.add(e.artifactId);
      }
    }

    CacheEventGroup<CacheEvent.ArtifactLinksCacheEvent> outEvents = new CacheEventGroup<>(CacheEvent.ArtifactLinksCacheEvent.class);
    {
      // Unlike the other handlers, this call has no emptiness guard and runs even when no event
      // was a deletion.
      List<CachedArtifactLink> removedLinks = artifactsLinksCacheDAO.deleteAllBackrefsForDeletedArtifacts(deletedArtifacts);
      outEvents.events.addAll( removedLinks.stream().map( l -> CacheEvent.ArtifactLinksCacheEvent.build(RevisionType.DELETE, l)).toList());
    }

    return Set.of(outEvents);
  }

  private Collection<? extends CacheEventGroup<?>> recomputeWithArtifactMigrated(CacheEventGroup<CacheEvent.ArtifactMigratedCacheEvent> artifactMigratedChanges) throws IOException {
    List<String> migratedArtifacts = new ArrayList<>();
    for (CacheEvent.ArtifactMigratedCacheEvent e : artifactMigratedChanges.events) {
      migratedArtifacts.add(e.artifactId);
    }

    // Backrefs of every migrated artifact are removed and rebuilt; collecting into sets makes the
    // comparison below ignore order and duplicates, which relies on CachedArtifactLink equality.
    Set<CachedArtifactLink> oldLinks = new HashSet<>(artifactsLinksCacheDAO.removeArtifactsBackrefs(migratedArtifacts));
    Set<CachedArtifactLink> newLinks = new HashSet<>(artifactsLinksCacheDAO.addArtifactsBackrefs(migratedArtifacts));
    // Only the net difference is emitted: with old links {L1, L2} and new links {L2, L3}, created
    // is {L3} and deleted is {L1}, and the unchanged L2 produces no event.
    Collection<CachedArtifactLink> created = CollectionUtils.subtract(newLinks, oldLinks);
    Collection<CachedArtifactLink> deleted = CollectionUtils.subtract(oldLinks, newLinks);

    CacheEventGroup<CacheEvent.ArtifactLinksCacheEvent> outEvents = new CacheEventGroup<>(CacheEvent.ArtifactLinksCacheEvent.class);
    // ADD events are added before DELETE events into the single output group.
    Stream.concat(
        created.stream().map( link ->  Pair.of(link, RevisionType.ADD)),
        deleted.stream().map( link -> Pair.of(link, RevisionType.DELETE))
      ).map( p -> CacheEvent.ArtifactLinksCacheEvent.build(p.getValue(), p.getKey()))
      .forEach(outEvents.events::add);

    return Set.of(outEvents);
  }

}
