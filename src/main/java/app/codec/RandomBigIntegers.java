/*
 * Picks a random BigInteger in the inclusive range [min, max] by redrawing values of max's bit
 * length until one lands in range.
 */
package app.codec;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class RandomBigIntegers {
    private static final BigInteger ZERO = BigInteger.valueOf(0);

    public static BigInteger randomInRange(BigInteger min, BigInteger max, SecureRandom random) {
        int cmp = min.compareTo(max);
        if (cmp >= 0) {
            if (cmp > 0)
                throw new IllegalArgumentException("'min' may not be greater than 'max'");

            return min;
        }

        // A large min would reject most draws, so it samples [0, max - min] and shifts: 200..255
        // becomes 0..55 plus 200.
        if (min.bitLength() > max.bitLength() / 2)
            return randomInRange(ZERO, max.subtract(min), random).add(min);

        for (int i = 0; i < 1000; ++i) {
            BigInteger x = new BigInteger(max.bitLength(), random);
            if (x.compareTo(min) >= 0 && x.compareTo(max) <= 0)
                return x;
        }

        // fall back to a value one bit shorter than the range width, which always fits
        return new BigInteger(max.subtract(min).bitLength() - 1, random).add(min);
    }
}
