/*
 * Flat XML form of one credentials record: JAXB writes each public field as a child element, with
 * times kept as text.
 */
package at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.provider.filebackup;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "credentials")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CredentialsJaxbBean {
	@XmlElement
	public String username;
	@XmlElement
	public String password;
	@XmlElement
	public String validUntil;
	@XmlElement
	public String validFrom;
	@XmlElement
	public String itMapRef;
	@XmlElement
	public String mode;
	@XmlElement
	public String status;
	/**
	 * Each entry becomes its own roles element; a null or empty set writes none.
	 */
	@XmlElement
	public Set<String> roles;
}
