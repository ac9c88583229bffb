/*
 * Tolerance window around a reference instant: contains accepts a timestamp from now minus past to
 * now plus future, both ends inclusive. Both durations must be zero or positive.
 */
package at.mimetor.security.servicesecurity.timestamp;

import at.mimetor.commons.lang.Arguments;

import java.time.Duration;
import java.time.Instant;

public final class Interval {

    private final Duration past;
    private final Duration future;

    private Interval(Duration past, Duration future) {
        this.past = Arguments.require(past, Arguments.Predicates.greaterThanOrEqual(Duration.ZERO), "past lt 0");
        this.future = Arguments.require(future, Arguments.Predicates.greaterThanOrEqual(Duration.ZERO), "future lt 0");
    }

    public static Interval of(Duration past, Duration future) {
        return new Interval(past, future);
    }

    public static Interval ofPast(Duration past) {
        return new Interval(past, Duration.ZERO);
    }

    public boolean contains(Instant timestamp, Instant now) {
        // Example: with past 5 min, future 0 and now 12:00, 11:55 and 12:00 are accepted and
        // 12:00:01 is rejected.
        return now.minus(past).compareTo(timestamp) <= 0
                && now.plus(future).compareTo(timestamp) >= 0;
    }

}
