package at.mimetor.security.servicesecurity.identityprovider.ldap;

import at.mimetor.security.servicesecurity.identityprovider.BasicConsumerIdentity;
import at.mimetor.security.servicesecurity.identityprovider.ConsumerIdentity;
import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.ConsumerCredentials;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Maps a {@link String} username and its associated {@link List} of {@link ConsumerCredentials} to a
 * {@link ConsumerIdentity}<br>
 * <br>
 * Uses an unmodifiable {@link BasicConsumerIdentity} internally as a return value. That means that there are no residues
 * of User data available outside of the identity provider.
 */
enum ConsumerIdentityMapper
		implements BiFunction<String, List<ConsumerCredentials>, ConsumerIdentity> {

	/**
	 * Stateless, so one shared constant serves all callers.
	 */
	SINGLETON;

	@Override
	public ConsumerIdentity apply(final String name, final List<ConsumerCredentials> credentials) {
		// Passwords and roles are merged across all credentials of the user, and sets drop
		// duplicates. For example, roles {A} and {A, B} give {A, B}. The IT-Map reference is taken
		// from the credentials with the greatest validFrom; on ties, the earliest in list order
		// wins. An empty list throws NoSuchElementException, which grouping by username never
		// produces.
		return new BasicConsumerIdentity(
				name,
				Collections.unmodifiableSet(this.passwordsOf(credentials)),
				Collections.unmodifiableSet(this.rolesOf(credentials)),
				this.itMapReferenceOf(credentials));
	}

	private Set<String> passwordsOf(final List<ConsumerCredentials> credentials) {
		return credentials.stream()
				.map(ConsumerCredentials::password)
				.collect(Collectors.toSet());
	}

	private Set<String> rolesOf(final List<ConsumerCredentials> credentials) {
		return credentials.stream()
				.flatMap(creds -> creds.roles()
						.stream())
				.collect(Collectors.toSet());
	}

	/**
	 * @return the latest IT-Map reference of a given {@link List} of {@link ConsumerCredentials}
	 */
	private String itMapReferenceOf(final List<ConsumerCredentials> credentials) {
		// determine IT-Map reference of the latest credentials
		return credentials.stream()
				.sorted(Comparator.comparing(ConsumerCredentials::validFrom)
						.reversed())
				.findFirst()
				.orElseThrow(() -> new NoSuchElementException("Somehow there are no credentials"))
				.itMapReference();
	}
}
