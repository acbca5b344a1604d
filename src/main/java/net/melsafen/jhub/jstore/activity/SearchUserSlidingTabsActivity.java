/*
 * Shows a person search with two pager tabs, contacts at 0 and username at 1, and opens on the
 * username tab. onCreate builds an AuthTokenFetcher before super.onCreate and asks it for a token
 * when an account exists. Results from onActivityResult are handed to that fetcher, and getQuery
 * returns its auth token. setupToolbar sets the layout and builds the pager, and each page
 * selection reloads that page through BaseFragment.reloadAt. Connectivity and PlayerDecorator
 * receivers are held only between onResume and onPause.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.SearchContactFragment;
import net.melsafen.jhub.jstore.fragment.SearchUserFragment;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ViewUtils;

@ScreenName("SearchUser")
public class SearchUserSlidingTabsActivity extends PagedActivity implements TextCallback, ReconnectListener {

	ConnectivityWatcher tracker;

	/**
	 * Public field that stays null until onCreate creates it, which getQuery allows for.
	 */
	public AuthTokenFetcher userSearchState;

	protected PlayerDecorator lifecycleHelper;

	public SearchUserSlidingTabsActivity() {
		LoggerFactory.getInstance().log("SearchUserSlidingTabsActivity");
	}

	private void selectTab(int page) {
		BaseFragment.reloadAt(getSupportFragmentManager(), page);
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
				selectTab(position);
			}
		});

		vp.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {

			@Override
			public CharSequence getPageTitle(int position) {
				switch (position) {
					case 0:
						return getString(R.string.search_person_contact);
					case 1:
						return getString(R.string.search_person_username);

				}
				return null;
			}

			@Override
			public Fragment getItem(int position) {
				switch (position) {
					case 0:
						return SearchContactFragment.newInstance(position);
					case 1:
						return SearchUserFragment.newInstance(position);
				}
				return null;
			}

			@Override
			public int getCount() {
				return 2;
			}
		});

		// With two pages, a limit of 2 keeps both alive; setCurrentItem(1) opens the username tab.
		vp.setOffscreenPageLimit(2);
		vp.setCurrentItem(1);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setupWithViewPager(vp);
		ViewUtils.styleTabs(tabLayout);
	}

	@Override
	protected ViewPager getPager() {
		return (ViewPager) findViewById(R.id.viewpager);
	}

	@Override
	public void refresh() {
		if (getPager() != null)
			selectTab(getPager().getCurrentItem());
	}

	public void checkUserSession() {
		// A token fetch starts only when an account exists; with none, nothing is requested.
		if (AccountUtil.getAccount() != null) {
			userSearchState.fetchToken();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded with its request and result codes whatever the request was;
		// the data intent is not passed on.
		userSearchState.onSignInResult(requestCode, resultCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		tracker = new ConnectivityWatcher(this);
		// Both helpers exist before super.onCreate, and checkUserSession below needs
		// userSearchState to be set.
		userSearchState = new AuthTokenFetcher(this);
		setTheme(R.style.global);
		ActivityThemeHelper.applyTranslucentStatus(this);
		super.onCreate(savedInstanceState);

		checkUserSession();

		// setupToolbar calls setContentView itself, so no view is looked up before this line.
		setupToolbar();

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
	public void onTextReceived(String text) {
	}

	public String getQuery() {
		// Returns the auth token held by userSearchState, not typed text, and null when the
		// fetcher has not been created yet.
		return userSearchState != null ? userSearchState.getAuthToken() : null;
	}

	protected void setupToolbar() {

		// The layout is set here rather than in onCreate, and setupPager at the end needs it in
		// place.
		setContentView(R.layout.search_user_slidingtabs_activity);
		TextView tv = (TextView) findViewById(R.id.textTitle);
		tv.setText(R.string.search_person);
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setupPager();

	}

}
