/*
 * Shows the about screen as swipeable tabs of bundled HTML pages in a ViewPager with a TabLayout.
 * The tab layout depends on Constants.TWO: four tabs with the UGC terms first when it equals 2,
 * otherwise three. adjustPageIndex, getCount, getPageTitle and getItem must all agree on that
 * layout. The opening tab comes from the last path segment of the intent's data URI, and a
 * PlayerDecorator registers its receivers only while the activity is resumed.
 */
package net.melsafen.jhub.jstore.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.fragment.HtmlFragment;
import net.melsafen.jhub.util.ViewUtils;

@ScreenName("About")
public class AboutSlidingActivity extends PagedActivity {

	/**
	 * Converts a four-tab index into the current layout; in the three-tab layout, "rules" index 1
	 * becomes 0 and the default about index 3 becomes 2.
	 */
	private int adjustPageIndex(int i) {
		if (Constants.TWO == 2)
			return i;
		// without the UGC terms tab every page sits one position to the left
		return i - 1;
	}

	@Override
	protected ViewPager getPager() {
		return (ViewPager) findViewById(R.id.viewpager);
	}

	protected void initViews() {
		setContentView(R.layout.slidingtabs_activity);
		((TextView) findViewById(R.id.textTitle)).setText(getString(R.string.about_parshub) + " (" + ViewUtils.getVersionName() + ")");
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		ViewPager v = getPager();
		v.setAdapter(new SlidingPagerAdapter(getSupportFragmentManager()));
		// A limit of 4 covers every other page in either layout, so all tabs stay created while
		// swiping.
		v.setOffscreenPageLimit(4);
		// Falls back to the about tab when there is no URI or its segment matches no case.
		int initialpage = adjustPageIndex(3);

		Uri uri = ViewUtils.normalizeUri(getIntent().getData());
		if (uri != null) {
			// The segment is lowercased first, so "Rules" and "rules" choose the same tab; unknown
			// segments keep the default.
			switch (uri.getLastPathSegment().toLowerCase()) {
			case "ugcrules":
				initialpage = adjustPageIndex(0);
				break;
			case "rules":
				initialpage = adjustPageIndex(1);
				break;
			case "changes":
				initialpage = adjustPageIndex(2);
				break;
			case "about":
				initialpage = adjustPageIndex(3);
				break;
			default:
				break;
			}
		}
		v.setCurrentItem(initialpage);
		TabLayout tabs = (TabLayout) findViewById(R.id.sliding_tabs);
		tabs.setupWithViewPager(v);

		ViewUtils.styleTabs(tabs);
		v.addOnPageChangeListener(pageListener);
	}

	class SlidingPagerAdapter extends FragmentStatePagerAdapter {

		SlidingPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Must match the branches in getPageTitle and getItem, or the pager asks for positions
			// those methods don't handle.
			return Constants.TWO == 2 ? 4 : 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (Constants.TWO == 2) {
				if (position == 0) {
					return getString(R.string.ugc_terms);
				} else if (position == 1) {
					return getString(R.string.terms);
				} else if (position == 2) {
					return getString(R.string.version_changes);
				} else if (position == 3) {
					return getString(R.string.parshub);
				}
			} else {
				if (position == 0) {
					return getString(R.string.terms);
				} else if (position == 1) {
					return getString(R.string.version_changes);
				} else if(position == 2){
					return getString(R.string.parshub);
				}
			}

			// Reached only for a position outside the current tab count.
			return "";
		}

		@Override
		public Fragment getItem(int position) {
			if (Constants.TWO == 2) {
				if (position == 0) {
					// The position is passed along with the asset path, so each fragment knows its
					// own index.
					return HtmlFragment.newInstance(position, "html/ugc_terms.html");
				} else if (position == 1) {
					return HtmlFragment.newInstance(position, "html/signup_terms.html");
				} else if (position == 2) {
					return HtmlFragment.newInstance(position, "html/all_update_log.html");
				} else if (position == 3) {
					return HtmlFragment.newInstance(position, "html/about.html");
				}
			} else {
				if (position == 0) {
					return HtmlFragment.newInstance(position, "html/signup_terms.html");
				} else if (position == 1) {
					return HtmlFragment.newInstance(position, "html/all_update_log.html");
				} else if (position == 2) {
					return HtmlFragment.newInstance(position, "html/about.html");
				}
			}
			// Reached only for a position beyond getCount.
			return null;
		}
	}

	protected PlayerDecorator helper;

	public AboutSlidingActivity() {
		LoggerFactory.getInstance().getLogger("AboutSlidingActivity");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.global);
		ActivityThemeHelper.applyTranslucentStatus(this);
		initViews();
		// Created after initViews; onResume runs after onCreate, so helper is already set when
		// registerReceivers is first called.
		helper = new PlayerDecorator(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared after super.onDestroy, once no further onPause or onResume can use it.
		helper = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here pairs with registering in onResume, so receivers are active only
		// while the screen is in front.
		helper.unregisterReceivers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		helper.registerReceivers();
	}

}
