/*
 * Shows the tv_dashboard layout and reports the movie dashboard fragment's theme when the user
 * starts a search from here.
 */
package net.melsafen.jhub.tv.activity;

import android.os.Bundle;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.tv.fragment.TvMovieDashboardFragment;

public class TvDashboardActivity extends TvBaseActivity {

	private TvMovieDashboardFragment dashboardFragment;
	
	@Override
	protected String getThemeName() {
		return dashboardFragment.getTheme();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tv_dashboard);
		// The lookup is null unless dashboard_frame in tv_dashboard holds a
		// TvMovieDashboardFragment, and then getThemeName throws.
		dashboardFragment = (TvMovieDashboardFragment) getSupportFragmentManager().findFragmentById(R.id.dashboard_frame);
	}

}
