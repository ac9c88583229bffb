/*
 * Nonce holding a byte array through AbstractByteHolder; generators, the string decoders and
 * Nonce.of create it.
 */
package at.mimetor.security.servicesecurity.tokenbased.nonce;

import at.mimetor.security.servicesecurity.util.AbstractByteHolder;

final class ByteArrayNonce extends AbstractByteHolder implements Nonce {

    private static final long serialVersionUID = 1L;

    /**
     * @param data roh-bytes.
     */
    ByteArrayNonce(final byte[] data) {
        super(data);
    }

}
