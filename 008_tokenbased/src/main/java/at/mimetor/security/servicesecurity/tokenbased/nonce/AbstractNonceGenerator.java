/*
 * Turns the raw bytes from a subclass's generateBytes into a Nonce on each generateNonce call.
 */
package at.mimetor.security.servicesecurity.tokenbased.nonce;

public abstract class AbstractNonceGenerator implements NonceGenerator {

    protected abstract byte[] generateBytes();

    @Override
    public Nonce generateNonce() {
        return new ByteArrayNonce(generateBytes());
    }

}
