/*
 * Provides the store's search screen: a query bar over seven pager tabs, one search fragment per
 * content kind plus an all-content tab. A submitted query is pushed to every BoughtFragment
 * through BoughtFragment.setQueryAll, and then the current page is reloaded through
 * BaseFragment.reloadAt. Swiping to a page reloads it too, and fragments attached later receive
 * the current text in onAttachFragment. The starting tab comes from the PARAM_THEME extra and any
 * starting text from the search extra. A ConnectivityWatcher and a PlayerDecorator register in
 * onResume and release in onPause.
 */
package net.melsafen.jhub.jstore.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.fragment.ABookSearchFragment;
import net.melsafen.jhub.jstore.fragment.AppSearchFragment;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.BookSearchFragment;
import net.melsafen.jhub.jstore.fragment.BoughtFragment;
import net.melsafen.jhub.jstore.fragment.GameSearchFragment;
import net.melsafen.jhub.jstore.fragment.GlobalSearchFragment;
import net.melsafen.jhub.jstore.fragment.MovieSearchFragment;
import net.melsafen.jhub.jstore.fragment.MusicSearchFragment;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;

@ScreenName("Search")
public class SearchSlidingActivity extends PagedActivity implements ReconnectListener {

	private EditText queryField;
	private ConnectivityWatcher tracker;

	private PlayerDecorator lifecycleHelper;

	public SearchSlidingActivity() {
		LoggerFactory.getInstance().log("SearchSlidingActivity");
	}

	/**
	 * Maps a PARAM_THEME value to a pager position in getItem's order, e.g. "MOVIE" gives 3, while
	 * "GLOBAL" and any unknown value fall to 6, the all-content tab. A null theme would throw in
	 * the string switch, so setupPager calls this only after TextUtils.isEmpty has ruled out null
	 * and empty.
	 */
	private int themeToTabIndex(String theme) {
		switch (theme) {
			case "BOOK":
				return 0;
			case "ABOOK":
				return 1;
			case "MUSIC":
				return 2;
			case "MOVIE":
				return 3;
			case "APP":
				return 4;
			case "GAME":
				return 5;
			case "GLOBAL":
			default:
				return 6;
		}
	}

	/**
	 * The query is stored on all BoughtFragments before the reload, so the reloaded tab already
	 * uses the new text.
	 */
	private void searchInTab(int tab, String query) {
		BoughtFragment.setQueryAll(getSupportFragmentManager(), query);
		selectTab(tab);
	}

	private void selectTab(int page) {
		BaseFragment.reloadAt(getSupportFragmentManager(), page);
	}

	/**
	 * Returns the trimmed text, or "" while the field has no text object or is not assigned yet.
	 * onAttachFragment can call this before onCreate sets queryField.
	 */
	private String getQuery() {
		if (queryField == null || queryField.getText() == null)
			return "";
		return queryField.getText().toString().trim();
	}

	private void submitSearch() {
		String query = getQuery();
		// Queries shorter than two characters after trimming get a toast instead, e.g. " a " trims
		// to "a" of length 1. A valid query hides the keyboard and goes to the tab currently
		// showing.
		if (query.trim().length() >= 2) {
			ViewUtils.hideKeyboard(getWindow().getDecorView().getRootView());
			searchInTab(getPager().getCurrentItem(), query);
		} else
			Toaster.makeText(this, getString(R.string.msg_short_search_string), Toast.LENGTH_SHORT).show();
	}

	private void setupPager() {
		ViewPager vp = getPager();

		vp.addOnPageChangeListener(pageListener);
		vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Selecting a tab by swipe or tap reloads it, so each page shows results for the
				// query last pushed to it.
				selectTab(position);
			}
		});
		vp.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {

			@Override
			public CharSequence getPageTitle(int position) {
				switch (position) {
					case 0:
						return getString(R.string.bottom_menu_book);
					case 1:
						return getString(R.string.bottom_menu_abook);
					case 2:
						return getString(R.string.bottom_menu_music);
					case 3:
						return getString(R.string.bottom_menu_movie);
					case 4:
						return getString(R.string.bottom_menu_app);
					case 5:
						return getString(R.string.bottom_menu_game);
					case 6:
						return getString(R.string.all_content);
				}
				return null;
			}

			@Override
			public Fragment getItem(int position) {
				switch (position) {
					case 0:
						return BookSearchFragment.newInstance(position);
					case 1:
						return ABookSearchFragment.newInstance(position);
					case 2:
						return MusicSearchFragment.newInstance(position);
					case 3:
						return MovieSearchFragment.newInstance(position);
					case 4:
						return AppSearchFragment.newInstance(position);
					case 5:
						return GameSearchFragment.newInstance(position);
					case 6:
						return GlobalSearchFragment.newInstance(position);
				}
				return null;
			}

			@Override
			public int getCount() {
				return 7;
			}
		});

		// A limit of 7 with only 7 pages keeps every page alive, so setQueryAll reaches each
		// search fragment and swiping does not rebuild them.
		vp.setOffscreenPageLimit(7);
		// Without a PARAM_THEME extra, the screen opens on the all-content tab at 6.
		vp.setCurrentItem(TextUtils.isEmpty(getIntent().getStringExtra("PARAM_THEME")) ? 6
				: themeToTabIndex(getIntent().getStringExtra("PARAM_THEME")));


		// Tab labels come from getPageTitle; setupWithViewPager needs the adapter set above.
		TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setupWithViewPager(vp);
		ViewUtils.styleTabs(tabLayout);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// A fragment attached after text was entered starts with that text; an empty field leaves
		// it untouched.
		String search = getQuery();
		if (fragment instanceof BoughtFragment && !TextUtils.isEmpty(search))
			((BoughtFragment) fragment).setQuery(search);
	}

	@Override
	protected ViewPager getPager() {
		return (ViewPager) findViewById(R.id.viewpager);
	}

	public void setupSearchBar() {

		findViewById(R.id.linTitleSearch).setVisibility(View.VISIBLE);

		View btnSearch = findViewById(R.id.btnDoSearch);
		btnSearch.setVisibility(View.VISIBLE);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitSearch();
			}
		});

		View imgClose = findViewById(R.id.btnTitleCloseSearch);
		imgClose.setVisibility(View.VISIBLE);
		imgClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate; onResume registers with it, so it must exist by then.
		tracker = new ConnectivityWatcher(this);

		// The theme is set before super.onCreate and setContentView so that it applies to the
		// inflated layout.
		setTheme(R.style.global);
		super.onCreate(savedInstanceState);
		ActivityThemeHelper.applyTranslucentStatus(this);
		setContentView(R.layout.search_slidingtabs_activity);

		setupSearchBar();

		queryField = (EditText) findViewById(R.id.editSearchTitle);
		queryField.setVisibility(View.VISIBLE);
		queryField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					submitSearch();
					handled = true;
				}
				return handled;
			}
		});
		// The starting text is written before setupPager, so fragments the pager attaches
		// afterwards pick it up through onAttachFragment.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("search"))) {
			queryField.setText(getIntent().getStringExtra("search"));
			// Places the cursor after the prefilled text.
			queryField.setSelection(getQuery().length());
		}
		setupPager();

		lifecycleHelper = new PlayerDecorator(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		lifecycleHelper = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		tracker.unregister(this);
		lifecycleHelper.unregisterReceivers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		tracker.register(this);
		lifecycleHelper.registerReceivers();
	}

	@Override
	public void refresh() {
		if (getPager() != null)
			selectTab(getPager().getCurrentItem());
	}
}
