package at.mimetor.security.servicesecurity.identityprovider.ldap.credentials;

import java.util.stream.Stream;

/**
 * Just that guy, who provides {@link ConsumerCredentials}.
 * 
 */
@FunctionalInterface
public interface ConsumerCredentialsProvider {
    
    /**
     * Implementations may tie resources to the stream, so callers should close it when done.
     */
    Stream<ConsumerCredentials> consumerCredentials();
    
}
