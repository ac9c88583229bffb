/*
 * Decodes text into a Nonce in one of three encodings: hex, Base64, or the string's US-ASCII
 * characters taken as bytes. Each constant chains its byte decoder with the ByteArrayNonce
 * constructor once, when the enum is set up.
 */
package at.mimetor.security.servicesecurity.tokenbased.nonce;

import at.mimetor.commons.stringdecoding.StringTo;
import at.mimetor.commons.stringdecoding.bytes.StringToBytes;

import java.util.function.Function;

public enum StringToNonce implements StringTo<Nonce> {

    HEX(StringToBytes.hex()),
    BASE64(StringToBytes.base64()),
    ASCII(StringToBytes.ofCharset("US-ASCII"));

    private final Function<String, Nonce> decoder;

    StringToNonce(final StringToBytes delegate) {
        this.decoder = delegate.andThen(ByteArrayNonce::new);
    }

    @Override
    public Nonce decode(final String encoded) {
        return this.decoder.apply(encoded);
    }

}
