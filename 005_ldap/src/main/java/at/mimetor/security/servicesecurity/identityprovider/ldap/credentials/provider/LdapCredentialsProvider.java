/*
 * Reads consumer credentials from an LDAP directory. Each call opens a new connection and searches
 * the context named "ou=" plus the realm for entries whose mode attribute equals the configured
 * system mode. Each entry found is mapped through CredentialsMapper. The returned stream holds the
 * open connection, so the caller must close it, for example with try-with-resources, to release
 * the enumeration and the connection. The constructor rejects null arguments and builds the mapper
 * once for all calls.
 */
package at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.provider;

import at.mimetor.commons.lang.Result;
import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.ConsumerCredentials;
import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.ConsumerCredentialsProvider;
import at.mimetor.security.servicesecurity.identityprovider.ldap.crypto.AccessCredentials;

import java.time.ZoneId;
import java.util.Iterator;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LdapCredentialsProvider implements ConsumerCredentialsProvider {

    private static final Logger LOG = LoggerFactory.getLogger(LdapCredentialsProvider.class);

    private final String realm;

    private final String systemmodus;

    private final ConnectionFactory connectionFactory;

    private final CredentialsMapper credentialsMapper;

    public LdapCredentialsProvider(
            String realm,
            String systemmodus,
            ConnectionFactory connectionFactory,
            AccessCredentials accessCredentials,
            ZoneId timeZoneId) {
        this.realm = Objects.requireNonNull(realm, "realm");
        this.systemmodus = Objects.requireNonNull(systemmodus, "systemmodus");
        this.connectionFactory = Objects.requireNonNull(connectionFactory, "connectionFactory");
        credentialsMapper = CredentialsMapper.of(
                Objects.requireNonNull(accessCredentials, "accessCredentials"),
                Objects.requireNonNull(timeZoneId, "timeZoneId"));
    }

    @Override
    public Stream<ConsumerCredentials> consumerCredentials() {
        final DirContext context = connectionFactory.createConnection();
        // The argument true makes attribute names match regardless of case.
        final Attributes searchAttributes = new BasicAttributes(true);
        final Attribute modeAttr = new BasicAttribute(CredentialsMapper.ATTR_MODE, systemmodus);
        searchAttributes.put(modeAttr);
        try {
            LOG.info("Reading credentials from LDAP-server for realm {}", realm);
            // Entries are mapped lazily as the stream is consumed. Entries that fail to map are
            // logged and dropped rather than failing the whole stream.
            // Closing the stream closes the enumeration, then the connection.
            return toStream(context.search("ou=" + realm, searchAttributes))
                    .onClose(() -> close(context))
                    .map(SearchResult::getAttributes)
                    .map(credentialsMapper::map)
                    .map(this::logIfFailure)
                    .flatMap(Result::toStream);
        } catch (final NamingException ex) {
            // When the search throws, the stream is never returned, so the connection is closed
            // here instead of by onClose.
            close(context);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Turns a checked close failure into an unchecked one so it can run inside a stream close
     * handler.
     */
    private static void close(DirContext context) {
        try {
            context.close();
        } catch (NamingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Returns the result unchanged after logging any failure with its stack trace, so it can sit
     * in a map step of the stream.
     */
    private <T> Result<T> logIfFailure(Result<T> result) {
        result.onFailure(failure -> LOG.error(failure.getLocalizedMessage(), failure));
        return result;
    }

    /**
     * Wraps the enumeration as a sequential, ordered stream of unknown size, so elements are
     * pulled from the enumeration only as the stream is consumed. Read failures become
     * IllegalStateException.
     */
    private static <T> Stream<T> toStream(NamingEnumeration<T> namingEnumeration) {
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(new Iterator<T>() {

            @Override
            public T next() {
                // next and hasMore, unlike nextElement and hasMoreElements, report a failed read
                // (a lost connection, a size limit) instead of ending the results early.
                try {
                    return namingEnumeration.next();
                } catch (NamingException ex) {
                    throw new IllegalStateException(ex);
                }
            }

            @Override
            public boolean hasNext() {
                try {
                    return namingEnumeration.hasMore();
                } catch (NamingException ex) {
                    throw new IllegalStateException(ex);
                }
            }

        }, Spliterator.ORDERED), false)
                .onClose(() -> {
                    try {
                        // Stream close handlers all run even if one throws, so a failure here
                        // still lets the connection close afterwards. The first exception is
                        // rethrown and later ones are added to it as suppressed.
                        namingEnumeration.close();
                    } catch (NamingException ex) {
                        throw new IllegalStateException(ex);
                    }
                });
    }
}
