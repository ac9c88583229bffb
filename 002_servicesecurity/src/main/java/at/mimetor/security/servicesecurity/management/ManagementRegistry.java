/*
 * Contract for publishing an object for management under a type and a name.
 */
package at.mimetor.security.servicesecurity.management;

public interface ManagementRegistry {

    void registerObject(String type, String name, Object object);

}
