/*
 * Shows the tv_collection layout and reports the collection fragment's theme when the search key
 * is pressed here.
 */
package net.melsafen.jhub.tv.activity;

import android.os.Bundle;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.tv.fragment.TvCollectionFragment;

public class TvCollectionActivity extends TvBaseActivity {

	private TvCollectionFragment collectionFragment;
	
	@Override
	protected String getThemeName() {
		return collectionFragment.getTheme();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tv_collection);
		// The lookup is null unless tv_collection holds a fragment with id collection_frame, and
		// then getThemeName fails.
		collectionFragment = (TvCollectionFragment) getSupportFragmentManager().findFragmentById(R.id.collection_frame);
	}
	

}
