/*
 * Hashes and compares byte arrays by content, treating null as its own value: null hashes to 0 and
 * equals only null.
 */
package app.codec;

public final class ByteArrays {
    public static int hash(byte[] src) {
        if (src == null)
            return 0;

        int result = src.length + 1;

        for (int i = src.length - 1; i >= 0; i--)
            result = result * 257 ^ src[i];

        return result;
    }

    public static boolean areEqual(byte[] left, byte[] right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        if (left.length != right.length) return false;

        for (int i = 0; i != left.length; i++)
            if (left[i] != right[i]) return false;

        return true;
    }
}
