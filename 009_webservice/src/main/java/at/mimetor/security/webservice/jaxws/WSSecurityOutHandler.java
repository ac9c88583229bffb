package at.mimetor.security.webservice.jaxws;

import at.mimetor.security.webservice.WSSecurityOutInterceptor;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.phase.Phase;

/**
 * Class to process Security-Headers at the javax.xml.ws level via the {@link javax.xml.ws.handler.soap.SOAPHandler}.
 * The default behaviour in order to handle the WebService-{@link javax.xml.ws.handler.soap.SOAPMessageContext}, is done in the {@link AbstractWSSecurityHandler}.
 * Therefore in this class only the User-Authentications are set:
 * {@link #WSSecurityOutHandler(String, String)} and {@link #WSSecurityOutHandler(String, String, String)}
 *
 * @see WSSecurityInHandler
 */
public class WSSecurityOutHandler extends AbstractWSSecurityHandler {

    private String username;
    private String password;

    private String configurationPath;

    /**
     * Creates a WSSecurityHandler with the <code>username</code> and <code>password</code>.
     * The <code>configurationPath</code> is the default one.
     *
     * @see #WSSecurityOutHandler(String, String, String)
     * @param username username passed to the {@link WSSecurityOutInterceptor}
     * @param password password passed to the {@link WSSecurityOutInterceptor}
     */
    public WSSecurityOutHandler(String username, String password) {
        this(username, password, null);
        // Runs after delegation and replaces the null passed up. filePath is still false here, so
        // this constructor always gets the package path
        // "at/mimetor/security/webservices/configurations".
        this.configurationPath = getDefaultConfigurationPath();
    }

    /**
     * Creates a WSSecurityHandler with the <code>username</code>, <code>password</code> and the configuration via
     * the <code>configurationPath</code>
     *
     * @param username username passed to the {@link WSSecurityOutInterceptor}
     * @param password password passed to the {@link WSSecurityOutInterceptor}
     * @param configurationPath directory path (packages) or filesystem path which holds the configuration
     */
    public WSSecurityOutHandler(String username, String password, String configurationPath) {
        this.username = username;
        this.password = password;
        // Stored as given, including null, and passed unchanged to every outbound interceptor.
        this.configurationPath = configurationPath;
    }

    /**
     * Creates a WSSecurityHandler with the <code>username</code>, <code>password</code> and the configuration via
     * the <code>configurationPath</code>
     *
     * @param username username passed to the {@link WSSecurityOutInterceptor}
     * @param password password passed to the {@link WSSecurityOutInterceptor}
     * @param configurationPath directory path (packages) or filesystem path which holds the configuration
     * @param fileSystemConfigurationPath set to false if the configurationPath is a directory or packages
     */
    public WSSecurityOutHandler(String username, String password, String configurationPath, boolean fileSystemConfigurationPath) {
        this(username, password, configurationPath);
        // Assigned after delegation because the three-argument constructor leaves filePath at
        // false. It is not reapplied to the configurationPath given here.
        this.filePath = fileSystemConfigurationPath;
    }

    /**
     * Adds an {@link WSSecurityOutInterceptor} to the soapMessage which is processed before the request is sent to the server.
     */
    @Override
    public final void handleOutbound(SoapMessage soapMessage) {
        // A new interceptor carrying the same credentials is added to each outbound message's
        // chain. The boolean is the inverse of filePath, so true means a package path.
        soapMessage.getInterceptorChain().add(new WSSecurityOutInterceptor(Phase.USER_PROTOCOL, configurationPath, !isFilePath(), username, password));
    }

}
