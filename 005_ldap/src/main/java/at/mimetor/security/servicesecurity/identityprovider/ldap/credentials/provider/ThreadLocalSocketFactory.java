package at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.provider;

import javax.net.SocketFactory;

/**
 * This class allows the configuration of separate SocketFactories for each
 * Thread. The factory to use is provided by calling {@link #set(SocketFactory)}
 * in the same thread that will later use the factory.
 *
 */
public abstract class ThreadLocalSocketFactory extends SocketFactory {

	private static final ThreadLocal<SocketFactory> FACTORY = new ThreadLocal<>();
	
	/**
	 * Looked up by JNDI when it creates sockets. Throws IllegalStateException if the current
	 * thread has no factory set.
	 */
	public static SocketFactory getDefault() {
		final SocketFactory result = FACTORY.get();
		if (result == null) {
			throw new IllegalStateException();
		} else {
			return result;
		}
	}
	
	/**
	 * Pair every call with remove on the same thread once the connection is opened.
	 */
	public static void set(SocketFactory factory) {
		FACTORY.set(factory);
	}

	public static void remove() {
		FACTORY.remove();
	}
}
