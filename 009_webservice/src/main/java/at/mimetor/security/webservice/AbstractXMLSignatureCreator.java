package at.mimetor.security.webservice;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.wss4j.common.util.XMLUtils;
import org.apache.wss4j.dom.SOAPConstants;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.util.WSSecurityUtil;
import org.apache.xml.security.utils.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * abstract class implementing {@link PasswordTokenCreator} with a
 * stategy pattern - only the creation of the XML-Signature is not 
 * implemented ({@link #createXMLSignatureValue(Document, List, String)}
 * 
 *
 */
public abstract class AbstractXMLSignatureCreator implements PasswordTokenCreator {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractXMLSignatureCreator.class);
	
	/**
	 * internal class for holding parsing the
	 * configuration information for which XML signature
	 * has to be created
	 *
	 */
	protected static class SignaturePart {
		
		private final String elementName;
		private final String namespace;
		
		/**
		 * 
		 * creates a new information to create the 
		 * signature on a various configuration
		 * 
		 * @param namespace			the namespace of the XML element - value 
		 * 							could be <code>null</code>
		 * @param elementName		the name of the XML element - cannot
		 * 							be <code>null</code>        
		 */
		public SignaturePart(String namespace, String elementName) {
			this.namespace=namespace;
			this.elementName=elementName;
		}

		/**
		 * 
		 * gets the xml element name for which is the signature to create
		 * 
		 * @return 	the name of the xml element for which is the signature to create
		 */
		public String getElementName() {
			return elementName;
		}

		/**
		 * 
		 * gets the namespace of the xml element for which is the signature to create
		 * 
		 * @return 	the namespace of the xml element for which is the signature to create
		 */
		public String getNamespace() {
			return namespace;
		}
		
	}

	@Override
	public String createPasswordToken(Document xmlDocument,
			KeyValueConfiguration configuration, String password)
			throws WSSecurityException {
		// The SOAP version of the envelope decides the namespace used for parts that name no
		// namespace, and for the default Body part.
		SOAPConstants soapConstants=WSSecurityUtil.getSOAPConstants(xmlDocument.getDocumentElement());
		String rawSignatureParts=configuration.valueOf(WSSecurityConfig.CONFIGURATION_SIGNATURE_PARTS, "");
		if(LOG.isDebugEnabled()) {
			LOG.debug("Parsing configured signature parts "+rawSignatureParts);
		}
		List<SignaturePart> signatureParts=parseSignatureParts(rawSignatureParts, soapConstants.getEnvelopeURI());
		// When SIGNATURE_PARTS is absent or yields no parts, the SOAP Body in the envelope
		// namespace is signed.
		if (signatureParts.isEmpty()) {
			signatureParts.add(new SignaturePart(soapConstants.getEnvelopeURI(), soapConstants.getBodyQName().getLocalPart()));
		}
		if (LOG.isDebugEnabled()){
			LOG.debug("Searching elements for signature in XML : "+rawSignatureParts);
		}
		
		List<Element> elementsForSignature=new ArrayList<Element>();
		// The parts are signed in configured order, so both sides need the same list in the same
		// order. Every part must be present. One missing element fails the whole token.
		for(SignaturePart signaturePart: signatureParts) {
			Element found=findElement(xmlDocument, signaturePart);
			if (found==null) {
				throw new WSSecurityException("Cannot find element "+signaturePart.getElementName()+" (Namespace "+signaturePart.getNamespace()+" ) needed for creating signature");
			}
			elementsForSignature.add(found);
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Creating XML-signature for signature in XML : "+rawSignatureParts);
		}
		try {			
			// Any exception from the implementation is wrapped. The raw signature bytes are Base64
			// encoded to form the token.
			byte[] signatureValue=createXMLSignatureValue(xmlDocument, elementsForSignature, password);			
			String passwordToken=Base64.encode(signatureValue);
			if (LOG.isDebugEnabled()) {				
				LOG.debug("Created (Base64 encoded) XML signature "+passwordToken+" for XML-Parts: "+rawSignatureParts);				
			}
			return passwordToken;
		} catch (Exception e) {
			throw new WSSecurityException("Error on creating signature: "+e.getMessage(), e);
		}	
	}	

	/**
	 * 
	 * gets the element id for a XML element with a namespace -- if this
	 * tag does not exist, then it will be generated
	 * 
	 * @param element	the element for which should be available
	 * 					a unique id on the XML element
	 * @return	the id of the XML element
	 */
	protected String createElementId(Element element) {
		// An existing wsu:Id is reused. Otherwise "id-" plus the element's hash code is set, for
		// example "id-12345", using the prefix that setNamespace returns for the wsu namespace.
		String id=element.getAttributeNS(WSConstants.WSU_NS, "Id");						
		if (id==null || id.length()==0) {
			id="id-"+Integer.toString(element.hashCode());
			String prefix=XMLUtils.setNamespace(
					element, 
					WSConstants.WSU_NS,
					WSConstants.WSU_PREFIX
			);
			element.setAttributeNS(WSConstants.WSU_NS, prefix+":Id", id);			
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Get or created ID for XML-element "+element.getNodeName()+" : "+id);
		}
		return id;
	}

	/**
	 * 
	 * Capulates the creation of the XML-Signature from a document 
	 * for different elements on that document
	 * 
	 * @param 	xmlDocument				the XML document for which the signature 
	 * 									should be created
	 * @param	elementsForSignature	the elements from within the XML document 
	 * 									which are relevant for the signature
	 * @param password					the password used for creating an signature
	 * @return	the signature 
	 */
	protected abstract byte[] createXMLSignatureValue(Document xmlDocument,
			List<Element> elementsForSignature, String password) throws Exception;

	/**
	 * The search starts at the document element and returns the first element that matches both
	 * name and namespace.
	 */
	protected Element findElement(Document xmlDocument, SignaturePart part) {
		Element envelope=xmlDocument.getDocumentElement();
		return XMLUtils.findElement(envelope, part.getElementName(), part.getNamespace());
	}

	/**
	 * 
	 * parset signaturparts from the configuration
	 * 
	 * @param	configurationPart the String with signature configuration
	 * @param	soapEnvelopURI the Uri of the SOAP-Envelope
	 * @return	a list of all signature parts
	 * @throws WSSecurityException if a part definition is malformed
	 */
	private List<SignaturePart> parseSignatureParts(String configurationPart, String soapEnvelopURI) throws WSSecurityException {
		// Parts are separated by ';'. Each part is either "localName" (envelope namespace) or
		// "{namespace}localName". For example, "{urn:x}Foo;Body" yields (urn:x, Foo) and (envelope
		// URI, Body).
		String [] rawParts=split(configurationPart, ';');		
		List<SignaturePart> resultList=new ArrayList<SignaturePart>();
		for (String rawPart: rawParts) {
			SignaturePart part=null;
			String[] partDef=split(rawPart, '}');
			if (partDef.length == 1) {
                part = new SignaturePart(soapEnvelopURI, partDef[0].trim());
            } else if (partDef.length == 2) {
                String nmSpace = partDef[0].trim();
                // "{}Foo" leaves only "{" before the '}', so the envelope namespace is used.
                if (nmSpace.length() <= 1) {
                    nmSpace = soapEnvelopURI;
                } else {
                    // This strips the leading '{'. The literal namespace "Null" stands for no
                    // namespace.
                    nmSpace = nmSpace.substring(1);
                    if (nmSpace.equals("Null")) {
                        nmSpace = null;
                    }
                }
                String element = partDef[1].trim();
                part = new SignaturePart(nmSpace, element);                
            } else {
				// A part with more than one '}' is rejected. The message shows the whole
				// configuration string.
				throw new WSSecurityException("WSHandler: wrong part definition: "+configurationPart);
			}
			resultList.add(part);
		}
		return resultList;
	}

	/**
	 * splits the text at the separator; empty pieces are dropped, so an empty text gives no parts
	 */
	private static String[] split(String text, char separator) {
		return Arrays.stream(text.split(Pattern.quote(String.valueOf(separator))))
				.filter(piece -> !piece.isEmpty())
				.toArray(String[]::new);
	}
	
	
	
}
