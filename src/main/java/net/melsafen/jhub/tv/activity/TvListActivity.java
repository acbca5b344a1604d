/*
 * Shows the tv_list layout and reports the list fragment's theme for searches started from this
 * screen.
 */
package net.melsafen.jhub.tv.activity;

import android.os.Bundle;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.tv.fragment.TvListFragment;

public class TvListActivity extends TvBaseActivity {

	private TvListFragment listFragment;
	
	@Override
	protected String getThemeName() {
		return listFragment.getTheme();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tv_list);
		// The lookup is null unless list_frame in tv_list holds the TvListFragment, and then
		// getThemeName fails.
		listFragment = (TvListFragment) getSupportFragmentManager().findFragmentById(R.id.list_frame);
	}
	

}
