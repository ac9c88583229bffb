/*
 * Compares SlidingNonceCountWindow.mark with a simple model over 5000 seeded random runs of 100
 * counts each, and fails with the window size and the count history at the first disagreement.
 */
package at.mimetor.security.servicesecurity.tokenbased.rfc2617.noncecount;

import static org.junit.Assert.fail;

import at.mimetor.security.servicesecurity.tokenbased.TokenNotAuthenticException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

public class SlidingNonceCountWindowTest {

    /**
     * The plain model: a count passes when it is at least 1, unused, and not more than size / 2
     * behind the highest count accepted so far.
     */
    @Test
    public void behavesLikeAPlainModelOfTheWindow() {
        // Fixed seed, so a failure can be repeated.
        final Random random = new Random(2617);
        for (int run = 0; run < 5000; run++) {
            // Window sizes from 2 to 71.
            final int size = 2 + random.nextInt(70);
            final SlidingNonceCountWindow window = new SlidingNonceCountWindow(size);
            final Set<Long> used = new HashSet<>();
            final List<Long> counts = new ArrayList<>();
            long highest = 0;
            for (int step = 0; step < 100; step++) {
                // mostly around the window, sometimes a jump far ahead
                final long count = highest - size + random.nextInt(step % 10 == 9 ? 4 * size : 2 * size + 1);
                counts.add(count);
                // size / 2 rounds down: size 5 allows counts up to 2 behind the highest.
                final boolean expected = count >= 1 && count - highest >= -(size / 2) && !used.contains(count);
                boolean accepted = true;
                try {
                    window.mark(count);
                } catch (TokenNotAuthenticException ex) {
                    accepted = false;
                }
                if (accepted != expected) {
                    fail("window " + size + ", counts " + counts + (accepted ? " accepted" : " refused"));
                }
                if (accepted) {
                    used.add(count);
                    // Refused counts leave the model unchanged.
                    highest = Math.max(highest, count);
                }
            }
        }
    }
}
