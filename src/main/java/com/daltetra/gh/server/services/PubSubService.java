/*
 * Delivers events within this process to the subscribers of the event's name. subscribe appends to
 * a copy-on-write list per name, so delivery can iterate while others subscribe.
 * publishAfterTransaction either holds delivery until the current Spring transaction completes or
 * delivers at once. Delivery runs on the thread that triggers it, in subscription order; a
 * subscriber's runtime exception is logged and the remaining subscribers still hear the event.
 */
package com.daltetra.gh.server.services;

import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Hands backend events to the subscribers of their name, within this process.
 */
@Service
public class PubSubService {
    private static final DKULogger logger = DKULogger.getLogger("dku.pubsub");

    private final Map<String, List<Consumer<BackendEvent>>> subscribers = new ConcurrentHashMap<>();

    public void subscribe(String eventName, Consumer<BackendEvent> subscriber) {
        // Subscribing the same consumer twice makes it hear each event twice.
        subscribers.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(subscriber);
    }

    /**
     * Inside a Spring transaction, the subscribers hear the event once it has ended; outside one,
     * at once.
     */
    public void publishAfterTransaction(BackendEvent event) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            // afterCompletion runs whatever the outcome, commit or rollback, and the status is not
            // looked at, so subscribers hear the event in both cases.
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCompletion(int status) {
                    publish(event);
                }
            });
        } else {
            publish(event);
        }
    }

    private void publish(BackendEvent event) {
        // A name with no subscribers delivers to nobody, and nothing is logged.
        for (Consumer<BackendEvent> subscriber : subscribers.getOrDefault(event.getName(), List.of())) {
            try {
                subscriber.accept(event);
            } catch (RuntimeException e) {
                logger.warn("Subscriber of " + event.getName() + " failed", e);
            }
        }
    }
}
