/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.lang;

import java.util.function.Predicate;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.StringDescription;

/**
 * Argument checks that return the checked value, so they can stand in an assignment. A failed
 * check throws IllegalArgumentException.
 */
public final class Arguments {

    private Arguments() {
    }

    /**
     * The message names the argument, what the matcher expects and the mismatch, e.g.
     * "delegate: expected not null but was null".
     */
    public static <T> T require(String name, T value, Matcher<? super T> matcher) {
        if (!matcher.matches(value)) {
            final Description description = new StringDescription()
                    .appendText(name).appendText(": expected ").appendDescriptionOf(matcher).appendText(" but ");
            matcher.describeMismatch(value, description);
            throw new IllegalArgumentException(description.toString());
        }
        return value;
    }

    public static <T> T require(T value, Predicate<? super T> predicate, String message) {
        if (!predicate.test(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * Predicates for {@link Arguments#require(Object, Predicate, String)}. All of them are false
     * for null.
     */
    public static final class Predicates {

        private Predicates() {
        }

        /**
         * Usable as a method reference: Arguments.Predicates::notEmpty.
         */
        public static boolean notEmpty(CharSequence value) {
            return value != null && value.length() > 0;
        }

        public static <T extends Comparable<? super T>> Predicate<T> greaterThan(T bound) {
            return value -> value != null && value.compareTo(bound) > 0;
        }

        public static <T extends Comparable<? super T>> Predicate<T> greaterThanOrEqual(T bound) {
            return value -> value != null && value.compareTo(bound) >= 0;
        }
    }
}
