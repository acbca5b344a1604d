/*
 * Turns bytes into hex text on a stream, as two lower-case digit bytes per input byte, and returns
 * the count written.
 */
package app.codec.hex;

import java.io.IOException;
import java.io.OutputStream;

/** Writes each byte as two lower-case hex digits. */
public class HexEncoder implements Encoder {

    private static final byte[] DIGITS = "0123456789abcdef".getBytes();

    public int encode(byte[] data, int off, int len, OutputStream out) throws IOException {
        for (int i = off; i < off + len; i++) {
            // The mask drops the sign extension of a negative byte: 0xA5 shifts to 0xFFFFFFFA,
            // then masks to 0xA, giving 'a'.
            out.write(DIGITS[(data[i] >> 4) & 0xf]);
            out.write(DIGITS[data[i] & 0xf]);
        }
        return len * 2;
    }
}
