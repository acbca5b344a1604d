/*
 * Resolves a short link passed as the "url" extra by requesting it once without following
 * redirects, then opens the Location target of a 301 or 302 response. onCreate shows a progress
 * view, and the request runs on a background thread. Any other status, a missing header or an
 * exception logs the error, shows a connection-error toast and finishes. openUrl sends the target
 * to this app when one of its activities handles it, otherwise to any matching app, and finishes
 * either way.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.views.Toaster;

public class ShortenerActivity extends TaskRootActivity {
	/**
	 * Set once in onCreate and read by the background thread.
	 */
	private String url;
	Logger logger = LoggerFactory.getInstance().getLogger("ShortenerActivity");
	
	private void openUrl(String url) {
		try {
			logger.debug("Launching url: " + url);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse(url));

			boolean isInternal = false;
		    // If an activity of this package handles the URL, setPackage pins the intent to this
		    // app so no other handler is chosen.
		    List<ResolveInfo> list = getPackageManager().queryIntentActivities(i, 0);
		 
		    if ( list!=null )
		        for (ResolveInfo rInfo : list)
		            if ( rInfo.activityInfo.packageName.equals(getPackageName()) ) {
		                isInternal = true;
		                break;
		            }

		    if (isInternal)
		    	i.setPackage(getPackageName());
		    
			startActivity(i);
		} catch (Throwable th) {
			logger.error("there is no activity to manage url: " + this.url, th);
		}
		// Finishes whether or not the launch succeeded.
		finish();
	}
	
	private void resolveUrl() {
		showProgress(true);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The 30-second connect and read timeouts limit how long the progress view can
					// stay up.
					HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
					httpURLConnection.setConnectTimeout(30000);
					httpURLConnection.setReadTimeout(30000);
					httpURLConnection.setDefaultUseCaches(false);
					httpURLConnection.setUseCaches(false);
					httpURLConnection.setAllowUserInteraction(false);
					// Redirects are not followed, so the Location header of the first response can
					// be read.
					httpURLConnection.setInstanceFollowRedirects(false);
					httpURLConnection.setRequestMethod("GET");
					httpURLConnection.setRequestProperty("Accept-Encoding", "deflate");
					httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
					httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
					httpURLConnection.connect();
					int r = httpURLConnection.getResponseCode();
					String newUrl=null;
					// Only 301 and 302 count. For example, a 200 logs "error code: 200", leaves
					// newUrl null and ends in the IOException below; a 303 or 307 fails the same
					// way.
					if (r==HttpURLConnection.HTTP_MOVED_PERM || r==HttpURLConnection.HTTP_MOVED_TEMP){
						newUrl=httpURLConnection.getHeaderField("Location");
					}else{
						logger.error("error code: " +r);
					}

					if (newUrl == null)
						throw new IOException("Could not get url");
					
					openUrl(newUrl);
				} catch (final Throwable th) {
					logger.error(th.getMessage(), th);
					
					// No toast is shown once the activity is already finishing.
					if (!isFinishing())
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toaster.makeText(ShortenerActivity.this, R.string.error_connecting, Toast.LENGTH_SHORT).show();
								finish();
							}
						});
				}
			}
		}).start();
	}
	
	public void showProgress(final boolean visible) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				findViewById(R.id.progressOnscreen).setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityThemeHelper.applyTranslucentStatus(this); 
		setTheme(R.style.global_dialog);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shortener_activity);
		
		try {
			// A missing extra leaves url null, so new URL throws in the thread and the error toast
			// follows.
			this.url = getIntent().getStringExtra("url");
			logger.debug("data is " + url);
			
			resolveUrl();
		} catch (Throwable th) {
			Toaster.makeText(this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

}
