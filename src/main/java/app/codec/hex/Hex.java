/*
 * Hex-encodes a byte array, or a slice of it, into a new byte array by running one shared
 * HexEncoder into an in-memory stream.
 */
package app.codec.hex;

import java.io.ByteArrayOutputStream;

/**
 * Utility class for hex encoding byte data.
 */
public class Hex {
    private static final Encoder encoder = new HexEncoder();

    public static byte[] encode(byte[] data) {
        return encode(data, 0, data.length);
    }

    public static byte[] encode(byte[] data, int off, int length) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        try {
            encoder.encode(data, off, length, bOut);
        } catch (Exception e) {
            // Any encoder failure, checked or not, becomes an unchecked EncoderException carrying
            // the original.
            throw new EncoderException("exception encoding Hex string: " + e.getMessage(), e);
        }

        return bOut.toByteArray();
    }
}
