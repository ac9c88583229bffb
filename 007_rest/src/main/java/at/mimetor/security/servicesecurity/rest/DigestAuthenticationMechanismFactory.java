/*
 * Supplies Undertow with DIGEST authentication mechanisms: one shared instance builds each
 * mechanism from the realm and context_path properties plus the name it is registered under.
 */
package at.mimetor.security.servicesecurity.rest;

import io.undertow.security.api.AuthenticationMechanism;
import io.undertow.security.api.AuthenticationMechanismFactory;
import io.undertow.server.handlers.form.FormParserFactory;

import java.util.Map;

public class DigestAuthenticationMechanismFactory implements AuthenticationMechanismFactory
{
    public static final AuthenticationMechanismFactory FACTORY = new DigestAuthenticationMechanismFactory();

    private DigestAuthenticationMechanismFactory()
    {
    }

    @Override
    public AuthenticationMechanism create(String mechanismName, FormParserFactory formParserFactory, Map<String, String> properties)
    {
        // Missing properties are passed on as null, and Undertow's mechanism name goes through
        // unchanged.
        return new DigestAuthenticationMechanism(
                properties.get("realm"),
                properties.get("context_path"),
                mechanismName
        );
    }
}
