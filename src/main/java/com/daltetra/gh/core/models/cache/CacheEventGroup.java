/*
 * Holds the set of cache events of one declared class, keeping the Class token at runtime so that
 * code holding an untyped group can get a typed view back through getCast; the HashSet drops
 * events that are equal by value.
 */
package com.daltetra.gh.core.models.cache;

import java.util.HashSet;
import java.util.Set;

public class CacheEventGroup<T extends CacheEvent> {

  public final Class<T> handledClass;
  /**
   * Uniqueness relies on the events' value-based equals and hashCode, so fields must not change
   * after an event is added.
   */
  public final Set<T> events = new HashSet<>();

  public CacheEventGroup(Class<T> handledClass) {
    this.handledClass = handledClass;
  }

  @SuppressWarnings("unchecked")
  public <E extends CacheEvent> CacheEventGroup<E> getCast(Class<E> expectedClass) {
    // Compared by identity, so only the exact class passes; asking for CacheEvent.class on a group
    // of ArtifactCacheEvent throws. On success the same object is returned, not a copy.
    if (handledClass == expectedClass) {
      return (CacheEventGroup<E>) this;
    }
    // The message embeds toString, which prints every event in the group.
    throw new IllegalStateException(toString() + " is not of type " + expectedClass);
  }

  @Override
  public String toString() {
    return "CacheEventGroup{" +
        "handledClass=" + handledClass +
        ", events=" + events +
        '}';
  }
}
