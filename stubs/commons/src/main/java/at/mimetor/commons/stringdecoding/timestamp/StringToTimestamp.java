/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.stringdecoding.timestamp;

import at.mimetor.commons.stringdecoding.StringTo;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Objects;

/**
 * Decodes text into an Instant. Unparsable text throws java.time.format.DateTimeParseException.
 */
@FunctionalInterface
public interface StringToTimestamp extends StringTo<Instant> {

    /**
     * An XML Schema dateTime such as "2024-05-01T12:30:00.123Z" or "2024-05-01T14:30:00+02:00".
     * A value without offset is taken as UTC.
     */
    static StringToTimestamp ofXmlDateTimeUtc() {
        return encoded -> {
            final TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parse(encoded.trim());
            if (parsed.query(TemporalQueries.zone()) != null) {
                return Instant.from(parsed);
            }
            return LocalDateTime.from(parsed).toInstant(ZoneOffset.UTC);
        };
    }

    /**
     * Parses with the formatter. Its pattern must fix a point in time, so a pattern without
     * offset needs a zone set through withZone.
     */
    static StringToTimestamp adapt(DateTimeFormatter formatter) {
        Objects.requireNonNull(formatter, "formatter");
        return encoded -> formatter.parse(encoded, Instant::from);
    }
}
