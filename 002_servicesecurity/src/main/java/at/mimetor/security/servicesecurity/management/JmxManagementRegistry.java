/*
 * Registers objects as JMX MBeans on an MBeanServer, each under an ObjectName in a fixed domain
 * built from a type and a name. A single shared instance wraps the platform MBeanServer.
 * Registration failures are logged and swallowed, so callers never see an exception.
 */
package at.mimetor.security.servicesecurity.management;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JmxManagementRegistry implements ManagementRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(JmxManagementRegistry.class);

    private static final ManagementRegistry PLATFORM = new JmxManagementRegistry(ManagementFactory.getPlatformMBeanServer());

    private final MBeanServer mBeanServer;

    public static ManagementRegistry platform() {
        return PLATFORM;
    }

    /**
     * Package-private, so code outside this package can only reach the platform-backed instance
     * through platform().
     */
    JmxManagementRegistry(MBeanServer mBeanServer) {
        this.mBeanServer = mBeanServer;
    }

    @Override
    public void registerObject(String type, String name, Object object) {
        try {
            // Type and name are inserted unquoted, so a value containing a comma, equals sign or
            // colon yields a malformed name or extra key properties.
            ObjectName objectName = new ObjectName("at.mimetor.servicesecurity:type=" + type + ",name=" + name);
            mBeanServer.registerMBean(object, objectName);
        }
        catch (InstanceAlreadyExistsException | MBeanRegistrationException | MalformedObjectNameException | NotCompliantMBeanException ex) {
            LOG.error("Cannot register MBeanwith MBeanServer", ex);
        }
    }

}
