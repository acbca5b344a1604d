package net.melsafen.jhub.imaging.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.views.StretchAdsImageView;

/**
 * Downloaded ad images, kept as files in the app's cache directory by ad id.
 */
public class AdCache {

    private static File file(long adId) {
        return new File(JHubApp.me.getCacheDir(), "ad_" + adId);
    }

    public static boolean contains(long adId) {
        return file(adId).exists();
    }

    /** Gives the cached image to the view; a file that won't decode is dropped and throws. */
    public static void loadInto(long adId, StretchAdsImageView view) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(file(adId).getAbsolutePath(), options);
        if (bitmap == null) {
            file(adId).delete();
            throw new IOException("undecodable ad image " + adId);
        }
        view.onBitmapLoaded(bitmap, adId);
    }

    public static void put(long adId, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(file(adId))) {
            out.write(data);
        } catch (IOException e) {
            LoggerFactory.getInstance().getLogger("AdCache").error("unable to cache ad " + adId, e);
        }
    }
}
