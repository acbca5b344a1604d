package net.melsafen.jhub.loader.status;

/**
 * Told of a picture request's status object when the request is queued, and again (on the loading
 * thread) each time the request ends, loaded or failed.
 */
public interface DownloadStatusListener {

    void onStatus(DownloadStatus status);

    void onProgress(short maxProgress, short progress);
}
