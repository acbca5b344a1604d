/*
 * Shows one large screenshot or cover image for a content item in a relative layout, with a
 * centered progress view over it. loadScreenShot picks the download URL and hands a Request to
 * load. load builds the two child views once, shows any cached copy from the app cache directory
 * and starts a ResourceLoader with this view as listener. When the download completes, onEvent
 * decodes the bytes into the bitmap field and posts message 0, whose handler swaps the image in
 * and hides the progress view. The raw downloaded bytes stay readable through getData.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

import app.download.http.DownloadEvent;
import app.download.http.DownloadListener;
import app.download.http.Request;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.resource.ResourceLoader;

public class LoaderScreenShotBig extends RelativeLayout implements DownloadListener {

	private Long contentId;
	private Long subId;
	private int index;
	private byte[] data;
	private String contentType;
	private Context context;
	private View progressView;
	private ImageView imageView;
	private Bitmap bitmap;
	private boolean loaded;
	private LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("LoaderScreenShotView");

	/**
	 * The running download; load cancels the previous one before replacing it, and cancelLoad
	 * cancels it on request.
	 */
	private ResourceLoader task;

	public LoaderScreenShotBig(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A Handler built with only a callback binds to the looper of the thread that constructs the
	 * view, and onEvent posts through it so view changes run on that thread. Only message 0
	 * changes anything; message 1, sent on cancel, failure or a decode error, is consumed with no
	 * effect.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {

				imageView.setImageBitmap(bitmap);

				imageView.setVisibility(View.VISIBLE);

				progressView.setVisibility(View.GONE);
				loaded = true;
			}
			return true;
		}
	});

	private Bitmap loadBitmapFile(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel with no alpha, so a 1080x1920 image takes about 4.1 MB
		// instead of about 8.3 MB at ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	private void load(Context c, Request request) {

		if (task != null)
			task.cancel();

		context = c;
		// Children are built only when imageView is null: on first use, or after loadScreenShot
		// has cleared them for a new content id. Indexes 0 and 1 put the progress view above the
		// image.
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			progressView = LayoutInflater.from(getContext()).inflate(R.layout.merge_simple_progress, null);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			progressView.setLayoutParams(lp);

			addView(imageView, 0);
			addView(progressView, 1);
		}
		setGravity(Gravity.CENTER);

		// A bitmap kept from an earlier download of the same content id is shown at once, and no
		// request is started.
		if (bitmap != null) {
			handler.sendEmptyMessage(0);
		} else {
			progressView.setVisibility(View.VISIBLE);
			File filesDir = JHubApp.me.getCacheDir();
            File file = null;
            // For type "APP", content 12, sub 0 and index 3 the cache name is thumbAPP12_0_3.jpg,
            // while any other type uses w0u12v0. This view only reads these files and never writes
            // them.
            if("APP".equals(contentType)|| "GAME".equals(contentType) || "AUTHOR".equals(contentType)) {
                file = new File(filesDir.getAbsolutePath()
                        + "/thumb" + contentType + contentId + "_" + subId + "_" + index + ".jpg");
            } else {
                file = new File(filesDir.getAbsolutePath()
                        + "/w0u" + contentId + "v" + subId);
            }

			// Show the cached copy, if any, while the image downloads
			Bitmap cachedBitmap = null;
			try {
				if (file.exists()) {
					cachedBitmap = loadBitmapFile(file);
				}
			} catch (Throwable e) {
				logger.error("Unable to load thumb screen file in any way", e);
				System.gc();
			}

			if (cachedBitmap != null) {
				imageView.setImageBitmap(cachedBitmap);
			}

			imageView.setVisibility(View.VISIBLE);

			invalidate();

			task = new ResourceLoader(request, this);
			task.start();
		}
	}

	@Override
	public void onEvent(Request request, DownloadEvent event) {
		if (event.equals(DownloadEvent.START)) {

		} else if (event.equals(DownloadEvent.PROGRESS)) {

		} else if (event.equals(DownloadEvent.COMPLETE)) {
			data = request.getOutputBytes();

			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeByteArray(request.getOutputBytes(), 0, request.getOutputBytes().length, options);

				handler.sendEmptyMessage(0);
				return;
			} catch (Throwable e) {
			}

			handler.sendEmptyMessage(1);

		} else if (event.equals(DownloadEvent.CANCEL)) {
			handler.sendEmptyMessage(1);

		} else if (event.equals(DownloadEvent.FAIL)) {
			handler.sendEmptyMessage(1);

		}
	}

	public void cancelLoad(Long id) {
		// A call with any id other than the current content id does nothing.
		if (id.equals(contentId) && task != null) {
			task.cancel();
		}
	}

	public void loadScreenShot(Long contentId, Long subId, int i, String type, String title) {

		// A new content id drops the bitmap and child views so that load rebuilds them. The same
		// id keeps the bitmap, which lets load show it without a new download. contentId must not
		// be null, because equals is called on it.
		if (!contentId.equals(this.contentId)) {
			bitmap = null;
			imageView = null;
			progressView = null;
			removeAllViews();
		}

		this.index = i;
		this.contentId = contentId;
		// A null subId becomes 0, so cache names read "_0_" rather than "_null_".
		if (subId != null)
			this.subId = subId;
		else
			this.subId = 0L;
		contentType = type;

        // Share-card URLs for APP, GAME and AUTHOR carry the title, index and sub id. Any other
        // type asks for the cover by type and id only.
        String url = "APP".equals(contentType)|| "GAME".equals(contentType) || "AUTHOR".equals(contentType) ?
                ServerUrls.shareCardUrl(contentType, title, contentId, i,subId) :ServerUrls.coverUrl(type, contentId);
        Request request = new Request(url, Request.HttpMethod.GET);
		load(getContext(), request);
	}

	public byte[] getData() {
		return data;
	}

	public int getIndex() {
		return index;
	}
}
