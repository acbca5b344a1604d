/*
 * CacheUtils subclass built from a request and a download listener, opening streams exactly as the
 * parent does.
 */
package net.melsafen.jhub.resource;

import app.download.http.CacheUtils;
import app.download.http.DownloadListener;
import app.download.http.Request;
import app.download.logging.LoggerFactory;

import java.io.InputStream;

public class ResourceLoader extends CacheUtils {

	public ResourceLoader(Request request, DownloadListener downloadListener) {
		super(request, downloadListener);
		LoggerFactory.getInstance().getLogger("");
	}

	/**
	 * Pure delegation to CacheUtils.openStream with the same request.
	 */
	@Override
	protected InputStream openStream(Request request) {
		return super.openStream(request);
	}

}
