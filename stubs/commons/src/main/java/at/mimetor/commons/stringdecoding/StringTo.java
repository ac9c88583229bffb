/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.stringdecoding;

import java.util.function.Function;

/**
 * Decodes a value from its text form. Being a Function, it fits Optional.map and andThen; apply
 * is decode.
 */
@FunctionalInterface
public interface StringTo<T> extends Function<String, T> {

    T decode(String encoded);

    @Override
    default T apply(String encoded) {
        return decode(encoded);
    }
}
