/*
 * Receives download status updates for an overview row's image. onStatus keeps the latest status,
 * and each progress call checks whether that status's state equals 8; when it does, it posts a
 * NotifyStatusRunnable to the main looper to show the bitmap.
 */
package net.melsafen.jhub.tv.fragment;

import android.os.Handler;
import android.os.Looper;

import androidx.leanback.widget.DetailsOverviewRow;

import net.melsafen.jhub.loader.status.DownloadStatus;
import net.melsafen.jhub.loader.status.DownloadStatusListener;

class StatusCallback implements DownloadStatusListener {

    final TvContentFragment fragment;
    final DetailsOverviewRow row;
    DownloadStatus status;

    StatusCallback(TvContentFragment fragment, DetailsOverviewRow row) {
        this.fragment = fragment;
        this.row = row;
    }

    @Override
    public void onStatus(DownloadStatus downloadStatus) {
        status = downloadStatus;
    }

    @Override
    public void onProgress(short maxProgress, short progress) {
        // Any exception is swallowed and this update skipped, including the one thrown when
        // progress arrives before onStatus has set a status.
        try {
            if (isReady())
                new Handler(Looper.getMainLooper()).post(new NotifyStatusRunnable(StatusCallback.this));
        } catch (Exception ex) {
        }
    }

    public boolean isReady() {
        return status.getState() == 8;
    }
}
