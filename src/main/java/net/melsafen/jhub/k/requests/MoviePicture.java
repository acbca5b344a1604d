/*
 * Rounded picture whose placeholder intrinsic size, before the bitmap is renderable, is 360 wide
 * by 180 high instead of the base 210 square; once the bitmap is loaded it reports the bitmap's
 * own size.
 */
package net.melsafen.jhub.k.requests;

import app.download.logging.LoggerFactory.Logger;
import app.download.logging.LoggerFactory;

import net.melsafen.jhub.loader.status.DownloadStatusListener;

public class MoviePicture extends RoundedPicture implements
		DownloadStatusListener {

	private static Logger log = LoggerFactory.getInstance().getLogger("MovieLazyPicture");

	public MoviePicture() {
		super();
	}

	@Override
	public int getIntrinsicHeight() {
		if (isRenderable()) {
			return source.getBitmap().getHeight();
		}
		return 180;
	}

	@Override
	public int getIntrinsicWidth() {
		if (isRenderable()) {
			return source.getBitmap().getWidth();
		}
		return 360;
	}
}
