/*
 * Decodes a received password digest string into a PasswordDigest, with one constant per text
 * encoding: HEX uses StringToBytes.hex and BASE64 uses StringToBytes.base64.
 */
package at.mimetor.security.servicesecurity.tokenbased.timestampednonce;

import at.mimetor.commons.stringdecoding.StringTo;
import at.mimetor.commons.stringdecoding.bytes.StringToBytes;

public enum StringToPasswordDigest implements StringTo<PasswordDigest> {

	HEX(StringToBytes.hex()),
	BASE64(StringToBytes.base64());

	private final StringToBytes decoder;

	private StringToPasswordDigest(StringToBytes decoder) {
		this.decoder = decoder;
	}

	@Override
	public PasswordDigest decode(String encoded) {
		return new PasswordDigest(this.decoder.decode(encoded));
	}
}
