/*
 * Shows a bid-based ad and reports its tracking URLs. When the row attaches, each impression URL
 * and the burl are requested once and then cleared from the bid. Each click requests every click
 * URL before the base holder handles the click. All requests go through DownloadService, and their
 * results are only logged.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

import app.download.http.DownloadEvent;
import app.download.http.DownloadListener;
import app.download.http.Request;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.jstore.service.DownloadService;

public class AdsBidViewHolder extends AdsBaseHolder {

    private LoggerFactory.Logger logger = LoggerFactory.getDefault().getLogger("AdsPictureRTBViewHolder");

    public AdsBidViewHolder(View itemView) {
        super(itemView);

    }

    /**
     * Click URLs are never cleared, so every click sends all of them again. The loop is skipped
     * when there is no bid or no click URL list.
     */
    private void sendClickTracking() {
        if (ads.getSonBid() != null && ads.getSonBid().getClickUrls() != null) {
            for (String url : ads.getSonBid().getClickUrls())
                track(url, "AdsBidId: " + ads.getSonBid().getId() + " ClickUrls");
        }
    }

    /**
     * Starts a download of the URL and logs only the two final outcomes. Any other event is
     * ignored, and nothing is retried.
     */
    private void track(String url, final String label) {
        DownloadService.download(url, new DownloadListener() {
            @Override
            public void onEvent(Request req, DownloadEvent event) {
                if (event.equals(DownloadEvent.COMPLETE))
                    logger.info(label + " success");
                else if (event.equals(DownloadEvent.FAIL))
                    logger.info(label + " fail! " + req.statusCode + " " + req.url);
            }
        });
    }

    @Override
    public void onAttach() {
        // Nulling the impression list and the burl after sending them means a later attach of the
        // same ad object sends nothing more. This keeps each impression counted once even when the
        // row scrolls back into view.
        if (ads.getSonBid() != null) {
            if (ads.getSonBid().getImpressionUrls() != null) {
                for (String url : ads.getSonBid().getImpressionUrls())
                    track(url, "AdsBidId: " + ads.getSonBid().getId() + " ImpressionUrl");
                ads.getSonBid().setImpressionUrls(null);
            }

            if (ads.getSonBid().getBurl() != null) {
                track(ads.getSonBid().getBurl(), "AdsBidId: " + ads.getSonBid().getId() + " Burl");
                ads.getSonBid().setBurl(null);
            }

        }
    }

    @Override
    public void loadImage() {
        // The hash of the bid id, widened to a long, serves as the image key for this picture.
        if (ads.getSonBid() != null)
            adsImage.loadImage((long) ads.getSonBid().getId().hashCode(), ads.getSonBid().getLandscapeUrl());
    }

    @Override
    public void onClick(View v) {
        // Tracking is fired before the base click handling, so it is sent even if the base handler
        // leaves the screen.
        sendClickTracking();

        super.onClick(v);
    }

}
