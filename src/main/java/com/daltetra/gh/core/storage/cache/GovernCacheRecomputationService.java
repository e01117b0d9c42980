/*
 * Coordinates cache recomputation across the injected cache nodes. At construction it indexes them
 * by id, by the event class each produces and by the event classes each handles, then orders them
 * so producers come before their consumers. A propagation seeds per-node pending event groups from
 * the initial events, then walks the ordered nodes once, recomputing each node that has pending
 * groups and dispatching its output to later consumers. A thread-local parent context can instead
 * buffer events so they are propagated together when it is flushed; closing it detaches it from
 * the thread.
 */
package com.daltetra.gh.core.storage.cache;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.cache.CacheEvent;
import com.daltetra.gh.core.models.cache.CacheEventGroup;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.TopologicalSort;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GovernCacheRecomputationService implements IGovernCacheRecomputationService{
  /**
   * Node id to node, used to turn the id lists below back into nodes when building dependency
   * edges.
   */
  private final Map<String, IComputableCacheNode> nodesById = new HashMap<>();
  /**
   * Event class to ids of nodes whose getProducedEvent returns it; only read while sorting.
   */
  private final Map<Class<? extends CacheEvent>, List<String>> producingNodesByEvent = new HashMap<>();
  /**
   * Event class to ids of nodes listing it in getHandledEvents; looked up by exact class when
   * dispatching, so a group keyed by a subclass does not reach a node registered only for its
   * superclass.
   */
  private final Map<Class<? extends CacheEvent>, List<String>> consumingNodesByEvent = new HashMap<>();
  /**
   * Per-thread buffer; while set, both propagate overloads add to it instead of propagating
   * immediately.
   */
  private final ThreadLocal<ParentCachePropagationContext> currentPropagationContext = new ThreadLocal<>();

  /**
   * Producers before consumers; both recomputeAll_OnlyCLI and propagateNow iterate in this order.
   */
  @VisibleForTesting
  protected final List<IComputableCacheNode> topologicallySortedNodes;

  public GovernCacheRecomputationService(@Autowired List<IComputableCacheNode> allNodes) {
    // With the cache disabled, the indexes and the node list stay empty, so a full rebuild and
    // every propagation visit no node.
    if (!DKUApp.getParams().getBoolParam("dku.govern.useCache", true)) {
      logger.info("Govern cache usage is disabled");
      topologicallySortedNodes = new ArrayList<>();
      return;
    }

    logger.info("Govern cache usage is enabled");
    for (IComputableCacheNode node : allNodes) {
      nodesById.put(node.getNodeId(), node);
      producingNodesByEvent
        .computeIfAbsent(node.getProducedEvent(), k -> new ArrayList<>())
        .add(node.getNodeId());
      for (Class<? extends CacheEvent> handledEvent : node.getHandledEvents()) {
        consumingNodesByEvent
          .computeIfAbsent(handledEvent, k -> new ArrayList<>())
          .add(node.getNodeId());
      }
    }
    // Must run after the loop, since sorting reads producingNodesByEvent and nodesById.
    this.topologicallySortedNodes = getTopologicallySortedNodes(allNodes);
  }

  @Override
  @GHWriteTransaction
  public void recomputeAll_OnlyCLI() throws IOException {
    // Dependency order means every producer is rebuilt before the nodes that handle its event.
    for (IComputableCacheNode nodeToUpdate : topologicallySortedNodes) {
      Stopwatch stopwatch = Stopwatch.createStarted();
      logger.debug(() -> "Recomputing all for node '"+nodeToUpdate.getNodeId()+"'");

      nodeToUpdate.recomputeAll_OnlyCLI();

      logger.debug(() -> "Done recomputing all for node '"+nodeToUpdate.getNodeId()+"' in "+stopwatch.elapsed(TimeUnit.MILLISECONDS)+"ms");
    }
  }

  @Override
  @GHMandatoryTransaction
  public void propagate(CacheEvent initialEvent) throws IOException {
    // Inside a context the event is only buffered; it is propagated when the parent context is
    // flushed.
    if (hasPropagationContext()) {
      currentPropagationContext.get().addEvent(initialEvent);
    } else {
      // Wrapped as a one-event group keyed by the event's runtime class.
      propagateNow(Set.of(createGroup(initialEvent)));
    }
  }

  @Override
  @GHMandatoryTransaction
  public void propagate(Set<CacheEventGroup<?>> initialEvents) throws IOException {
    // Null or empty input is ignored, whether or not a context is attached.
    if (initialEvents != null && !initialEvents.isEmpty()) {
      if (hasPropagationContext()) {
        currentPropagationContext.get().addEventGroups(initialEvents);
      } else {
        propagateNow(initialEvents);
      }
    }
  }

  private void propagateNow(Set<CacheEventGroup<?>> initialEvents) throws IOException {
    Stopwatch stopwatch = Stopwatch.createStarted();
    logger.debug(() -> "Received new cache events: "+initialEvents);
    // Node id to pending groups keyed by event class, so all events of one class for a node end up
    // in one group.
    Map<String, Map<Class<? extends CacheEvent>, CacheEventGroup<?>>> pendingEventsByNode = new HashMap<>();

    dispatchEventsToNodes(pendingEventsByNode, initialEvents);

    // Single pass: because consumers sort after producers, events a node emits are dispatched
    // before their consumers are reached. For example, if P produces E and C handles E, P is
    // recomputed first, its E group lands in C's pending map, then C is recomputed with it.
    for (IComputableCacheNode nodeToUpdate : topologicallySortedNodes) {
      String nodeId = nodeToUpdate.getNodeId();
      Map<Class<? extends CacheEvent>, CacheEventGroup<?>> nodeEventsMap = pendingEventsByNode.get(nodeId);
      if (nodeEventsMap == null || nodeEventsMap.isEmpty()) {
        continue;
      }

      logger.debug(() -> "Recomputing node '"+nodeId+"' with "+nodeEventsMap.size()+" event groups");
      // The node receives a copy of its merged groups, one per event class.
      Set<CacheEventGroup<?>> nextEvents = nodeToUpdate.recompute(new HashSet<>(nodeEventsMap.values()));
      logger.debug(() -> "Node '"+nodeId+"' produced "+nextEvents.size()+" event groups");

      dispatchEventsToNodes(pendingEventsByNode, nextEvents);
    }
    logger.debug(() -> "Finished cache propagation in "+stopwatch.elapsed(TimeUnit.MILLISECONDS)+"ms");
  }

  @Override
  public CachePropagationContext attachNewPropagationContextOrKeepExistingOne() {
    // A nested caller gets a child whose flush and close do nothing, so only the outermost
    // caller's context propagates and detaches.
    if (hasPropagationContext()) {
      // A context already exists, we do not create a new one
      return new ChildCachePropagationContext();
    } else {
      ParentCachePropagationContext context = new ParentCachePropagationContext();
      currentPropagationContext.set(context);
      return context;
    }
  }

  private List<IComputableCacheNode> getTopologicallySortedNodes(List<IComputableCacheNode> allNodes) {
    // Each handled event adds an edge from the handling node to every producer of that event, so
    // producers sort first; a handled event with no producer adds no edge.
    TopologicalSort<IComputableCacheNode> sorter = new TopologicalSort<>();
    for (IComputableCacheNode node : allNodes) {
      for (Class<? extends CacheEvent> handledEvent : node.getHandledEvents()) {
        List<String> upwardNodes = producingNodesByEvent.getOrDefault(handledEvent, Collections.emptyList());
        for (String upwardNodeId : upwardNodes) {
          sorter.addDependency(node, nodesById.get(upwardNodeId));
        }
      }
    }
    // Sorted on a copy so the injected list keeps its order.
    List<IComputableCacheNode> sortedList = new ArrayList<>(allNodes);
    sorter.sort(sortedList);
    return sortedList;
  }

  private void dispatchEventsToNodes(Map<String, Map<Class<? extends CacheEvent>, CacheEventGroup<?>>> pendingEventsByNode, Set<CacheEventGroup<?>> eventsToDispatch) {
    for (CacheEventGroup<?> eventsGroup : eventsToDispatch) {
      // Groups whose class has no consumer are dropped.
      for (String currentEventConsumingNodeId : consumingNodesByEvent.getOrDefault(eventsGroup.handledClass, Collections.emptyList())) {
        Map<Class<? extends CacheEvent>, CacheEventGroup<?>> nodeEvents = pendingEventsByNode.computeIfAbsent(currentEventConsumingNodeId, k -> new HashMap<>());
        mergeEventGroup(nodeEvents, eventsGroup);
      }
    }
  }

  private <T extends CacheEvent> CacheEventGroup<T> createGroup(T event) {
    // Unchecked cast: getClass returns Class<? extends T>, and the group is keyed by that runtime
    // class.
    CacheEventGroup<T> eventGroup = new CacheEventGroup<>((Class<T>) event.getClass());
    eventGroup.events.add(event);
    return eventGroup;
  }

  private <T extends CacheEvent> void mergeEventGroup(Map<Class<? extends CacheEvent>, CacheEventGroup<?>> map, CacheEventGroup<T> newGroup) {
    // Skipping null and empty groups means a pending map may exist but stay empty, which
    // propagateNow then passes over without recomputing.
    if (newGroup == null || newGroup.events.isEmpty()) {
      return;
    }
    // Events are copied into a group owned by the map, so the caller's group is left unchanged; a
    // second group of the same class appends to it, e.g. groups of 2 and 3 events become one group
    // holding the events of both.
    CacheEventGroup<T> outEvents = (CacheEventGroup<T>) map.computeIfAbsent(newGroup.handledClass, k -> new CacheEventGroup<>(newGroup.handledClass));
    outEvents.events.addAll(newGroup.events);
  }

  private boolean hasPropagationContext() {
    return currentPropagationContext.get() != null;
  }

  private void clearPropagationContext() {
    currentPropagationContext.remove();
  }


  /**
   * Bound to the calling thread by attachNewPropagationContextOrKeepExistingOne; buffers events
   * merged by class until flush.
   */
  private class ParentCachePropagationContext implements CachePropagationContext {
    private final Map<Class<? extends CacheEvent>, CacheEventGroup<?>> groupedEvents = new HashMap<>();

    /**
     * Propagates all buffered groups together, one per event class; does nothing when nothing was
     * buffered.
     */
    public void flush() throws IOException {
      if (!groupedEvents.isEmpty()) {
        propagateNow(new HashSet<>(groupedEvents.values()));
      }
    }

    private void addEventGroups(Set<CacheEventGroup<?>> eventGroups) {
      for (CacheEventGroup<?> eventGroup : eventGroups) {
        mergeEventGroup(groupedEvents, eventGroup);
      }
    }

    private <T extends CacheEvent> void addEvent(T event) {
      mergeEventGroup(groupedEvents, createGroup(event));
    }

    @Override
    public void close() {
      // Removing the thread-local makes later propagate calls on this thread run immediately
      // again.
      clearPropagationContext();
    }
  }

  /**
   * Returned to nested callers so their flush and close leave the outer context in place.
   */
  private static class ChildCachePropagationContext implements CachePropagationContext {
    public void flush() {
      // No-op, only parent context should flush
    }
    @Override
    public void close() {
      // No-op, no children context to remove
    }
  }

  private static final DKULogger logger = DKULogger.getLogger(GovernCacheRecomputationService.class);
}
