/*
 * Hand-builds a one-triple BSDIFF40 patch, a 32-byte header followed by bzip2 blocks for control,
 * diff and extra, writes it beside the old file in a temp directory, and checks that
 * DiffPatchTool.patch produces the expected new file.
 */
package net.melsafen.jhub.util;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Test;

public class DiffPatchToolTest {

    private static byte[] bz(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream bz = new BZip2CompressorOutputStream(out)) {
            bz.write(data);
        }
        return out.toByteArray();
    }

    /**
     * Writes v as eight little-endian bytes of its magnitude, with the sign in the top bit of the
     * last byte; put(b, 0, -3) gives 03 00 00 00 00 00 00 80.
     */
    private static void put(byte[] b, int o, long v) {
        long m = Math.abs(v);
        for (int i = 0; i < 8; i++) b[o + i] = (byte) (m >>> (8 * i));
        if (v < 0) b[o + 7] |= (byte) 0x80;
    }

    @Test
    public void patchAddsDiffToOldBytesThenCopiesExtra() throws Exception {
        byte[] old = "hello world".getBytes("US-ASCII");
        byte[] expected = "hellO world!!".getBytes("US-ASCII");
        byte[] ctrl = new byte[24];
        // Control triple: add 11 diff bytes onto the old bytes, copy 2 extra bytes, then seek 0.
        put(ctrl, 0, 11);
        put(ctrl, 8, 2);
        put(ctrl, 16, 0);
        byte[] diff = new byte[11];
        // Only index 4 differs, and 'O' minus 'o' is -32, so diff holds 0xE0 there and zero
        // elsewhere.
        for (int i = 0; i < 11; i++) diff[i] = (byte) (expected[i] - old[i]);
        byte[] c = bz(ctrl), d = bz(diff), e = bz("!!".getBytes("US-ASCII"));
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        byte[] header = new byte[32];
        System.arraycopy("BSDIFF40".getBytes("US-ASCII"), 0, header, 0, 8);
        put(header, 8, c.length);
        put(header, 16, d.length);
        put(header, 24, expected.length);
        patch.write(header);
        patch.write(c);
        patch.write(d);
        patch.write(e);
        File dir = Files.createTempDirectory("patch").toFile();
        File oldFile = new File(dir, "old"), newFile = new File(dir, "new"), patchFile = new File(dir, "p");
        Files.write(oldFile.toPath(), old);
        Files.write(patchFile.toPath(), patch.toByteArray());
        DiffPatchTool.patch(oldFile.getPath(), newFile.getPath(), patchFile.getPath());
        assertArrayEquals(expected, Files.readAllBytes(newFile.toPath()));
    }
}
