package at.mimetor.security.servicesecurity.events;

/**
 * Steht für eine erfolgreiche Authentication eines Benutzers.
 */
public final class AuthenticationSuccessEvent {

	private AuthenticationSuccessEvent() {
		// Instanzen werden nur über fire() erzeugt.
	}

	/**
	 * The event carries no data, so each call publishes a fresh, stateless instance.
	 */
	public static void fire() {
		SecurityEventBus.INSTANCE.publishEvent(new AuthenticationSuccessEvent());
	}

	@Override
	public String toString() {
		return "AuthenticationSuccessEvent []";
	}
}
