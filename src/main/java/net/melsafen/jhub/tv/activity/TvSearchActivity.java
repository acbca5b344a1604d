/*
 * Hosts the search fragment and routes remote input to it. A left press with no results moves
 * focus to the search bar. The search key opens a fresh search screen when results are showing,
 * and otherwise starts recognition.
 */
package net.melsafen.jhub.tv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.tv.fragment.TvSearchFragment;

public class TvSearchActivity extends TvBaseActivity {

	private TvSearchFragment searchFragment;

	@Override
	protected String getThemeName() {
		return searchFragment.getTheme();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tv_search);

		searchFragment = (TvSearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// There is only one case, so no break is needed, and the key still reaches the default
		// handling below after focus moves.
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (!searchFragment.hasResults()) {
				searchFragment.focusSearchBar();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onSearchRequested() {
		// When results are showing, a new search screen is stacked with the same theme instead of
		// restarting recognition here.
		if (searchFragment.hasResults()) {
			Intent intent = new Intent(this, TvSearchActivity.class);
			intent.putExtra("PARAM_THEME", getThemeName());
			startActivity(intent);
		} else {
			searchFragment.startRecognition();
		}
		return true;
	}

}
