package at.mimetor.security.servicesecurity.identityprovider.jndi;

import at.mimetor.commons.lang.Lazy;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Hilfsmethoden zum Arbeiten mit JNDI.
 */
public final class JndiUtils
{
   /**
    * Created through currentContext(), which DEFAULT_INSTANCE of the factory calls during its own
    * class initialisation.
    */
   private static final Lazy<? extends Context> INITIAL_CONTEXT =
         Lazy.loadFrom( JndiUtils::initialContext ).andDoNotCareAboutThreadSafety();

   /**
    * Das Zeichen, welches Prefixe von Schlüsseln von Ast-Namen unterscheidet.
    */
   public static final char PREFIX_SEPARATOR = '/';

   private JndiUtils()
   {}

   /**
    * Liefert den initialen Kontext.
    *
    * @return der initiale Kontext.
    */
   public static Context currentContext()
   {
      return INITIAL_CONTEXT.get();
   }

   /**
    * Hängt einen Schrägstrich an einen Pfad an, wenn nicht bereits einer da ist.
    *
    * @param path ein Pfad.
    *
    * @return der Pfad mit angehängtem Schrägstrich.
    */
   public static String appendPrefixSeparatorSafely( final String path )
   {
      // Requires a non-empty path, since charAt(-1) throws. Example: "a" becomes "a/", and "a/"
      // stays unchanged.
      if( path.charAt( path.length() - 1 ) == PREFIX_SEPARATOR ) {
         return path;
      } else {
         return path + PREFIX_SEPARATOR;
      }
   }

   private static Context initialContext()
   {
      try {
         return new InitialContext();
      } catch( final NamingException ex ) {
         // Turns the checked exception into an unchecked one so that the supplier can be used for
         // lazy loading.
         throw new IllegalStateException( ex );
      }
   }
}
