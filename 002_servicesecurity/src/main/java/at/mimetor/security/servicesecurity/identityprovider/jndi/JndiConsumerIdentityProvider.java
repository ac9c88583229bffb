/*
 * Builds a consumer identity from a naming context, looking up entries named by a prefix followed
 * by the consumer name. identityOf first looks up the passwords entry, and only when it is present
 * does it look up roles and the application id and combine all three into a BasicConsumerIdentity.
 * Each found value is turned into a string with toString. Password and role strings are split into
 * sets by the injected function and wrapped as unmodifiable. A missing name and any other naming
 * failure both give an empty result, but only the other failures are logged as a warning.
 */
package at.mimetor.security.servicesecurity.identityprovider.jndi;

import at.mimetor.security.servicesecurity.identityprovider.BasicConsumerIdentity;
import at.mimetor.security.servicesecurity.identityprovider.ConsumerIdentity;
import at.mimetor.security.servicesecurity.identityprovider.ConsumerIdentityProvider;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class JndiConsumerIdentityProvider implements ConsumerIdentityProvider
{
   private static final Logger LOG = LoggerFactory.getLogger( JndiConsumerIdentityProvider.class );

   private final Context context;
   private final String passwordsPrefix;
   private final String rolesPrefix;
   private final String applicationIdsPrefix;
   private final Function<String, Set<String>> stringToSet;

   JndiConsumerIdentityProvider( final Context context, final String passwordsPrefix, final String rolesPrefix,
                                 final String applicationIdsPrefix, final Function<String, Set<String>> stringToSet )
   {
      this.context = context;
      this.passwordsPrefix = passwordsPrefix;
      this.rolesPrefix = rolesPrefix;
      this.applicationIdsPrefix = applicationIdsPrefix;
      this.stringToSet = stringToSet;
   }

   private Optional<Set<String>> lookupAsSet( final String prefix, final String name )
   {
      return lookup( prefix, name ).map( stringToSet ).map( Collections::unmodifiableSet );
   }

   @Override public Optional<ConsumerIdentity> identityOf( final String name )
   {
      // With no passwords entry there is no identity, even if roles or an application id are bound
      // for that name.
      return lookupAsSet( passwordsPrefix, name ).map(
            pws -> new BasicConsumerIdentity( name, pws, rolesOf( name ), applicationIdOf( name ) ) );
   }

   private Set<String> rolesOf( final String name )
   {
      // Missing roles do not reject the consumer; the identity simply gets an empty role set.
      return lookupAsSet( rolesPrefix, name ).orElse( Collections.emptySet() );
   }

   private String applicationIdOf( final String name )
   {
      // Falls back to the consumer name, so consumer "c1" with no applicationIds entry gets
      // application id "c1".
      return lookup( applicationIdsPrefix, name ).orElse( name );
   }

   private Optional<String> lookup( final String prefix, final String name )
   {
      // The prefix and name are joined without a separator, so the prefix must already end in one:
      // "my/realm/passwords/" + "c1" gives "my/realm/passwords/c1".
      final String lookupName = prefix.concat( name );
      try {
         // A name bound to null also yields an empty result.
         return Optional.ofNullable( context.lookup( lookupName ) ).map( Object::toString );
      } catch( final NameNotFoundException ex ) {
         return Optional.empty();
      } catch( final NamingException ex ) {
         LOG.warn( "Could not lookup " + lookupName, ex );
         return Optional.empty();
      }
   }

}
