/*
 * Publishes a failed authentication attempt, together with the text of its cause, on the shared
 * SecurityEventBus. The constructor is private, so instances come only from the static fire
 * method.
 */
package at.mimetor.security.servicesecurity.events;

import at.mimetor.commons.lang.Arguments;

import org.hamcrest.Matchers;

/**
 * Steht für einen fehlgeschlagenen Authentication-Versuch. {@code cause} beschreibt den Grund des Fehlschlags.
 */
public final class AuthenticationFailureEvent {

	public final String cause;

	private AuthenticationFailureEvent(String cause) {
		// The cause is checked against notNullValue before it is assigned, so a null cause stops
		// fire before anything is published.
		this.cause = Arguments.require("cause", cause, Matchers.notNullValue());
	}

	public static void fire(String cause) {
		SecurityEventBus.INSTANCE.publishEvent(new AuthenticationFailureEvent(cause));
	}

	@Override
	public String toString() {
		return "AuthenticationFailureEvent [cause=" + cause + "]";
	}
}
