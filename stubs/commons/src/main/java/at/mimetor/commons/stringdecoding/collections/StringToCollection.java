/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.stringdecoding.collections;

import at.mimetor.commons.stringdecoding.StringTo;

import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collector;

/**
 * Splits a string into parts and collects them, e.g. with Collectors.toSet(). Immutable: each
 * with... call returns a new instance.
 * <p>
 * Defaults: split at ",", trim each part. Parts that are empty (after trimming, if on) are
 * dropped, so "" gives an empty collection.
 */
public final class StringToCollection<C> implements StringTo<C> {

    private static final Pattern DEFAULT_SPLIT_PATTERN = Pattern.compile(",");

    private final Collector<? super String, ?, C> collector;
    private final Pattern splitPattern;
    private final boolean trimming;

    private StringToCollection(Collector<? super String, ?, C> collector, Pattern splitPattern, boolean trimming) {
        this.collector = collector;
        this.splitPattern = splitPattern;
        this.trimming = trimming;
    }

    public static <C> StringToCollection<C> collectedBy(Collector<? super String, ?, C> collector) {
        return new StringToCollection<>(Objects.requireNonNull(collector, "collector"), DEFAULT_SPLIT_PATTERN, true);
    }

    public StringToCollection<C> withSplitPattern(Pattern splitPattern) {
        return new StringToCollection<>(collector, Objects.requireNonNull(splitPattern, "splitPattern"), trimming);
    }

    public StringToCollection<C> withTrimming() {
        return new StringToCollection<>(collector, splitPattern, true);
    }

    public StringToCollection<C> withoutTrimming() {
        return new StringToCollection<>(collector, splitPattern, false);
    }

    @Override
    public C decode(String encoded) {
        return splitPattern.splitAsStream(encoded)
                .map(part -> trimming ? part.trim() : part)
                .filter(part -> !part.isEmpty())
                .collect(collector);
    }
}
