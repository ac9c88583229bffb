/*
 * Holds raw password digest bytes, as computed by SimpleImmutableDigestable or decoded by
 * StringToPasswordDigest.
 */
package at.mimetor.security.servicesecurity.tokenbased.timestampednonce;

import at.mimetor.security.servicesecurity.util.AbstractByteHolder;

public final class PasswordDigest extends AbstractByteHolder {
	private static final long serialVersionUID = 1L;


	PasswordDigest(byte[] data) {
		super(data);
	}
}
