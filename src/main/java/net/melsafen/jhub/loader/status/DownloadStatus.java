package net.melsafen.jhub.loader.status;

import android.graphics.Bitmap;

/**
 * State of one picture download: 1 waiting, 2 loading, 8 loaded (the bitmap is set), 16 failed.
 */
public class DownloadStatus {

    private volatile int state = 1;
    private volatile Bitmap bitmap;

    public int getState() {
        return state;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void set(int state, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.state = state;
    }
}
