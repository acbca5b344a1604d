/*
 * Receives every event of a request, on whichever thread runs the downloader.
 */
package app.download.http;

public interface DownloadListener {
    public void onEvent(Request req, DownloadEvent event);
}
