/*
 * Drawable that shows a bitmap fetched through the DownloadQueue singleton. The load methods build
 * a PictureRequest, mostly with this drawable as its listener, and hand it to the queue. onStatus
 * stores the returned DownloadStatus in source, onProgress schedules a redraw on the main thread,
 * and draw paints the bitmap scaled to the width and height set by the caller. Until source is in
 * state 8 nothing is painted, and state 16 makes draw resubmit the last request.
 */
package net.melsafen.jhub.k.requests;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import app.download.logging.LoggerFactory.Logger;
import app.download.logging.LoggerFactory;

import net.melsafen.jhub.components.download.DownloadQueue;
import net.melsafen.jhub.loader.status.DownloadStatus;
import net.melsafen.jhub.loader.status.DownloadStatusListener;
import net.melsafen.jhub.components.download.PictureRequest;
import net.melsafen.jhub.ui.ActionListener;

public class LazyPictureDrawable extends BitmapDrawable implements
		DownloadStatusListener {

	private static Logger log = LoggerFactory.getInstance().getLogger("LazyPicture");

	protected int height;

	protected int width;
	/**
	 * One Paint serves every instance and subclass; subclasses set their shader on it before each
	 * draw.
	 */
	protected static Paint paint;

	static {
		paint = new Paint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}

	protected DownloadStatus source;
	/**
	 * Last request built, kept so resubmit can send it again.
	 */
	protected PictureRequest request;

	private ActionListener listener;

	public LazyPictureDrawable() {
		super();
	}

	public DownloadStatus getSource() {
		return source;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void loadById(Long id) {
		enqueueCached(id, null, null, 3);
	}

	public void loadByIdAndType(Long id, int type) {
		request = new PictureRequest(id, null, null, type, this);
		DownloadQueue.getInstance().submit(request);
	}

	public void loadWithName(Long id, String name, Long version) {
		enqueueCached(id, name, version, 7);
	}

	/**
	 * Unlike most load methods, this one uses the queue's add instead of submit.
	 */
	public void enqueue(Long id, String name, Long version, int type) {
		request = new PictureRequest(id, name, version, type, this);
		DownloadQueue.getInstance().add(request);
	}

	/**
	 * The request reports to the given listener instead of to this drawable.
	 */
	public void enqueueWithCallback(Long id, String name, Long version,
			int type, DownloadStatusListener listener) {
		request = new PictureRequest(id, name, version, type, listener);
		DownloadQueue.getInstance().submit(request);
	}

	/**
	 * The keyed request with type 6 is passed to both add and submit.
	 */
	public void loadByKey(String key) {
		request = new PictureRequest(key, 6, this);
		DownloadQueue.getInstance().add(request);
		DownloadQueue.getInstance().submit(request);
	}

	@Override
	public void onStatus(DownloadStatus status) {
		source = status;
	}

	public void setActionListener(ActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onProgress(short code, short action) {
		try {
			if (isRenderable()) {
				// Posting through a main-looper Handler makes invalidateSelf run on the main
				// thread, whatever thread reports the progress.
				Handler refresh = new Handler(Looper.getMainLooper());
				refresh.post(new Runnable() {
					public void run() {
						invalidateSelf();
					}
				});
			}
		} catch (Exception e) {
			log.error("unable to invalidate self ", e);
		}
	}

	public int getHeight2() {
		return height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth2() {
		return width;
	}

	public void notifyListener() {
		if (listener != null) {
			listener.onAction();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (isRenderable()) {
			Matrix mMatrix = new Matrix();
			// Stretches each axis to the set size separately: a 100 x 50 target over a 200 x 100
			// bitmap gives 0.5 on both axes.
			mMatrix.setScale(getWidth2() / (float) getIntrinsicWidth(),
					getHeight2() / (float) getIntrinsicHeight(), 0f, 0f);
			canvas.drawBitmap(source.getBitmap(), mMatrix, paint);
			notifyListener();
		} else {
			// The bitmap is not yet drawable; state 16 sends the stored request again.
			if (source.getState() == 16) {
				resubmit();
			}
		}
	}

	/**
	 * Dereferences source, which only onStatus assigns; calling this before a status arrives
	 * throws NullPointerException.
	 */
	public boolean isRenderable() {
		return source.getState() == 8;
	}

	public void loadCategory(Long version) {
		enqueueCached(version, "category", null, 8);
	}

	public void loadWithNameCached(Long version, String name, Long imageVersion) {
		enqueueCached(version, name, imageVersion, 7);
	}

	public void enqueueCached(Long version, String name, Long imageVersion,
			int type) {
		request = new PictureRequest(version, name, imageVersion, type, this);
		DownloadQueue.getInstance().submit(request);
	}

	@Override
	public int getIntrinsicHeight() {
		if (isRenderable()) {
			return source.getBitmap().getHeight();
		}
		// Fallback size of 210 until the bitmap is ready.
		return 210;
	}

	@Override
	public int getIntrinsicWidth() {
		if (isRenderable()) {
			return source.getBitmap().getWidth();
		}
		return 210;
	}

	public void resubmit() {
		DownloadQueue.getInstance().submit(request);
	}
}
