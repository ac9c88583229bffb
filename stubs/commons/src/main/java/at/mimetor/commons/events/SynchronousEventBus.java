/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.events;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls the listeners on the publishing thread, in subscription order, before publishEvent
 * returns. A listener gets every event that is an instance of its subscribed type. A listener
 * that throws is logged and skipped, so the others and the publisher still run.
 */
public final class SynchronousEventBus implements EventBus {

    private static final Logger LOG = LoggerFactory.getLogger(SynchronousEventBus.class);

    private final List<TypedSubscription<?>> subscriptions = new CopyOnWriteArrayList<>();

    @Override
    public <T> Subscription subscribe(Class<T> eventType, EventListener<? super T> listener) {
        final TypedSubscription<T> subscription = new TypedSubscription<>(
                Objects.requireNonNull(eventType, "eventType"), Objects.requireNonNull(listener, "listener"));
        subscriptions.add(subscription);
        return subscription;
    }

    @Override
    public void publishEvent(Object event) {
        Objects.requireNonNull(event, "event");
        for (TypedSubscription<?> subscription : subscriptions) {
            try {
                subscription.deliver(event);
            } catch (RuntimeException ex) {
                LOG.error("Event listener failed on " + event, ex);
            }
        }
    }

    private final class TypedSubscription<T> implements Subscription {

        private final Class<T> eventType;
        private final EventListener<? super T> listener;

        TypedSubscription(Class<T> eventType, EventListener<? super T> listener) {
            this.eventType = eventType;
            this.listener = listener;
        }

        void deliver(Object event) {
            if (eventType.isInstance(event)) {
                listener.onEvent(eventType.cast(event));
            }
        }

        @Override
        public void unsubscribe() {
            subscriptions.remove(this);
        }
    }
}
