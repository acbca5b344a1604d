/*
 * Copies a file into the location that ObbFileHelper.FileStorage.fileFor resolves from a category
 * id and a file name, moving the bytes with a FileChannel transfer instead of a read/write loop.
 */
package net.melsafen.jhub.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import net.melsafen.jhub.service.ObbFileHelper;

public class FileUtil {

    /**
     * Copies the file to the storage location resolved for the given id and name.
     *
     * @param file source file.
     */
    public void copyFileToCache(File file, String fileName, long categoryId) throws IOException {
        // The destination depends on both categoryId and fileName, and opening a FileOutputStream
        // without append truncates any file already there.
        File fileDestination = ObbFileHelper.FileStorage.fileFor(categoryId, fileName);

        FileInputStream sourceStream = null;
        FileOutputStream destinationStream = null;

        FileChannel source = null;
        FileChannel destination = null;
        try {
            destinationStream = new FileOutputStream(fileDestination);
            sourceStream = new FileInputStream(file);
            destination = destinationStream.getChannel();
            source = sourceStream.getChannel();
            // Asks for the whole source in one transfer, from offset 0 up to the size the channel
            // reports.
            source.transferTo(0, source.size(), destination);
        } finally {
            // The finally block closes whichever channels were obtained, including when the
            // transfer throws, so the IOException still reaches the caller.
            if (destination != null) {
                destination.close();
            }
            if (source != null) {
                source.close();
            }
        }
    }

}
