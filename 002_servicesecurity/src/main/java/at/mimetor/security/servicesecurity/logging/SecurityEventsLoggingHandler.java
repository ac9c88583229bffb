/*
 * Copies the security details of a request into the SLF4J MDC as events arrive on a bus, and
 * writes authentication and authorization outcomes to a dedicated logger. The extraction events
 * fill MDC keys that all share one prefix. The authenticated and failure handlers read values that
 * earlier events stored there. AuthenticationFinishedEvent removes every prefixed key. SLF4J keeps
 * the MDC per thread, so a value is visible to a later handler only within the same MDC context.
 * Failure details must arrive before the failure event, and the finished event must come last.
 */
package at.mimetor.security.servicesecurity.logging;

import at.mimetor.commons.events.EventBus;
import at.mimetor.security.servicesecurity.events.AuthenticatedEvent;
import at.mimetor.security.servicesecurity.events.AuthenticationFailedEvent;
import at.mimetor.security.servicesecurity.events.AuthenticationFinishedEvent;
import at.mimetor.security.servicesecurity.events.AuthorizationFailureEvent;
import at.mimetor.security.servicesecurity.events.CredentialsExtractedEvent;
import at.mimetor.security.servicesecurity.events.IdentityProviderExtractedEvent;
import at.mimetor.security.servicesecurity.events.InvalidTokenDetectedEvent;
import at.mimetor.security.servicesecurity.events.RealmExtractedEvent;
import at.mimetor.security.servicesecurity.events.RequestDataExtractedEvent;
import at.mimetor.security.servicesecurity.events.SystemModeExtractedEvent;

import java.util.Base64;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public enum SecurityEventsLoggingHandler
{
   SINGLETON;

   /**
    * The logger is named by a fixed string rather than by the class, so logging configuration
    * addresses it under that name.
    */
   private static final Logger SECURITY_LOGGER = LoggerFactory.getLogger( "SERVICE_SECURITY_LOGGING" );

   /**
    * Every key below starts with this prefix, and cleanupMdc removes only keys that carry it, so
    * any new key must use it too.
    */
   static final String MDC_SERVICE_SECURITY_PREFIX = "service_security_";
   private static final String SERVICE_SECURITY_PROVIDER = MDC_SERVICE_SECURITY_PREFIX + "provider";
   private static final String SERVICE_SECURITY_SERVICEURL = MDC_SERVICE_SECURITY_PREFIX + "serviceUrl";
   private static final String SERVICE_SECURITY_CONSUMER = MDC_SERVICE_SECURITY_PREFIX + "consumer";
   private static final String SERVICE_SECURITY_CONSUMERIP = MDC_SERVICE_SECURITY_PREFIX + "consumerIp";
   private static final String SERVICE_SECURITY_NONCE = MDC_SERVICE_SECURITY_PREFIX + "nonce";
   private static final String SERVICE_SECURITY_SYSTEMMODE = MDC_SERVICE_SECURITY_PREFIX + "systemmodus";
   private static final String SERVICE_SECURITY_SUCCESS_COUNT = MDC_SERVICE_SECURITY_PREFIX + "success_count";

   private static final String SERVICE_SECURITY_IDENTITYPROVIDER = MDC_SERVICE_SECURITY_PREFIX + "identityProvider";

   private static final String SERVICE_SECURITY_AUTHENTICATION_FAILURE_DETAIL =
         MDC_SERVICE_SECURITY_PREFIX + "authFailureDetail";

   private static final Base64.Encoder NONCE_BYTES_ENCODER = Base64.getEncoder();

   public void subscribeTo( final EventBus bus )
   {
      // Each lambda's parameter has the subscribed type, so the call resolves to the matching
      // private onEvent overload at compile time.
      bus.subscribe( CredentialsExtractedEvent.class, event -> onEvent( event ) );
      bus.subscribe( RequestDataExtractedEvent.class, event -> onEvent( event ) );
      bus.subscribe( RealmExtractedEvent.class, event -> onEvent( event ) );
      bus.subscribe( IdentityProviderExtractedEvent.class, event -> onEvent( event ) );
      bus.subscribe( AuthenticatedEvent.class, event -> onEvent( event ) );
      bus.subscribe( InvalidTokenDetectedEvent.class, event -> onEvent( event ) );
      bus.subscribe( AuthenticationFailedEvent.class, event -> onEvent( event ) );
      bus.subscribe( AuthorizationFailureEvent.class, event -> onEvent( event ) );
      bus.subscribe( SystemModeExtractedEvent.class, event -> onEvent( event ) );
      bus.subscribe( AuthenticationFinishedEvent.class, event -> onEvent( event ) );
   }

   private void onEvent( final CredentialsExtractedEvent event )
   {
      MDC.put( SERVICE_SECURITY_CONSUMER, event.consumer );
      final Object nonce = event.getAdditionalField( "nonce" );
      // Only a present nonce is stored; without one, the key is left untouched.
      if( nonce != null ) {
         MDC.put( SERVICE_SECURITY_NONCE, nonceAsString( nonce ) );
      }
   }

   private void onEvent( final RequestDataExtractedEvent event )
   {
      MDC.put( SERVICE_SECURITY_CONSUMERIP, event.consumerIp );
      MDC.put( SERVICE_SECURITY_SERVICEURL, event.serviceUrl );
   }

   private void onEvent( final RealmExtractedEvent event )
   {
      MDC.put( SERVICE_SECURITY_PROVIDER, event.realm );
   }

   private void onEvent( final IdentityProviderExtractedEvent event )
   {
      MDC.put( SERVICE_SECURITY_IDENTITYPROVIDER, event.identityProvider );
   }

   private void onEvent( final SystemModeExtractedEvent event )
   {
      MDC.put( SERVICE_SECURITY_SYSTEMMODE, event.systemMode );
   }

   private void onEvent( final AuthenticatedEvent event )
   {
      // The count lives in the MDC as a string until cleanup. The first success stores "1" and
      // logs at info. A later one reads "1", increments it to 2, stores "2" and logs "2.
      // Authentifizierungsversuch erfolgreich!" at debug.
      if( MDC.get( SERVICE_SECURITY_SUCCESS_COUNT ) == null ) {
         MDC.put( SERVICE_SECURITY_SUCCESS_COUNT, "1" );
         SECURITY_LOGGER.info( "Authentifizierung erfolgreich!" );
      } else {
         int successcount = Integer.parseInt( MDC.get( SERVICE_SECURITY_SUCCESS_COUNT ) );
         successcount++;
         MDC.put( SERVICE_SECURITY_SUCCESS_COUNT, String.valueOf( successcount ) );
         SECURITY_LOGGER.debug( "{}. Authentifizierungsversuch erfolgreich!", successcount );
      }
   }

   private void onEvent( final InvalidTokenDetectedEvent event )
   {
      // The detail is kept for the AuthenticationFailedEvent handler, which only logs it if this
      // event came first.
      MDC.put( SERVICE_SECURITY_AUTHENTICATION_FAILURE_DETAIL, event.cause.getMessage() );
   }

   private void onEvent( final AuthenticationFailedEvent event )
   {
      // The detail is added to the error message only when an invalid-token event stored one
      // earlier.
      final String detail = MDC.get( SERVICE_SECURITY_AUTHENTICATION_FAILURE_DETAIL );
      if( detail != null ) {
         SECURITY_LOGGER.error( "Authentifizierung fehlgeschlagen! (Grund: {}, Detail: {})", event.cause, detail );
      } else {
         SECURITY_LOGGER.error( "Authentifizierung fehlgeschlagen! (Grund: {})", event.cause );
      }
   }

   private void onEvent( final AuthorizationFailureEvent event )
   {
      SECURITY_LOGGER.warn( "Autorisierung fehlgeschlagen!" );
   }

   private void onEvent( final AuthenticationFinishedEvent event )
   {
      // This ends the request's logging context; keys without the prefix survive.
      cleanupMdc();
   }

   private static String nonceAsString( final Object nonce )
   {
      // A byte array is Base64-encoded, so bytes {1, 2, 3} become "AQID". Any other value is cast
      // to String, which throws ClassCastException for a non-String.
      if( nonce instanceof byte[] ) {
         return NONCE_BYTES_ENCODER.encodeToString( (byte[]) nonce );
      } else {
         return (String) nonce;
      }
   }

   private void cleanupMdc()
   {
      // Iterating over a copy lets MDC.remove run inside the loop without changing the map being
      // iterated.
      final Map<String, String> contextMap = MDC.getCopyOfContextMap();
      // the MDC adapter may return null when no context is present
      if( contextMap == null ) {
         return;
      }
      for( final String mdcKey : contextMap.keySet() ) {
         // Keys put by other code, without the prefix, are left in place.
         if( mdcKey.startsWith( MDC_SERVICE_SECURITY_PREFIX ) ) {
            MDC.remove( mdcKey );
         }
      }
   }
}
