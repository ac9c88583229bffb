/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.stringconversion;

/**
 * Converts values from and to their text form. For a converter built with a join separator (see
 * CollectionConverterBuilder), convertToString is the way back.
 */
public interface StringConverter<T> {

    T convertFromString(String string);

    String convertToString(T value);
}
