/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.events;

@FunctionalInterface
public interface EventListener<T> {

    void onEvent(T event);
}
