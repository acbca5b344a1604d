/*
 * Fetches pictures over HTTP on a shared pool of three threads and keeps the decoded bitmaps in a
 * size-bounded memory cache keyed by URL. submit answers from the cache when it can and otherwise
 * falls back to add, which queues load. load decodes the stream, caches a success, and reports
 * through the request's DownloadStatus and listener. The request's running flag is read and
 * written only while synchronized on the request, so one request is not loaded twice at once.
 */
package net.melsafen.jhub.components.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.download.logging.LoggerFactory;

/**
 * Loads pictures on a few background threads and keeps the loaded ones in memory by URL.
 */
public class DownloadQueue {

    private static final LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("DownloadQueue");
    private static DownloadQueue instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * The budget is 16 << 20 = 16,777,216 bytes, counted by each bitmap's byte size. About sixteen
     * 512×512 ARGB_8888 bitmaps (1,048,576 bytes each) fit before the least recently used one is
     * evicted.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 << 20) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * Created lazily on the first call; synchronized so two threads cannot each build an instance.
     */
    public static synchronized DownloadQueue getInstance() {
        if (instance == null)
            instance = new DownloadQueue();
        return instance;
    }

    /** Hands the request's status to its listener and queues the download unless it is running. */
    public void add(final PictureRequest request) {
        // The listener hears the current status even when the request is already running and
        // nothing new is queued.
        request.listener.onStatus(request.status);
        synchronized (request) {
            if (request.running)
                return;
            request.running = true;
        }
        executor.execute(new Runnable() {
            public void run() {
                load(request);
            }
        });
    }

    /** Like add, but a picture already in memory is given at once. */
    public void submit(PictureRequest request) {
        Bitmap bitmap = cache.get(request.url);
        if (bitmap == null) {
            add(request);
            return;
        }
        // Served from memory: the status goes straight to 8 with the bitmap, and progress is
        // reported as complete (1 of 1) without using the pool or the running flag.
        request.status.set(8, bitmap);
        request.listener.onStatus(request.status);
        request.listener.onProgress((short) 1, (short) 1);
    }

    private void load(PictureRequest request) {
        Bitmap bitmap = null;
        // Set to 2 before the connection is opened.
        request.status.set(2, null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure (bad URL, network or stream error) is logged and leaves bitmap null, so
            // the request ends with status 16 instead of throwing on the pool thread.
            log.error("unable to load " + request.url, e);
        }
        // Only successful decodes are cached, since LruCache does not accept null values.
        if (bitmap != null)
            cache.put(request.url, bitmap);
        request.status.set(bitmap != null ? 8 : 16, bitmap);
        // Cleared before the final progress call, so the listener may add the same request again
        // from inside that call.
        synchronized (request) {
            request.running = false;
        }
        request.listener.onProgress((short) 1, (short) 1);
    }
}
