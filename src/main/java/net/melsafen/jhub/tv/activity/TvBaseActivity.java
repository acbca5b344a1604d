/*
 * Base for the TV screens. Each one is logged with EventTracker when it is created. The search key
 * opens TvSearchActivity and passes the subclass's theme name as the PARAM_THEME extra.
 */
package net.melsafen.jhub.tv.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import net.melsafen.jhub.tracking.EventTracker;

public abstract class TvBaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventTracker.trackObject(this, this);
	}

	/**
	 * Each subclass answers this from the fragment in its own layout.
	 */
	protected abstract String getThemeName();

	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent(this, TvSearchActivity.class);
		intent.putExtra("PARAM_THEME", getThemeName());
		startActivity(intent);
		return true;
	}

}
