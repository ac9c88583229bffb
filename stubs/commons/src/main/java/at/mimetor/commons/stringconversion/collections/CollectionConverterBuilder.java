/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.stringconversion.collections;

import at.mimetor.commons.stringconversion.StringConverter;
import at.mimetor.commons.stringdecoding.collections.StringToCollection;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Builds converters between a string such as "a, b,c" and a collection of its parts. Immutable:
 * each with... call returns a new builder.
 * <p>
 * Defaults: split at ",", trim each part, join with ",". Parts that are empty (after trimming,
 * if on) are dropped, so "" and " , " give an empty collection.
 *
 * @param <C> the collection type built; forType cannot check it against the element type, so it
 *            returns a raw builder that the caller assigns to the type it wants.
 */
public final class CollectionConverterBuilder<C extends Collection<String>> {

    private static final Pattern DEFAULT_SPLIT_PATTERN = Pattern.compile(",");
    private static final String DEFAULT_JOIN_SEPARATOR = ",";

    private final Supplier<Collection<String>> collectionFactory;
    private final Pattern splitPattern;
    private final boolean trimming;
    private final String joinSeparator;

    private CollectionConverterBuilder(Supplier<Collection<String>> collectionFactory, Pattern splitPattern,
            boolean trimming, String joinSeparator) {
        this.collectionFactory = collectionFactory;
        this.splitPattern = splitPattern;
        this.trimming = trimming;
        this.joinSeparator = joinSeparator;
    }

    /**
     * Set gives an insertion-ordered LinkedHashSet, SortedSet a TreeSet, List and Collection an
     * ArrayList; a concrete class is created through its public no-argument constructor. Other
     * types throw IllegalArgumentException.
     */
    @SuppressWarnings("rawtypes")
    public static CollectionConverterBuilder forType(Class<? extends Collection> type) {
        return new CollectionConverterBuilder<>(collectionFactoryFor(Objects.requireNonNull(type, "type")),
                DEFAULT_SPLIT_PATTERN, true, DEFAULT_JOIN_SEPARATOR);
    }

    /**
     * A regular expression; an invalid one throws PatternSyntaxException here.
     */
    public CollectionConverterBuilder<C> withSplitPattern(String splitPattern) {
        return new CollectionConverterBuilder<>(collectionFactory, Pattern.compile(splitPattern), trimming, joinSeparator);
    }

    public CollectionConverterBuilder<C> withTrimming() {
        return new CollectionConverterBuilder<>(collectionFactory, splitPattern, true, joinSeparator);
    }

    public CollectionConverterBuilder<C> withoutTrimming() {
        return new CollectionConverterBuilder<>(collectionFactory, splitPattern, false, joinSeparator);
    }

    /**
     * Put between the elements by convertToString.
     */
    public CollectionConverterBuilder<C> withJoinSeparator(String joinSeparator) {
        return new CollectionConverterBuilder<>(collectionFactory, splitPattern, trimming,
                Objects.requireNonNull(joinSeparator, "joinSeparator"));
    }

    public StringConverter<C> build() {
        final StringToCollection<Collection<String>> splitter =
                StringToCollection.collectedBy(Collectors.toCollection(collectionFactory)).withSplitPattern(splitPattern);
        return new CollectionConverter<>(trimming ? splitter : splitter.withoutTrimming(), joinSeparator);
    }

    private static Supplier<Collection<String>> collectionFactoryFor(Class<?> type) {
        if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
            return () -> newInstance(type);
        }
        if (type.isAssignableFrom(TreeSet.class) && SortedSet.class.isAssignableFrom(type)) {
            return TreeSet::new;
        }
        if (type.isAssignableFrom(LinkedHashSet.class) && Set.class.isAssignableFrom(type)) {
            return LinkedHashSet::new;
        }
        if (type.isAssignableFrom(ArrayList.class)) {
            return ArrayList::new;
        }
        throw new IllegalArgumentException("Unsupported collection type " + type.getName());
    }

    @SuppressWarnings("unchecked")
    private static Collection<String> newInstance(Class<?> type) {
        try {
            return (Collection<String>) type.getConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot create a " + type.getName(), ex);
        }
    }

    private static final class CollectionConverter<C extends Collection<String>> implements StringConverter<C> {

        private final StringToCollection<Collection<String>> splitter;
        private final String joinSeparator;

        CollectionConverter(StringToCollection<Collection<String>> splitter, String joinSeparator) {
            this.splitter = splitter;
            this.joinSeparator = joinSeparator;
        }

        /**
         * Returns a new, modifiable collection on every call.
         */
        @Override
        @SuppressWarnings("unchecked")
        public C convertFromString(String string) {
            return (C) splitter.decode(string);
        }

        @Override
        public String convertToString(C value) {
            return value.stream().collect(Collectors.joining(joinSeparator));
        }
    }
}
