/*
 * Reads the whole patch and old file into memory, checks the 32-byte header, opens the three bzip2
 * blocks as streams, then rebuilds the new file in an array of the declared size and writes it in
 * one go; patch turns the checked IOException into an UncheckedIOException.
 */
package net.melsafen.jhub.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Applies a bsdiff patch (BSDIFF40: header, then bzip2 control, diff and extra blocks) to the
 * installed apk, giving the new apk.
 */
public class DiffPatchTool {

    public static void patch(String oldPath, String newPath, String patchPath) {
        try {
            apply(oldPath, newPath, patchPath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void apply(String oldPath, String newPath, String patchPath) throws IOException {
        byte[] patch = Files.readAllBytes(new File(patchPath).toPath());
        if (patch.length < 32 || !new String(patch, 0, 8, "US-ASCII").equals("BSDIFF40"))
            throw new IOException("not a bsdiff patch");
        // After the magic, the header holds the control length at offset 8, the diff length at 16
        // and the new size at 24.
        long ctrlLen = offtin(patch, 8), diffLen = offtin(patch, 16);
        int newSize = (int) offtin(patch, 24);
        if (ctrlLen < 0 || diffLen < 0 || newSize < 0 || 32 + ctrlLen + diffLen > patch.length)
            throw new IOException("corrupt patch");
        DataInputStream ctrl = block(patch, 32, (int) ctrlLen);
        DataInputStream diff = block(patch, 32 + (int) ctrlLen, (int) diffLen);
        // The extra block has no length field and runs to the end of the patch.
        DataInputStream extra = block(patch, 32 + (int) (ctrlLen + diffLen), patch.length - 32 - (int) (ctrlLen + diffLen));
        byte[] old;
        try (RandomAccessFile f = new RandomAccessFile(oldPath, "r")) {
            old = new byte[(int) f.length()];
            f.readFully(old);
        }
        byte[] out = new byte[newSize];
        byte[] c = new byte[24];
        int newPos = 0, oldPos = 0;
        while (newPos < newSize) {
            ctrl.readFully(c);
            // Each 24-byte control entry takes add bytes from diff, then copy bytes from extra,
            // then moves the old position by seek, which may be negative; e.g. add 3, copy 2, seek
            // -1 from 0 and 0 fills out[0..2] and out[3..4], leaving newPos 5 and oldPos 2.
            long add = offtin(c, 0), copy = offtin(c, 8), seek = offtin(c, 16);
            if (add < 0 || copy < 0 || newPos + add + copy > newSize)
                throw new IOException("corrupt patch");
            diff.readFully(out, newPos, (int) add);
            // The diff block holds differences to the old bytes at the same offset.
            for (int i = 0; i < add; i++) {
                // Byte addition wraps, so 0x02 plus 0xFF gives 0x01; positions outside the old
                // file leave the diff byte as it is.
                if (oldPos + i >= 0 && oldPos + i < old.length)
                    out[newPos + i] += old[oldPos + i];
            }
            newPos += add;
            oldPos += add;
            extra.readFully(out, newPos, (int) copy);
            newPos += copy;
            oldPos += seek;
        }
        try (FileOutputStream fos = new FileOutputStream(newPath)) {
            fos.write(out);
        }
    }

    private static DataInputStream block(byte[] data, int offset, int length) throws IOException {
        InputStream in = new BZip2CompressorInputStream(new ByteArrayInputStream(data, offset, length));
        return new DataInputStream(in);
    }

    /** An 8-byte little-endian value whose top bit is the sign. */
    private static long offtin(byte[] b, int o) {
        long y = b[o + 7] & 0x7F;
        for (int i = 6; i >= 0; i--) y = (y << 8) | (b[o + i] & 0xFF);
        // E.g. bytes 05 00 00 00 00 00 00 80 give 5 with the sign bit set, so -5.
        return (b[o + 7] & 0x80) != 0 ? -y : y;
    }
}
