/*
 * Shows the tv_category layout and reports the category fragment's theme for searches started from
 * this screen.
 */
package net.melsafen.jhub.tv.activity;

import android.os.Bundle;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.tv.fragment.TvCategoryFragment;

public class TvCategoryActivity extends TvBaseActivity {
	
	private TvCategoryFragment categoryFragment;
	
	@Override
	protected String getThemeName() {
		return categoryFragment.getTheme();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tv_category);
		// The lookup is null unless tv_category declares a TvCategoryFragment with id
		// category_frame, and then getThemeName throws.
		categoryFragment = (TvCategoryFragment) getSupportFragmentManager().findFragmentById(R.id.category_frame);
	}
	

}
