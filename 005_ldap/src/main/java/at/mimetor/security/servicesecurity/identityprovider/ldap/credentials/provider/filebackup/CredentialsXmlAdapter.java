package at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.provider.filebackup;

import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.ConsumerCredentials;

import java.time.Instant;
import java.util.Collections;
import java.util.Optional;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class CredentialsXmlAdapter extends XmlAdapter<CredentialsJaxbBean, ConsumerCredentials> {
	@Override
	public ConsumerCredentials unmarshal(CredentialsJaxbBean v) throws Exception {
		// validFrom is required, and Instant.parse throws when it is missing. validUntil may be
		// absent and then maps back to null. An empty role set is written as no element and
		// maps back to an empty set.
		return new ConsumerCredentials(
				  v.username,
				  v.password,
			Instant.parse(v.validFrom),
				  v.validUntil != null ? Instant.parse(v.validUntil) : null,
				  v.itMapRef,
				  v.mode,
				  ConsumerCredentials.Status.valueOfIgnoreCase( v.status ),
				  v.roles != null ? v.roles : Collections.emptySet()
				);
	}

	@Override
	public CredentialsJaxbBean marshal(ConsumerCredentials v) throws Exception {
		final CredentialsJaxbBean result = new CredentialsJaxbBean();
		result.itMapRef = v.itMapReference();
		result.mode = v.mode();
		result.password = v.password();
		result.roles = v.roles();
		result.status = v.status().toString();
		result.username = v.username();
		result.validFrom = v.validFrom().toString();
		// When validUntil is empty the field stays null, so no element is written and unmarshal
		// restores it as null.
		Optional<Instant> validUntil = v.validUntil();

		if( validUntil.isPresent() ){
			result.validUntil = validUntil.get().toString();
		}

		return result;
	}
}
