package at.mimetor.security.servicesecurity.tokenbased.nonce;

import java.io.Serializable;
import java.util.Objects;

/**
 * Eine nonce ("number used once") ist eine zufaellig generierte, sehr wahrscheinlich eindeutige, Zahl.
 * <p>
 * Nonce werden vor allem im Challenge-Response-Pattern verwendet, um Replay-Attacks zu verhindern.
 *
 * @see NonceGenerator
 */
public interface Nonce extends Serializable {

    byte[] copyOfBytes();

    /**
     * Wraps raw bytes as a nonce; null bytes fail here with a NullPointerException.
     */
    static Nonce of(final byte[] bytes) {
        Objects.requireNonNull(bytes, "bytes");
        return new ByteArrayNonce(bytes);
    }

}
