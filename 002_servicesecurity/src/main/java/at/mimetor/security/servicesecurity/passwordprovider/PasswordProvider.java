package at.mimetor.security.servicesecurity.passwordprovider;

import java.util.Set;

/**
 * Das {@code PasswordProvider}-Interface ist jene Abstraktionsstelle,
 * welche den Ursprung der Passwörter zu einem Benutzernamen abstrahiert.
 * Die Methode <em>darf</em> {@code null} zurückgeben!
 */
public interface PasswordProvider {

	/**
	 * Liefert alle für den angebenen Benutzernamen gespeicherten
	 * Passwörter zurück.
	 *
	 * @param username Der Benutzername, für den zu suchen ist.
	 * @return Alle Passwörter für den Benutzernamen.
	 */
	public Set<String> passwordsFor(String username);
}
