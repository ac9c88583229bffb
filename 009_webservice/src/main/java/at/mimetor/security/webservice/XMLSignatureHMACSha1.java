/*
 * Computes the raw signature bytes for AbstractXMLSignatureCreator, which Base64-encodes them.
 * Each selected element is canonicalized with exclusive C14N without comments into one buffer, and
 * an HMAC-SHA1 keyed with the password bytes is taken over that concatenation.
 */
package at.mimetor.security.webservice;

import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.utils.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLSignatureHMACSha1 extends AbstractXMLSignatureCreator {

	private static Logger logger=LoggerFactory.getLogger(XMLSignatureHMACSha1.class);
		
	@Override
	protected byte[] createXMLSignatureValue(Document xmlDocument,
			List<Element> elementsForSignature, String password) throws WSSecurityException {
		try {
			Canonicalizer canon=Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			Mac mac=Mac.getInstance("HmacSHA1");						
			// canonicalize the elements to sign
			for (Element elementToSign: elementsForSignature) {
				// Subtrees are appended in list order, so a different order of signature parts
				// yields a different signature.
				canon.canonicalizeSubtree(elementToSign, out);
			}
			byte [] canonicalized= out.toByteArray();		
			if (logger.isTraceEnabled()){
				logger.trace("Canonicalized XML-Parts for signature: \n"+new String(canonicalized));					
			}
			// getBytes uses the platform default charset, so non-ASCII passwords give different
			// keys under different default encodings.
			SecretKeySpec secretKey=new SecretKeySpec(password.getBytes(), "HmacSHA1");					
			mac.init(secretKey);		
			byte[] signature= mac.doFinal(canonicalized);
			if (logger.isDebugEnabled()) {
				logger.debug("Created HMAC-Sha1 Signature: "+Base64.encode(signature));
			}
			return signature;
		} catch (Exception e) {
			// Every failure, including an unavailable algorithm or an invalid key, is wrapped.
			throw new WSSecurityException("Error on creating HMAC XML - signature ", e);
		}	
	}
}
