/*
 * Shows the tv_content layout and reports the content fragment's theme for searches started from
 * this screen.
 */
package net.melsafen.jhub.tv.activity;

import android.os.Bundle;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.tv.fragment.TvContentFragment;

public class TvContentActivity extends TvBaseActivity {

	private TvContentFragment contentFragment;
	
	@Override
	protected String getThemeName() {
		return contentFragment.getTheme();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tv_content);
		// The cast fails, or getThemeName throws, unless content_frame in tv_content holds a
		// TvContentFragment.
		contentFragment = (TvContentFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

}
