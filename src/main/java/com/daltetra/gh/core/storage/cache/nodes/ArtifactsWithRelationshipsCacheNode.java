/*
 * Keeps the artifacts-with-relationships cache in step with artifact and relationship changes.
 * recompute sorts the ids carried by each incoming event group into a deleted set and a
 * created-or-modified set. It then has the DAO delete the first set and refresh the second, all
 * inside a mandatory transaction. It emits no downstream events, so getProducedEvent yields null
 * and recompute returns an empty set, while recomputeAll_OnlyCLI hands a full rebuild to the DAO.
 */
package com.daltetra.gh.core.storage.cache.nodes;

import com.daltetra.gh.core.models.cache.CacheEvent;
import com.daltetra.gh.core.models.cache.CacheEventGroup;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.cache.IComputableCacheNode;
import com.daltetra.gh.core.storage.sql.cache.ArtifactsWithRelationshipsCacheDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactsWithRelationshipsCacheNode implements IComputableCacheNode {

    @Autowired
    private ArtifactsWithRelationshipsCacheDAO artifactsWithRelationshipsCacheDAO;

    @Override
    public String getNodeId() {
        // The fully qualified class name serves as the id, so it is unique per node class.
        return getClass().getName();
    }

    @Override
    public Set<Class<? extends CacheEvent>> getHandledEvents() {
        // @formatter:off
        return Set.of(
                CacheEvent.ArtifactCacheEvent.class,
                CacheEvent.ArtifactLinksCacheEvent.class,
                CacheEvent.ReferenceAttachmentRelationshipsCacheEvent.class,
                CacheEvent.TimeseriesRelationshipsCacheEvent.class,
                CacheEvent.UploadedFileRelationshipsCacheEvent.class
        );
        // @formatter:on
    }

    @Override
    public Class<? extends CacheEvent> getProducedEvent() {
        // No produced event type, which matches the empty set that recompute returns.
        return null;
    }

    @Override
    @GHMandatoryTransaction
    public Set<CacheEventGroup<?>> recompute(Set<CacheEventGroup<?>> eventsGroups) throws IOException {
        // Sets collapse repeats, so an artifact hit by several events in one batch is deleted or
        // refreshed only once.
        Set<String> createdOrModifiedArtifactIds = new HashSet<>();
        Set<String> deletedArtifactIds = new HashSet<>();
        for (CacheEventGroup<?> eventsGroup : eventsGroups) {
            // Dispatch is on exact class identity of the group, and each branch covers one of the
            // classes listed in getHandledEvents.
            if (eventsGroup.handledClass == CacheEvent.ArtifactLinksCacheEvent.class) {
                eventsGroup.getCast(CacheEvent.ArtifactLinksCacheEvent.class).events.forEach(e -> {
                    // For a link only the source artifact is collected for refresh; the link's
                    // target id is not.
                    createdOrModifiedArtifactIds.add(e.artifactLink.artifactIdSource);
                });
            } else if (eventsGroup.handledClass == CacheEvent.ReferenceAttachmentRelationshipsCacheEvent.class) {
                eventsGroup.getCast(CacheEvent.ReferenceAttachmentRelationshipsCacheEvent.class).events.forEach(e -> {
                    createdOrModifiedArtifactIds.add(e.artifactIdSource);
                });
            } else if (eventsGroup.handledClass == CacheEvent.TimeseriesRelationshipsCacheEvent.class) {
                eventsGroup.getCast(CacheEvent.TimeseriesRelationshipsCacheEvent.class).events.forEach(e -> {
                    createdOrModifiedArtifactIds.add(e.artifactIdSource);
                });
            } else if (eventsGroup.handledClass == CacheEvent.UploadedFileRelationshipsCacheEvent.class) {
                eventsGroup.getCast(CacheEvent.UploadedFileRelationshipsCacheEvent.class).events.forEach(e -> {
                    createdOrModifiedArtifactIds.add(e.artifactIdSource);
                });
            } else if (eventsGroup.handledClass == CacheEvent.ArtifactCacheEvent.class) {
                eventsGroup.getCast(CacheEvent.ArtifactCacheEvent.class).events.forEach(e -> {
                        // DELETE revisions go to the delete set; every other revision type is
                        // treated as a create or modification.
                        if (e.revisionType == RevisionType.DELETE) {
                            deletedArtifactIds.add(e.artifactId);
                        } else {
                            createdOrModifiedArtifactIds.add(e.artifactId);
                        }
                });
            } else {
                // A group type with no branch above aborts the whole batch, so adding a type to
                // getHandledEvents needs a matching branch here.
                throw new IllegalStateException(getClass() + " can't handle " + eventsGroup.handledClass);
            }
        }

        // Deletes run before upserts, so an id both deleted and touched by a relationship event in
        // one batch is put back by refreshUpsertArtifacts only if the view still has it.
        artifactsWithRelationshipsCacheDAO.deleteArtifacts(new ArrayList<>(deletedArtifactIds));
        // Ids are copied into lists for the DAO, and either list may be empty when the batch had
        // no events of that kind.
        artifactsWithRelationshipsCacheDAO.refreshUpsertArtifacts(new ArrayList<>(createdOrModifiedArtifactIds));
        return Set.of();
    }

    @Override
    @GHMandatoryTransaction
    public void recomputeAll_OnlyCLI() throws IOException {
        // The full rebuild is left entirely to the DAO and takes no events as input.
        artifactsWithRelationshipsCacheDAO.recomputeAll_OnlyCLI();
    }

}
