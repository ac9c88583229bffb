/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.factory;

/**
 * A factory cannot create an instance from the configuration it was given.
 */
public class UnsupportedConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedConfigurationException(String message) {
        super(message);
    }

    public UnsupportedConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
