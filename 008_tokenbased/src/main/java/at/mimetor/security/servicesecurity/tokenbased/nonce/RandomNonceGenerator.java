/*
 * Fills a fresh byte array of a fixed, positive size from the given Random on each call; with size
 * 16, every nonce holds 16 bytes, and how unpredictable they are depends on the Random passed in.
 */
package at.mimetor.security.servicesecurity.tokenbased.nonce;

import at.mimetor.commons.lang.Arguments;

import java.util.Objects;
import java.util.Random;

public final class RandomNonceGenerator extends AbstractNonceGenerator {

    private final Random random;
    private final int size;

    public RandomNonceGenerator(final Random random, final int size) {
        this.random = Objects.requireNonNull(random, "random");
        this.size = Arguments.require(size, Arguments.Predicates.greaterThan(0), "size");
    }

    @Override
    protected byte[] generateBytes() {
        final var result = new byte[this.size];
        random.nextBytes(result);
        return result;
    }

}
