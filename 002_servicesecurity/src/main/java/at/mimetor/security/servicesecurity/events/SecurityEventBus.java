/*
 * Gives the security events one shared bus as an enum singleton that forwards subscribe and
 * publishEvent to a SynchronousEventBus. Each event class publishes here through its fire()
 * method.
 */
package at.mimetor.security.servicesecurity.events;

import at.mimetor.commons.events.EventBus;
import at.mimetor.commons.events.EventListener;
import at.mimetor.commons.events.SynchronousEventBus;
import at.mimetor.security.servicesecurity.logging.SecurityEventsLoggingHandler;

public enum SecurityEventBus implements EventBus {

    INSTANCE;

    private final EventBus delegate = new SynchronousEventBus();

    /**
     * Runs once, when INSTANCE is created, so the logging handler is subscribed before the first
     * event can be published.
     */
    SecurityEventBus() {
        SecurityEventsLoggingHandler.SINGLETON.subscribeTo(delegate);
    }

    @Override
    public <T> Subscription subscribe(Class<T> eventType, EventListener<? super T> listener)
    {
        return delegate.subscribe(eventType, listener);
    }

    @Override
    public void publishEvent(Object event) {
        delegate.publishEvent(event);
    }
}
