/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.events;

/**
 * Delivers published events to the listeners subscribed for the event's type or a supertype of
 * it.
 */
public interface EventBus {

    <T> Subscription subscribe(Class<T> eventType, EventListener<? super T> listener);

    void publishEvent(Object event);

    /**
     * Handle of one subscribe call.
     */
    interface Subscription {

        /**
         * The listener gets no further events from this subscription. Calling it again does
         * nothing.
         */
        void unsubscribe();
    }
}
