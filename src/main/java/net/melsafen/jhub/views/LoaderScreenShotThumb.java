/*
 * Shows a downloadable thumbnail in a single curved image view and keeps a copy in the app cache
 * directory. load stores the item's keys, initView replaces the child with a fresh hidden image
 * view, and loadImage either decodes the cached file or starts a ResourceLoader. When a download
 * completes, onEvent decodes the bytes, posts message 0 to show the bitmap, then writes the bytes
 * under the same cache name so the next load of that item skips the network. After setMaxHeight,
 * the decoders work out a size that the handler applies to the view.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import app.download.http.DownloadEvent;
import app.download.http.DownloadListener;
import app.download.http.Request;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.resource.ResourceLoader;

public class LoaderScreenShotThumb extends LinearLayout implements DownloadListener {

	protected ResourceLoader task;
	private Context context;
	private CurveAppCompatImageView imageView;
	private Bitmap bitmap;
	private boolean loaded;
	private Long itemId;
	private Long subId;
	private String subType;

	private String contentType;
	private LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("LoaderScreenImageView");
	private int index;
	private int width;
	private int height;

	/**
	 * Only message 0 changes the view; message 1, sent on cancel, failure or an undecodable image,
	 * is consumed with no effect.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				imageView.setImageBitmap(bitmap);
				// The fields are applied crosswise: width holds maxHeight and becomes the view
				// height, and height holds the scaled width and becomes the view width. With
				// maxHeight 100, a 400x800 bitmap and density 2, the view is 200 px high and 100
				// px wide.
				if (maxHeight != -1) {
					imageView.getLayoutParams().height = (int) (width * getResources().getDisplayMetrics().density);
					imageView.getLayoutParams().width = (int) (height * getResources().getDisplayMetrics().density);
					imageView.requestLayout();
				}
				imageView.setVisibility(View.VISIBLE);
				loaded = true;
			}
			return true;
		}
	});
	/**
	 * -1 means no size is forced, so the image view keeps its match-parent layout.
	 */
	private int maxHeight = -1;

	public LoaderScreenShotThumb(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void loadImage() {
		File file;

		File filesDir = JHubApp.me.getCacheDir();
		// With subType "thumb", contentType "APP", item 12, sub 0 and index 3 the file is
		// thumbAPP12_0_3.jpg. saveToCache writes to the same name.
		file = new File(filesDir.getAbsolutePath() + "/" + subType + contentType + itemId + "_" + subId + "_" + index + ".jpg");

		try {
			// A reused view cancels its previous request first, so its image can't reach this item.
			if (task != null)
				task.cancel();

			if (file.exists()) {
				loadBitmapFile(file);
				if (bitmap != null) {
					handler.sendEmptyMessage(0);
				} else {
					// A file that exists but won't decode is deleted, so the next load downloads
					// the image again instead of failing on the same file.
					file.delete();
					handler.sendEmptyMessage(1);
				}
			} else {

				String url = ServerUrls.shareCardUrl(contentType, subType, itemId, index, subId);
				Request request = new Request(url, Request.HttpMethod.GET);

				task = new ResourceLoader(request, this);
				task.start();
			}
		} catch (Throwable e) {
			logger.error("Unable to load thumb screen file in any way", e);
		}
	}

	private void loadBitmapFile(File file) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			if (maxHeight != -1 && bitmap != null) {
				width = maxHeight;
				// This scales the width to keep the aspect ratio at a height of maxHeight:
				// 400*100/800 gives 50. The product is computed in int, and the division truncates
				// before rounding.
				height = Math.round(bitmap.getWidth() * width / (long) bitmap.getHeight());
			}
		} catch (Throwable e) {
			logger.error("failed creating drawable from cache stream.", e);
		}
	}

	/**
	 * Uses the same decoding and sizing as loadBitmapFile, applied to the downloaded bytes.
	 */
	private void decodeBytes(byte[] outputBytes) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeByteArray(outputBytes, 0, outputBytes.length, options);
			if (maxHeight != -1 && bitmap != null) {
				width = maxHeight;
				height = Math.round(bitmap.getWidth() * width / (long) bitmap.getHeight());
			}
		} catch (Throwable e) {
			logger.error("failed creating drawable from cache stream.", e);
		}
	}

	private void saveToCache(byte[] outputBytes) {
		File filesDir = JHubApp.me.getCacheDir();
		FileOutputStream out;
		try {
			out = new FileOutputStream(filesDir.getAbsolutePath() + "/" + subType + contentType + itemId + "_" + subId + "_" + index + ".jpg");
			out.write(outputBytes);
			out.flush();
			out.close();
		} catch (Exception e) {
			logger.error("Unable to write screen file into the cache", e);
		}
	}

	protected void initView(Context c) {
		context = c;
		imageView = new CurveAppCompatImageView(context);
		imageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		setGravity(Gravity.CENTER);
		// Removing the children makes each load start from one hidden view. Clearing bitmap means
		// a failed load never shows the previous item's image, because message 0 is posted only
		// for a non-null bitmap.
		removeAllViews();
		addView(imageView);

		bitmap = null;
		imageView.setVisibility(View.GONE);

		invalidate();
	}

	@Override
	public void onEvent(Request request, DownloadEvent event) {
		if (event.equals(DownloadEvent.START)) {

		} else if (event.equals(DownloadEvent.PROGRESS)) {

		} else if (event.equals(DownloadEvent.COMPLETE)) {
			if (request.getOutputBytes() != null)
				decodeBytes(request.getOutputBytes());
			if (bitmap != null) {
				// The view update is posted before the cache write, so a failed write is only
				// logged and the image still shows.
				handler.sendEmptyMessage(0);
				saveToCache(request.getOutputBytes());
				return;
			}
			handler.sendEmptyMessage(1);
		} else if (event.equals(DownloadEvent.CANCEL)) {
			handler.sendEmptyMessage(1);
		} else if (event.equals(DownloadEvent.FAIL)) {
			handler.sendEmptyMessage(1);
		}

	}

	public void load(String imageType, Long itemId, Long subId, int index, String subType) {
		this.index = index;
		this.itemId = itemId;
		if (subId != null)
			this.subId = subId;
		else
			this.subId = 0L;
		this.subType = subType;
		contentType = imageType;
		initView(getContext());
		loadImage();
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Takes effect only for images decoded afterwards, because the sizes are computed while
	 * decoding.
	 */
	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}
}
