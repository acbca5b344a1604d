/*
 * Runs one HTTP transfer. A subclass opens the response stream, and run copies it into the
 * request's output while sending START, PROGRESS and then a COMPLETE, MISMATCH, FAIL or CANCEL
 * event to the listener. start runs the transfer on a new thread and runSynchronously runs it on
 * the caller's thread. The volatile running flag blocks a second start while one is active, and
 * cancelled is polled between reads. Completion is judged from the byte count against the response
 * length and, when a file and an expected CRC32 are set, from the checksum.
 */
package app.download.http;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public abstract class Downloader implements Runnable {

    protected Request request;
    protected DownloadListener listener;
    protected volatile boolean cancelled;
    protected volatile boolean synchronous;
    protected volatile boolean running = false;

    public Downloader(Request req, DownloadListener listener) {
        this.request = req;
        this.listener = listener;
    }

    /**
     * Returns the CRC32 of the whole file, read in 10 KB blocks, or null if any exception occurs;
     * checksumMatches treats null as a match.
     */
    private Long computeChecksum(File file) {
        try {
            Checksum checksum = new CRC32();

            byte[] buf = new byte[1024 * 10];

            InputStream fileInStream = new FileInputStream(file);
            int len = 0;
            while (-1 != (len = fileInStream.read(buf, 0, buf.length))) {
                checksum.update(buf, 0, len);
            }
            return checksum.getValue();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each params value is cast to String, so a non-String value throws ClassCastException; the
     * values are appended as encoded query parameters and the full URL is returned.
     */
    protected String buildUrl(Request req) {
        Uri.Builder b = Uri.parse(req.url).buildUpon();
        if (req.params != null) {
            for (String key : req.params.keySet()) {
                b.appendQueryParameter(key, (String) req.params.get(key));
            }
        }
        return b.build().toString();
    }

    /**
     * Collects the stream until it ends, is cancelled or the thread is interrupted, and decodes
     * the bytes with the platform default charset. An interrupt also sets cancelled.
     */
    protected String readString(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int b;
        while (!cancelled) {
            b = in.read(buffer);
            if (b == -1)
                break;
            Thread.yield();
            if (Thread.currentThread().isInterrupted()) {
                cancelled = true;
                break;
            }
            baos.write(buffer, 0, b);
        }
        return new String(baos.toByteArray());
    }

    protected abstract void onCancelled();

    /**
     * Handles parameters the same way as buildUrl but returns only the encoded query part, without
     * scheme, host or path.
     */
    protected String buildEncodedQuery(Request req) {
        Uri.Builder b = Uri.parse(req.url).buildUpon();
        if (req.params != null) {
            for (String key : req.params.keySet()) {
                b.appendQueryParameter(key, (String) req.params.get(key));
            }
        }
        return b.build().getEncodedQuery();
    }

    /**
     * Has effect only while running. start and runSynchronously reset cancelled, so an earlier
     * cancel is lost.
     */
    public void cancel() {
        if (running)
            cancelled = true;
    }

    protected abstract InputStream openStream(Request request);

    /**
     * Returns false only when a file and a nonzero expected checksum are both set and the file's
     * computed CRC32 differs from it; an unreadable file counts as a match.
     */
    protected boolean checksumMatches() {
        Long checksum;
        if (request.file != null && request.expectedChecksum != 0
                && ((checksum = computeChecksum(request.file)) != null)) {
            return !(checksum != request.expectedChecksum);
        } else
            return true;
    }

    protected abstract void onFinished();

    /**
     * Clears cancelled before the thread starts, so a cancel from an earlier run does not stop
     * this one; a call made while running does nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            cancelled = false;
            new Thread(this).start();
        }
    }

    /**
     * Runs on the caller's thread. synchronous stays true afterwards, which lets a
     * DownloadException thrown inside run reach this caller.
     */
    public void runSynchronously() {
        if (!running) {
            synchronous = true;
            running = true;
            cancelled = false;
            run();
        }
    }

    @Override
    public void run() {
        // Sent before the stream is opened, so listeners see START even when the connection fails.
        listener.onEvent(request, new DownloadEvent(DownloadEvent.START.code));
        InputStream is = null;
        try {
            try {
                is = openStream(request);
                // Without a caller-supplied output the body is kept in memory, where
                // Request.getOutputBytes can read it.
                if (request.output == null) {
                    request.output = new ByteArrayOutputStream();
                }

                if (is != null) {
                    byte[] buf = new byte[1024 * 10];
                    int len = 0;
                    // Counting starts at the resume offset so that percent reflects the whole
                    // file, while byteCount counts only this session's bytes for the speed.
                    long current = (request.resumeOffset == -1 ? 0 : request.resumeOffset), byteCount = 0;
                    long ts = System.currentTimeMillis() / 1000, td = 0;

                    DownloadEvent event = new DownloadEvent(DownloadEvent.PROGRESS.code, request.contentLength);
                    int counter = 0;
                    while (!cancelled && (-1 != (len = is.read(buf)))) {
                        Thread.yield();
                        if (Thread.currentThread().isInterrupted()) {
                            cancelled = true;
                            break;
                        }

                        current += len;
                        byteCount += len;

                        request.output.write(buf, 0, len);

                        // Speed is this session's bytes divided by whole elapsed seconds plus one,
                        // which avoids division by zero: 50000 bytes after 4 seconds gives 50000 /
                        // 5 = 10000 per second.
                        td = (System.currentTimeMillis() / 1000);
                        // With a known length, percent is current * 100 / contentLength, so 2500
                        // of 10000 bytes gives 25. Without one, percent is a counter cycling
                        // through 0 to 98.
                        if (request.contentLength > 0) {
                            listener.onEvent(request, event
                                    .update(((int) ((current * 100) / request.contentLength)),
                                            byteCount / ((td - ts + 1)), current));
                        } else {
                            listener.onEvent(request, event.update(counter++ % 99, byteCount / ((td - ts + 1)),
                                    current));
                        }


                    }
                    if (!cancelled) {
                        request.output.flush();
                        request.output.close();
                        // With gzip the bytes read are decompressed, so they cannot be compared
                        // with the response length, and the same holds when no length is known. In
                        // that case the checksum alone decides, except that an unknown length of
                        // -1 without gzip completes with no check.
                        if (request.acceptGzip || request.contentLength <= 0) {
                            if (request.acceptGzip || request.contentLength != -1) {
                                if (checksumMatches())
                                    listener.onEvent(request,
                                            new DownloadEvent(DownloadEvent.COMPLETE.code));
                                else
                                    listener.onEvent(request,
                                            new DownloadEvent(DownloadEvent.MISMATCH.code));
                            } else {
                                listener.onEvent(request,
                                        new DownloadEvent(DownloadEvent.COMPLETE.code));
                            }
                        } else {
                            // With a known length and no gzip, an exact match still needs the
                            // checksum to pass, more bytes than announced give MISMATCH and fewer
                            // give FAIL.
                            if (current == request.contentLength) {
                                if (checksumMatches())
                                    listener.onEvent(request,
                                            new DownloadEvent(DownloadEvent.COMPLETE.code));
                                else
                                    listener.onEvent(request,
                                            new DownloadEvent(DownloadEvent.MISMATCH.code));
                            } else if (current > request.contentLength) {
                                listener.onEvent(request,
                                        new DownloadEvent(DownloadEvent.MISMATCH.code));
                            } else if (current < request.contentLength) {
                                listener.onEvent(request, new DownloadEvent(DownloadEvent.FAIL.code));
                            }
                        }
                    } else {
                        // onCancelled runs before the CANCEL event is sent.
                        onCancelled();
                        listener.onEvent(request, new DownloadEvent(DownloadEvent.CANCEL.code));
                    }
                } else {

                        // openStream returned no stream, as the POST downloaders do for a non-200
                        // status.
                        listener.onEvent(request, new DownloadEvent(DownloadEvent.FAIL.code));



                }
            } finally {
                // Runs after success, cancellation and exceptions alike: it closes the stream,
                // calls onFinished and clears running so that start can be called again.
                try {
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                }
                onFinished();
                running = false;
            }
        } catch (Throwable t) {
            // Any error is recorded on the request. In synchronous mode a DownloadException is
            // rethrown without a FAIL event; every other throwable, including the RuntimeException
            // wrappers from the POST downloaders, is logged and reported as FAIL.
            request.exception = t;
            if (synchronous && t instanceof DownloadException)
                throw (RuntimeException) t;
            Log.e("Downloader", "Unable to Download ", t);
            listener.onEvent(request, new DownloadEvent(DownloadEvent.FAIL.code));
        }
    }
}
