/*
 * run copies the page from the address ServerUrls builds out of the type and the thumb's uuid and
 * path into a .part file beside the target. It renames that file into place only after the body is
 * fully read, so the final path never holds a partial page. cancel is meant to be called from
 * another thread, and the loop checks the volatile flag before writing each chunk.
 */
package net.melsafen.jhub.jstore.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.download.http.DownloadEvent;
import net.melsafen.jhub.content.model.PageThumb;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.ui.PageThumbListener;

/**
 * Downloads one page of a magazine or newspaper into its content folder, reporting START,
 * PROGRESS and then COMPLETE, FAIL or CANCEL to the listener. A failed or cancelled page leaves no
 * file behind.
 */
public class DownloadTask implements Runnable {

    private final PageThumb thumb;
    private final PageThumbListener listener;
    private final String type;
    private volatile boolean cancelled;

    public DownloadTask(PageThumb thumb, PageThumbListener listener, String type) {
        this.thumb = thumb;
        this.listener = listener;
        this.type = type;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        File file = FileStorage.getContentFile(thumb.getUuid(), thumb.getPath());
        File part = new File(file.getPath() + ".part");
        listener.onPage(thumb, DownloadEvent.START);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(
                    ServerUrls.contentUrl(type, thumb.getUuid() + "/" + thumb.getPath())).openConnection();
            // getContentLength is -1 when the server sends no length, and then no PROGRESS events
            // go out.
            long total = conn.getContentLength(), done = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (cancelled) {
                        part.delete();
                        listener.onPage(thumb, DownloadEvent.CANCEL);
                        return;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    // done * 100 is worked out as a long, so large pages cannot overflow: 4096 of
                    // 8192 bytes gives 50.
                    if (total > 0)
                        listener.onPage(thumb, new DownloadEvent(3, total).update((int) (done * 100 / total), 0, done));
                }
            }
            // renameTo only returns false, so throwing here sends that case through the same
            // cleanup and FAIL as any other error.
            if (!part.renameTo(file))
                throw new java.io.IOException("rename failed");
            listener.onPage(thumb, DownloadEvent.COMPLETE);
        } catch (Exception e) {
            part.delete();
            listener.onPage(thumb, DownloadEvent.FAIL);
        }
    }
}
