/*
 * Turns a credentials list into XML bytes and back with JAXB. The list sits in a CredentialsList
 * root, and each entry passes through CredentialsXmlAdapter to and from its flat bean. The single
 * enum constant builds its JAXBContext once, while each call makes its own Marshaller or
 * Unmarshaller, since those are not meant to be shared across threads. Every JAXB, stream or I/O
 * failure is rethrown as an unchecked SerializationException.
 */
package at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.provider.filebackup;

import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.ConsumerCredentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The context is built in the constructor, so a failure there surfaces as an
 * ExceptionInInitializerError the first time the enum is used.
 */
enum JaxbCredentialsSerializer implements FileBackupCredentialsProvider.CredentialsSerializer {
	INSTANCE;

	private final JAXBContext jaxbContext;

	JaxbCredentialsSerializer() {
		try {
			jaxbContext = JAXBContext.newInstance(CredentialsList.class);
		} catch (JAXBException e) {
			throw new SerializationException("Error on intializing JAXBContext for CredentialsList", e);
		}
	}

	@Override
	public byte[] serialize(List<ConsumerCredentials> credentials) {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			CredentialsList myList = new CredentialsList();
			// The given list is stored as is, not copied, and is marshalled as repeated
			// credentials elements.
			myList.setCredentialsList(credentials);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.marshal(myList, baos);
			return baos.toByteArray();
		} catch (JAXBException | IOException e) {
			throw new SerializationException("Error on serializing credentials to XML-stream", e);
		}
	}

	@Override
	public List<ConsumerCredentials> deserialize(byte[] serializedCredentials) {
		try (ByteArrayInputStream bais = new ByteArrayInputStream(serializedCredentials)) {

			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			// DTDs and external entities are not resolved while reading
			XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// Reading through a stream reader made from this factory is what lets the two settings
			// above take effect.
			XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(bais);
			CredentialsList list = (CredentialsList) jaxbUnmarshaller.unmarshal(xmlReader);
			// A document with no credentials elements leaves the field at its initial null, so an
			// empty list that was written out reads back as null rather than as an empty list.
			return list.getCredentialsList();
		} catch (JAXBException | IOException | XMLStreamException e) {
			throw new SerializationException("Error on deserializing credentials from XML-stream", e);
		}
	}

	/**
	 * Being unchecked, it is caught by the RuntimeException handling in
	 * FileBackupCredentialsProvider.
	 */
	private static final class SerializationException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		SerializationException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	@XmlRootElement(name = "list")
	@XmlSeeAlso(ConsumerCredentials.class)
	@XmlAccessorType(XmlAccessType.FIELD)
	final static class CredentialsList {
		@XmlElement(name = "credentials")
		@XmlJavaTypeAdapter(CredentialsXmlAdapter.class)
		private List<ConsumerCredentials> credentials = null;

		public List<ConsumerCredentials> getCredentialsList() {
			return credentials;
		}

		public void setCredentialsList(final List<ConsumerCredentials> credentials) {
			this.credentials = credentials;
		}

	}
}
