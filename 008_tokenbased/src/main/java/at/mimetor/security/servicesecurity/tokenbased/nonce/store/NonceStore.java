package at.mimetor.security.servicesecurity.tokenbased.nonce.store;

import at.mimetor.commons.lang.function.throwing.ThrowingConsumer;
import at.mimetor.security.servicesecurity.tokenbased.TokenNotAuthenticException;

import java.io.Serializable;
import java.util.function.Function;

/**
 * Ein Nonce-Store, welcher zu Nonces einen Status-Wert hinterlegt.
 *
 * @param <N>
 *            Nonce-Type.
 */
public interface NonceStore<N extends Serializable, V extends ExpiringNonceStatusValue> {

    /**
     * Legt fuer die Nonce einen Wert an, falls bis dato noch keiner hinterlegt ist.
     */
    void ifAbsent(N nonce, Function<? super N, ? extends V> nonceCreator);

    /**
     * Wendet {@code nonceMutator} auf den hinterlegten Wert an, falls einer vorhanden ist.
     */
    void ifPresent(
            N nonce,
            ThrowingConsumer<? super V, TokenNotAuthenticException> nonceMutator
    ) throws TokenNotAuthenticException;

}
