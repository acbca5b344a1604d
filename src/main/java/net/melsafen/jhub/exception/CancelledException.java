/*
 * Cancellation DownloadException whose detail "timeout" becomes "CancelledThreadException:
 * timeout".
 */
package net.melsafen.jhub.exception;

import app.download.http.DownloadException;

public class CancelledException extends DownloadException {

    public CancelledException(String detailMessage) {
        super("CancelledThreadException: " + detailMessage);
    }

}
