package at.mimetor.security.servicesecurity.tokenbased.nonce;

/**
 * Implementations return a new, non-null nonce on every call.
 */
public interface NonceGenerator {

    /**
     * @return {@link Nonce} ungleich null.
     */
    Nonce generateNonce();

}
