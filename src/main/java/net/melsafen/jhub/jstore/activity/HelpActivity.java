/*
 * Shows one HTML help page in a fragment. The title and asset come from a deep link's "title" and
 * "html" query parameters, or otherwise from the PARAM_TITLE and PARAM_ASSET_RES extras.
 */
package net.melsafen.jhub.jstore.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.fragment.HtmlFragment;
import net.melsafen.jhub.util.ViewUtils;

public class HelpActivity extends TaskRootFragmentActivity {

	private String htmlAsset;
	private String pageTitle;

	private void showHelpFragment() {
		((TextView) findViewById(R.id.textTitle)).setText(pageTitle);

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		// Adds the HELP fragment only when none exists, so after recreation the restored fragment
		// is reused instead of being added twice.
		if (getSupportFragmentManager().findFragmentByTag("HELP") == null) {
			Fragment f = HtmlFragment.newInstance(0, htmlAsset);
			ft.add(R.id.fragment_container, f, "HELP");
		}
		ft.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme and translucent status bar are applied before super.onCreate and before the
		// layout is set.
		setTheme(R.style.global);
		ActivityThemeHelper.applyTranslucentStatus(this);

		Uri data = ViewUtils.normalizeUri(getIntent().getData());
		// A link URI takes precedence over the intent extras.
		if (data != null) {
			data.getHost();
			pageTitle = data.getQueryParameter("title");
			htmlAsset = data.getQueryParameter("html");
		} else {
			htmlAsset = getIntent().getStringExtra("PARAM_ASSET_RES");
			pageTitle = getIntent().getStringExtra("PARAM_TITLE");
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);

		showHelpFragment();
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		// The back button closes the activity directly.
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
