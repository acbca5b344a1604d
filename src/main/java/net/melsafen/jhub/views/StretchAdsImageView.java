/*
 * Loads an advertisement bitmap by id, either through AdCache or by downloading it on a
 * DownloadThread, then shows it in a freshly built ImageView sized to the configured maximums.
 * loadImage records the current ad id and clears the view. Every result path, cached or
 * downloaded, compares its id with that field, so late results for an earlier ad are dropped. A
 * decoded bitmap is stored in the shared bitmap field, sized by updateSize, and handed to the
 * handler as message 0, which builds and shows the image view. Message 1 signals failure, and the
 * callback changes nothing for it.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.download.http.DownloadEvent;
import app.download.http.DownloadListener;
import app.download.http.Request;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.imaging.cache.AdCache;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.resource.ResourceLoader;

/**
 * Shows an advertisement image scaled to the configured maximum size.
 */
public class StretchAdsImageView extends LinearLayout {

    /**
     * A value of -1 means unset. A max height of -1 turns sizing off, 0 means fit to width, and
     * any other value is the target height.
     */
    protected int maxHeightPX = -1, maxWidthPX = -1;
    /**
     * Decoded bitmap waiting to be shown; the handler clears it after display.
     */
    protected Bitmap bitmap;
    /**
     * Built without an explicit Looper, so its callback runs on the thread that constructed the
     * view.
     */
    protected final Handler handler;

    /**
     * Target ImageView size computed by updateSize; width is -1 when no sizing applies.
     */
    private int width, height;

    long adId;
    protected Context context;
    /**
     * Set once the handler has shown an image; resetView never clears it.
     */
    protected boolean drawn;
    private DrawListener drawListener;
    private ImageView imageView;

    public StretchAdsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LoggerFactory.getInstance().getLogger("StretchAdsImageView");
        handler =
                new Handler(
                        new Handler.Callback() {
                            public boolean handleMessage(Message msg) {
                                // Each message 0 rebuilds the single child ImageView, so earlier
                                // children are removed first.
                                if (msg.what == 0) {
                                    removeAllViews();
                                    imageView = new ImageView(StretchAdsImageView.this.context);
                                    imageView.setLayoutParams(
                                            new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.MATCH_PARENT));
                                    addView(imageView);
                                    ((ViewGroup) getParent()).setVisibility(View.VISIBLE);
                                    imageView.setImageBitmap(bitmap);
                                    imageView.setVisibility(View.VISIBLE);
                                    // Only with a max height set are the computed width and height
                                    // applied; otherwise the image fills this layout.
                                    if (maxHeightPX != -1) {
                                        imageView.getLayoutParams().height = height;
                                        imageView.getLayoutParams().width = width;
                                        imageView.requestLayout();
                                    }
                                    // The draw listener receives the computed width. Because that
                                    // width is -1 when sizing is off, the listener is skipped in
                                    // that case.
                                    if (width != -1 && drawListener != null && bitmap != null) {
                                        drawListener.onImageDrawn(width);
                                    }
                                    drawn = true;
                                    // After this the ImageView is the only holder of the bitmap,
                                    // and getBitmap reads it from there.
                                    bitmap = null;
                                }
                                return true;
                            }
                        });
        maxHeightPX = -1;
        maxWidthPX = -1;
        setGravity(Gravity.CENTER);
    }

    private void updateSize() {
        // Example with a 600x300 bitmap and max height 200: the width becomes 600 * 200 / 300 =
        // 400. If the available width is 360, the width is capped to 360 and the height recomputed
        // as round(360 * 300 / 600) = 180.
        width = -1;
        if (maxHeightPX != -1) {
            if (maxHeightPX != 0) {
                height = Math.round(maxHeightPX);
                width = Math.round((bitmap.getWidth() * height / (float) bitmap.getHeight()));
                float availWidth =
                        maxWidthPX != -1
                                ? maxWidthPX
                                : getContext().getResources().getDisplayMetrics().widthPixels;

                if (width > availWidth) {
                    width = (int) availWidth;
                    height =
                            Math.round(
                                    (float) (width * bitmap.getHeight() / (float) bitmap.getWidth()));
                }
            } else {
                // A max height of 0 ignores the height limit: with no max width on a 1080-pixel
                // screen, the same bitmap becomes 1080 by 540.
                width = maxWidthPX != -1 ? maxWidthPX : getContext().getResources().getDisplayMetrics().widthPixels;
                height = Math.round(
                        (float) (width * bitmap.getHeight() / (float) bitmap.getWidth()));
            }
        }
    }

    /**
     * Repeats the load for the last id with no explicit URL.
     */
    public void reload() {
        this.load(adId);
    }

    protected void resetView(Context context) {
        // Stores the context that the handler uses to create the next ImageView.
        this.context = context;
        removeAllViews();
        bitmap = null;
        invalidate();
    }

    public void onBitmapLoaded(Bitmap bitmap, long adId) {
        // Results for any id other than the one from the latest loadImage call are ignored.
        if (adId == this.adId) {
            if (bitmap == null) {
                handler.sendEmptyMessage(1);
            } else {
                this.bitmap = bitmap;
                updateSize();
                Message message = new Message();
                message.what = 0;
                handler.sendMessage(message);
            }
        }
    }

    public void load(Long adId) {
        loadImage(adId, null);
    }

    protected void startDownload(Long adId, String url) {
        DownloadThread downloadThread = new DownloadThread(adId, url);
        downloadThread.start();
    }

    public void loadImage(final Long adId, final String url) {
        // Set before anything else so that results from earlier loads fail the id checks in
        // onBitmapLoaded and onEvent.
        this.adId = adId;
        resetView(getContext());
        // A cache hit returns without downloading. If loading from the cache throws, failure is
        // signalled and the download runs anyway.
        if (AdCache.contains(adId)) {
            try {
                AdCache.loadInto(adId.longValue(), this);
                return;
            } catch (Exception ignore) {
                handler.sendEmptyMessage(1);
            }
        }
        startDownload(adId, url);
    }

    public Bitmap getBitmap() {
        // Returns null when no image has been shown yet or the drawable is not a BitmapDrawable,
        // because any exception is swallowed.
        try {
            return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * One thread per load that fetches the image bytes and decodes them.
     */
    private class DownloadThread extends Thread implements DownloadListener {

        private Long adId;
        private String url;

        public DownloadThread(Long adId, String url) {
            this.adId = adId;
            this.url = url;
        }

        private String getUrl() {
            // An explicit URL wins; otherwise the ad's URL comes from ServerUrls.
            if (url != null) return url;
            return ServerUrls.adImageUrl(adId.longValue());
        }

        @Override
        public void onEvent(final Request request, DownloadEvent downloadEvent) {

            if (downloadEvent.equals(DownloadEvent.COMPLETE)) {

                // The bytes are decoded only while this download is still for the current ad.
                if (adId.longValue() == StretchAdsImageView.this.adId) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 stores two bytes per pixel and has no alpha channel.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap =
                            BitmapFactory.decodeByteArray(
                                    request.getOutputBytes(), 0, request.getOutputBytes().length, options);
                    if (bitmap == null) {
                        handler.sendEmptyMessage(1);
                    } else {
                        StretchAdsImageView.this.updateSize();

                        Message message = new Message();
                        message.what = 0;
                        handler.sendMessage(message);
                    }
                }

                // The bytes are cached even for stale downloads, so a later load of that id can
                // skip the network.
                AdCache.put(adId, request.getOutputBytes());
            } else if (downloadEvent.equals(DownloadEvent.FAIL)
                    || downloadEvent.equals(DownloadEvent.CANCEL)) {
                // Failed and cancelled downloads both post message 1, which leaves the cleared
                // view empty.
                handler.sendEmptyMessage(1);
            }
        }

        @Override
        public void run() {
            final Request request = new Request(getUrl(), Request.HttpMethod.GET);
            // loadImage has already cleared the view; the request runs here, off the main thread.
            new ResourceLoader(request, DownloadThread.this).runSynchronously();
        }
    }

    /**
     * Read by updateSize when a bitmap arrives, so it affects only bitmaps that arrive after this
     * call.
     */
    public void setMaxHeightPX(int maxHeightPX) {
        this.maxHeightPX = maxHeightPX;
    }

    public void setMaxWidthPX(int maxWidthPX) {
        this.maxWidthPX = maxWidthPX;
    }

    public void setOnDrawListener(DrawListener drawListener) {
        this.drawListener = drawListener;
    }

    public interface DrawListener {
        public void onImageDrawn(int width);
    }
}
