package at.mimetor.security.servicesecurity.tokenbased.rfc2617.noncecount;

import at.mimetor.security.servicesecurity.tokenbased.TokenNotAuthenticException;

import java.io.Serializable;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Hilfsmethoden zum Validieren des Client-Nonce-Count.
 * Verhindert das mehrfache Verwenden von Nonce und Nonce-Count.
 */
@FunctionalInterface
public interface UsedNonceCount extends Serializable {

	/**
	 * Used when no size is configured. It keeps 32 slots behind the highest count and 31 ahead.
	 */
	static final int DEFAULT_SLIDING_WINDOW_SIZE = 64;

	/**
	 * Pruefe und vermerke den Client-Nonce-Count.
	 *
	 * @param count Vom Client-Header gelieferter Wert des Client-Nonce-Count.
	 * @throws TokenNotAuthenticException Wenn die Pruefung scheitert.
	 */
	void mark(long count) throws TokenNotAuthenticException;

	/**
	 * Jeder Client-Nonce-Count muss groesser 0 sein.
	 */
	static UsedNonceCount anyGreaterThanZero() {
		return new ValidatingNonceCount(ValidatingNonceCount::anyGreaterThanZero);
	}

	/**
	 * Jeder Client-Nonce-Count muss den bisher vertretenen Client-Nonce-Count uebersteigen.
	 */
	static UsedNonceCount mustBeIncremented() {
		// The stored count starts at 0, so the first accepted count is at least 1.
		return new ValidatingNonceCount(ValidatingNonceCount::mustBeIncremented);
	}

	/**
	 * Der Client-Nonce-Count muss den bisher vertretenen Client-Nonce-Count genau um 1 uebersteigen.
	 */
	static UsedNonceCount mustBeIncrementedByOne() {
		// Starting from 0, the first accepted count is exactly 1.
		return new ValidatingNonceCount(ValidatingNonceCount::mustBeIncrementedByOne);
	}

	/**
	 * Schiebefenster fuer n-Nonces innerhalb des Bereiches eines hinterlegten
	 * hoechsten Nonce-Count.
	 *
	 * <p>Initial steht der hoechste Nonce-Count auf 0. Positionen vor und
	 * hinter dem hoechsten Nonce-Count innerhalb des Fensters koennen genutzt
	 * werden, Positionen vor dem Fenster nicht.
	 *
	 * @param configuredSize configured window size between {@code 2} and
	 *                       {@value Integer#MAX_VALUE}, default {@value #DEFAULT_SLIDING_WINDOW_SIZE}
	 * @return supplier
	 */
	static Supplier<UsedNonceCount> slidingWindow(Optional<String> configuredSize) {
		// The size is parsed once, here. A non-numeric value throws NumberFormatException now,
		// while a size below 2 is rejected only when the supplier builds a window.
		final int windowSize = configuredSize.map(Integer::parseInt)
				.orElse(DEFAULT_SLIDING_WINDOW_SIZE);
		// Every get() builds a new, empty window, so no window state is shared between callers.
		return () -> new SlidingNonceCountWindow(windowSize);
	}
}
