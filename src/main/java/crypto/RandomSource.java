/*
 * Fills new arrays of the requested length from one shared SecureRandom; a frame's four random
 * nonce bytes come from here.
 */
package crypto;

import java.security.SecureRandom;

/** Cryptographically strong random bytes. */
public final class RandomSource {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
