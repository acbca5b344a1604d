package app.codec.hex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Translator interface for byte streams
 */
public interface Encoder {
    /**
     * encode the input data, writing the result to the passed in output stream.
     *
     * @param data the buffer containing the data to be encoded.
     * @param off  offset into the buffer to start encoding from.
     * @param len  the number of bytes to encode.
     * @param out  the output stream to be used.
     */
    public int encode(byte[] data, int off, int len, OutputStream out) throws IOException;
}
