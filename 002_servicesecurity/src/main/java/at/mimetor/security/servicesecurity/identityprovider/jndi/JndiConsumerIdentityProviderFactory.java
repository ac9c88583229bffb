package at.mimetor.security.servicesecurity.identityprovider.jndi;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.commons.stringdecoding.collections.StringToCollection;
import at.mimetor.security.servicesecurity.identityprovider.ConsumerIdentityProvider;
import at.mimetor.security.servicesecurity.identityprovider.ConsumerIdentityProviderFactory;

import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.Context;

/**
 * Implementiert einen {@link ConsumerIdentityProviderFactory ConsumerIdentityProviderFactory} für Konsumenten auf Basis
 * von durch JNDI verfügbaren Daten.
 * <p/>
 * Das Geheimnis und die Rollen eines Konsumenten werden unterhalb eines durch die Konfiguration angegebenen Prefix unterhalb
 * des JNDI-Root gesetzt.
 * <p/>
 * Geheimnis und Rollen werden wie folgt gesucht, wobei der Prefix aus der Konfiguration eingelesen wird: <br> Das Geheimnis sucht
 * man unter <code><b>prefix</b>passwords/consumer</code>. Wenn es einen Wert hat, wird die Konsumentkennung
 * akzeptiert. Die Rollen findet man unter <code><b>prefix</b>roles/consumer</code>. Eine NamingException
 * oder {@code NameNotFoundException} ergibt eine leere Menge der Rollen.
 * </p>
 */
public final class JndiConsumerIdentityProviderFactory implements ConsumerIdentityProviderFactory
{

   /**
    * Der Prefix der Identitäts-Informationen aus dieser Factory unterhalb des Kontextes.
    */
   public static final String CONFIG_KEY_GLOBAL_PREFIX = "jndiPrefix";

   /**
    * Wenn man die Menge mit der Zeile
    *
    * <pre>
    *my/realm/myidp/passwords/consumer1/secret1,secret2,secret3,secret4
    *</pre>
    * <p/>
    * konfigurieren wollte, könnte man beispielsweise das Trennzeichen <code>,</code> verwenden.
    */
   public static final String CONFIG_KEY_SET_CONVERTER_SPLIT_PATTERN = "setConverter.splitPattern";

   /**
    * Gibt an, ob die Werte beim Umwandeln in eine Menge getrimmt werden sollen.
    */
   public static final String CONFIG_KEY_SET_CONVERTER_TRIMMING = "setConverter.trimming";

   /**
    * Der Pfad, unter dem man die Geheimnisse der Konsumenten finden kann.
    */
   public static final String PREFIX_PASSWORDS = "passwords/";

   /**
    * Der Pfad, unter dem man die Rollen der Konsumenten finden kann.
    */
   public static final String PREFIX_ROLES = "roles/";

   /**
    * Der Pfad, unter dem man die Applikationskennungen der Konsumenten finden kann.
    */
   public static final String PREFIX_APPLICATION_IDS = "applicationIds/";

   /**
    * Shared by every provider this factory creates.
    */
   private final Context context;

   /**
    * Lets a different Context be passed in. instance() uses the process-wide InitialContext.
    */
   JndiConsumerIdentityProviderFactory( final Context context )
   {
      this.context = context;
   }

   /**
    * Runs during class initialisation. If the InitialContext cannot be created, the
    * IllegalStateException makes this class fail to initialise, so instance() becomes unusable.
    */
   private static final JndiConsumerIdentityProviderFactory DEFAULT_INSTANCE = new JndiConsumerIdentityProviderFactory(
         JndiUtils.currentContext() );

   /**
    * Liefert die Standard-Instanz dieser Factory.
    *
    * @return die Standard-Instanz dieser Factory.
    */
   public static ConsumerIdentityProviderFactory instance()
   {
      return DEFAULT_INSTANCE;
   }

   @Override
   public ConsumerIdentityProvider identityProviderFor( final String realm,
                                                        final String systemmodus,
                                                        final KeyValueConfiguration configuration )
   {
      // The separator is appended only if missing. A prefix of "my/realm" gives
      // "my/realm/passwords/", "my/realm/roles/" and "my/realm/applicationIds/".
      final String prefix = JndiUtils.appendPrefixSeparatorSafely( configuration.requiredValueOf( CONFIG_KEY_GLOBAL_PREFIX ) );
      return new JndiConsumerIdentityProvider( context,
                                               prefix.concat( PREFIX_PASSWORDS ),
                                               prefix.concat( PREFIX_ROLES ),
                                               prefix.concat( PREFIX_APPLICATION_IDS ),
                                               configuredStringToCollection( configuration )
      );
   }

   /**
    * Builds the converter from the configured values on every call. Both keys are optional, and an
    * absent key keeps the defaults of collectedBy(toSet()). Collecting to a set drops duplicate
    * values.
    */
   static StringToCollection<Set<String>> configuredStringToCollection( final KeyValueConfiguration configuration )
   {
      // Trimming is configured first and the split pattern is applied to that result.
      return withConfiguredSplitPattern(
            withConfiguredTrimming( StringToCollection.collectedBy( Collectors.toSet() ), configuration ), configuration );
   }

   private static StringToCollection<Set<String>> withConfiguredSplitPattern(
         final StringToCollection<Set<String>> stringToSet, final KeyValueConfiguration configuration )
   {
      // The pattern is compiled again for each provider. An invalid regular expression throws
      // PatternSyntaxException here.
      return configuration.valueOf( CONFIG_KEY_SET_CONVERTER_SPLIT_PATTERN )
                          .map( Pattern::compile )
                          .map( stringToSet::withSplitPattern )
                          .orElse( stringToSet );
   }

   private static StringToCollection<Set<String>> withConfiguredTrimming(
         final StringToCollection<Set<String>> stringToSet, final KeyValueConfiguration configuration )
   {
      // An explicit true or false switches trimming on or off. Without the key the default
      // behaviour stays.
      return configuration.booleanValueOf( CONFIG_KEY_SET_CONVERTER_TRIMMING )
                          .map( trim -> trim ? stringToSet.withTrimming() : stringToSet.withoutTrimming() )
                          .orElse( stringToSet );
   }

}
