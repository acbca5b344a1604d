/*
 * Loads page thumbnails into ImageViews off the UI thread. display tags the view with the thumb's
 * path, queues a DecodeTask on a one-thread executor and shows a placeholder. The task decodes the
 * bitmap and posts ApplyBitmap to the UI thread. Every step checks viewTags through isStale and
 * drops a result whose view now carries another path.
 */
package net.melsafen.jhub.k.requests;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.download.logging.LoggerFactory.Logger;
import app.download.logging.LoggerFactory;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.PageThumb;
import net.melsafen.jhub.util.BookProxy;

public class PageThumbLoader {

	static Logger log = LoggerFactory.getInstance().getLogger("logger");

	/**
	 * Weak keys keep the map from holding views alive, and the synchronized wrapper covers calls
	 * from both the worker thread and the UI thread.
	 */
	private Map<ImageView, String> viewTags = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	BookProxy bookLoader;

	ExecutorService executor;

	public PageThumbLoader(BookProxy bookLoader, Context context) {
		this.bookLoader = bookLoader;
		executor = Executors.newFixedThreadPool(1);
	}

	private Bitmap decodeThumb(PageThumb thumb) {
		try {

			// Thumb indexes are 1-based, so index 1 reads domChapters element 0; the chapter icon
			// is loaded once to test it and again to use it.
			if (bookLoader.loadImage(
					bookLoader.getTableOfContents().domChapters.get(thumb.getIndex()-1).icon) != null) {
				Bitmap bitmap = bookLoader.loadImage(bookLoader
						.getTableOfContents().domChapters.get(thumb.getIndex()-1).icon);
				thumb.setIcon(bitmap);

			} else if (thumb.getIndex() - 1 == 0) {
				// Index 1 with no chapter icon falls back to the book cover.
				Bitmap bitmap =  bookLoader.getCover();
				thumb.setIcon(bitmap);

			}

			// When neither branch sets an icon, this returns whatever icon the thumb already held.
			return thumb.getIcon();

		} catch (Throwable e) {
			log.error("getBitmap", e);
		}

		return null;
	}

	private void submitLoad(final PageThumb thumb, final ImageView view) {

		final ThumbRequest request = new ThumbRequest(thumb, view);

		executor.submit(new DecodeTask(request));
	}

	public void display(PageThumb thumb, ImageView view) {
		viewTags.put(view, thumb.getPath());
		submitLoad(thumb, view);
		view.setImageResource(R.drawable.bg_content);
	}

	boolean isStale(ThumbRequest request) {
		String s = viewTags.get(request.view);
		if (s == null || !s.equals(request.thumb.getPath()))
			return true;
		return false;
	}

	private class ThumbRequest {
		public PageThumb thumb;
		public ImageView view;

		public ThumbRequest(PageThumb thumb, ImageView view) {
			this.thumb = thumb;
			this.view = view;
		}
	}

	class DecodeTask implements Runnable {
		ThumbRequest request;

		DecodeTask(ThumbRequest r) {
			request = r;
		}

		public void run() {
			
			// The check runs before and after the decode, so work for a retagged view is skipped
			// and its result discarded.
			if (isStale(request)) {
				return;
			}

			Bitmap bitmap = decodeThumb(request.thumb);

			if (isStale(request)) {
				return;
			}
			ApplyBitmap applyBitmap = new ApplyBitmap(bitmap, request);

			((Activity) request.view.getContext()).runOnUiThread(applyBitmap);

		}
	}

	// Used to display bitmap in the UI thread
	class ApplyBitmap implements Runnable {
		Bitmap bitmap;
		ThumbRequest request;

		public ApplyBitmap(Bitmap b, ThumbRequest photoToLoad) {
			bitmap = b;
			request = photoToLoad;
		}

		public void run() {
			// The check runs once more on the UI thread because display may have retagged the view
			// while this was queued; a null bitmap leaves the placeholder.
			if (isStale(request)) {
				return;
			}
			if (bitmap != null)
				request.view.setImageBitmap(bitmap);
		}
	}
}
