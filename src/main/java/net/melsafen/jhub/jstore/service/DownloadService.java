package net.melsafen.jhub.jstore.service;

import app.download.http.CacheUtils;
import app.download.http.DownloadListener;
import app.download.http.Request;

/**
 * One-off HTTP GETs whose answer only matters to the listener, such as an ad's tracking addresses.
 */
public class DownloadService {

    /** Fetches the address on a thread of its own; the listener hears how it went. */
    public static void download(String url, DownloadListener listener) {
        new CacheUtils(new Request(url, Request.HttpMethod.GET), listener).start();
    }
}
