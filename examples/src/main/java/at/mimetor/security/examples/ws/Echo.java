package at.mimetor.security.examples.ws;

import javax.jws.WebService;

/**
 * The service interface that the echo server publishes and the client calls.
 */
@WebService
public interface Echo {

	String echo(String text);
}
