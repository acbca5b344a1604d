package net.melsafen.jhub.util;

import android.graphics.Bitmap;

/** An entry of BookLoader's image cache: the decoded bitmap, or null when decoding failed. */
public class CachedBitmap {
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
