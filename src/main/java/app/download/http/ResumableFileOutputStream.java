package app.download.http;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes into an existing file from a block boundary without truncating it. Bytes past the new end
 * remain. Mode "rws" syncs content and metadata on every write.
 */
public class ResumableFileOutputStream extends OutputStream {
    private RandomAccessFile file;

    public ResumableFileOutputStream(File target) throws IOException {
        file = new RandomAccessFile(target, "rws");
        // resume from the last complete 10 KB block
        file.seek(target.length() / 10240 * 10240);

    }

    /** Starts the file again, empty, from byte 0 (the server sent the whole file). */
    public void restart() throws IOException {
        file.setLength(0);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    @Override
    public void write(int oneByte) throws IOException {
        file.write(oneByte);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        file.write(buffer);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        file.write(buffer, offset, count);
    }
}
