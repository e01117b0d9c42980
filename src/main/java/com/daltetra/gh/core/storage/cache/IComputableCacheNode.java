package com.daltetra.gh.core.storage.cache;

import com.daltetra.gh.core.models.cache.CacheEvent;
import com.daltetra.gh.core.models.cache.CacheEventGroup;

import java.io.IOException;
import java.util.Set;

public interface IComputableCacheNode {
  /**
   * A unique identifier representing this node in particular
   */
  String getNodeId();

  /**
   * INVARIANT: this set must not change over the lifetime of the node
   */
  Set<Class<? extends CacheEvent>> getHandledEvents();

  /**
   * The one event class that this node produces, or null if it produces none; used to build
   * dependency edges to the nodes handling it.
   */
  Class<? extends CacheEvent> getProducedEvent();

  /**
   * Recompute the given changes on the cache owned by this node.
   * @return the event groups produced by this recomputation, to be dispatched to the consuming nodes
   */
  Set<CacheEventGroup<?>> recompute(Set<CacheEventGroup<?>> eventsGroups) throws IOException;

  void recomputeAll_OnlyCLI() throws IOException;
}
