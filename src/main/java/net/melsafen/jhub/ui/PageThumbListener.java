/*
 * Callback that receives a PageThumb together with its DownloadEvent.
 */
package net.melsafen.jhub.ui;

import net.melsafen.jhub.content.model.PageThumb;
import app.download.http.DownloadEvent;

public interface PageThumbListener {
    public void onPage(PageThumb pageThumb, DownloadEvent event);
}
