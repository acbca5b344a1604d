/*
 * Carries download lifecycle signals to a DownloadListener. Each event is identified by an integer
 * code, and Downloader builds new instances from the codes of the shared constants. Progress
 * events also carry percent, speed and byte counts, which update overwrites in place so that one
 * instance can be reused across callbacks.
 */
package app.download.http;

import java.io.Serializable;

public class DownloadEvent implements Serializable, Cloneable {
    /**
     * Codes 0 to 5 report outcomes and progress of a transfer, and codes 10 to 12 report phases of
     * the request itself.
     */
    public static final DownloadEvent START = new DownloadEvent(0);
    public static final DownloadEvent COMPLETE = new DownloadEvent(1);
    public static final DownloadEvent FAIL = new DownloadEvent(2);
    public static final DownloadEvent PROGRESS = new DownloadEvent(3);
    public static final DownloadEvent CANCEL = new DownloadEvent(4);
    public static final DownloadEvent MISMATCH = new DownloadEvent(5);
    public static final DownloadEvent CONNECTING = new DownloadEvent(10);
    public static final DownloadEvent RESPONSE = new DownloadEvent(11);
    public static final DownloadEvent UPLOADING = new DownloadEvent(12);


    public long bytesDone;
    public long speed;
    public int percent;
    public DownloadEvent(int code) {
        this.code = code;
    }

    public DownloadEvent(int code, long totalBytes) {
        this.code = code;
        this.totalBytes = totalBytes;
    }

    public int code;
    public long totalBytes;

    /**
     * Mutates and returns this same object, so a listener that keeps a progress event sees it
     * change on the next callback.
     */
    public DownloadEvent update(int percent, long speed, long bytesDone) {
        this.percent = percent;
        this.speed = speed;
        this.bytesDone = bytesDone;
        return this;
    }

    public DownloadEvent update(int percent, long speed, long bytesDone, String game) {
        this.percent = percent;
        this.speed = speed;
        this.bytesDone = bytesDone;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DownloadEvent) {
            DownloadEvent c1 = (DownloadEvent) obj;
            if ((c1).code == (code)) {
                return true;
            }
        }
        return false;
    }
}
