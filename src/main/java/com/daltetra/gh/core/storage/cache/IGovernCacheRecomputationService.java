/*
 * Declares cache recomputation: a full rebuild, propagation of one event or of event groups, and a
 * closeable context whose flush propagates buffered events and whose close detaches it.
 */
package com.daltetra.gh.core.storage.cache;

import com.daltetra.gh.core.models.cache.CacheEvent;
import com.daltetra.gh.core.models.cache.CacheEventGroup;

import java.io.IOException;
import java.util.Set;

public interface IGovernCacheRecomputationService {
  void recomputeAll_OnlyCLI() throws IOException;

  void propagate(CacheEvent initialEvent) throws IOException;

  void propagate(Set<CacheEventGroup<?>> initialEvents) throws IOException;

  CachePropagationContext attachNewPropagationContextOrKeepExistingOne();

  interface CachePropagationContext extends AutoCloseable {
    void flush() throws IOException;
    void close();
  }
}
