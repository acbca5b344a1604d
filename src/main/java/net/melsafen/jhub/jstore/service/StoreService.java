package net.melsafen.jhub.jstore.service;

import android.content.pm.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.util.ContentSyncer;

/**
 * Knows the packages installed on the device and fetches the covers of synced contents.
 */
public class StoreService {

    private static final LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("StoreService");
    private static StoreService instance;

    public static synchronized StoreService getInstance() {
        if (instance == null)
            instance = new StoreService();
        return instance;
    }

    /** Position of the package among the installed ones, or -1 when it is not installed. */
    public int indexOf(String packageName) {
        List<String> names = new ArrayList<>();
        for (PackageInfo info : JHubApp.me.getPackageManager().getInstalledPackages(0))
            names.add(info.packageName);
        return names.indexOf(packageName);
    }

    /** Downloads the cover at coverUrl and keeps it as the content's cover; a failure only logs. */
    public static void updateContent(Content content, String coverUrl) {
        try (InputStream in = new URL(coverUrl).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            new ContentSyncer().saveCover(content, out.toByteArray());
        } catch (Exception e) {
            log.warn("Unable to fetch cover " + coverUrl, e);
        }
    }
}
