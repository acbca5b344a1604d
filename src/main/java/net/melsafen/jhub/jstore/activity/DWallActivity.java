/*
 * Runs the wall screen: a ViewPager with a single DiwalFragment page, plus header buttons for
 * refreshing and for finding users to add. onCreate builds the header views and then the pager.
 * Each resume re-registers receivers, requests a token when an account exists, and listens for
 * SIGNIN and SIGNOUT broadcasts that reload the wall. onTextReceived, refresh clicks and those
 * broadcasts all reach every DiwalFragment the fragment manager holds, not only the visible one.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.DiwalFragment;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.SVFloatingActionButton;
import app.download.logging.LoggerFactory;
import common.core.annotation.ScreenName;

@ScreenName("DWall")
public class DWallActivity extends PagedActivity implements TextCallback {

	private ActivityThemeHelper toolbarHelper;
	private AuthTokenFetcher sessionHelper;
	protected PlayerDecorator lifecycleHelper;

	public DWallActivity() {
		LoggerFactory.getInstance().getLogger("DWallActivity");
	}

	/**
	 * Serves one page titled with the wall string; getItem builds a new DiwalFragment with
	 * argument 0 each time the pager asks for one.
	 */
	private class WallPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

		WallPagerAdapter(androidx.fragment.app.FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(R.string.wall);
		}

		@Override
		public Fragment getItem(int position) {
			return DiwalFragment.newInstance(0);
		}
	}

	/**
	 * Returns true, which swallows Back, while the fragment at the current pager position reports
	 * isRefreshable(). With no adapter or no fragment found, Back proceeds normally.
	 */
	private boolean consumeBackPress() {
		if (getPager().getAdapter() != null) {
			BaseFragment fragment = BaseFragment.findByPosition(
					getSupportFragmentManager(), getPager().getCurrentItem());
			return fragment != null && fragment.isRefreshable();
		}

		return false;
	}

	/**
	 * Registered under both the SIGNIN and SIGNOUT actions, so either broadcast reloads every
	 * DiwalFragment.
	 */
	private BroadcastReceiver signInReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshWallFragments();
		}
	};

	private void refreshWallFragments() {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment f : fragments) {
				if (f != null && f instanceof DiwalFragment) {
					((DiwalFragment) f).reload();
				}
			}
		}
	}

	private void setupPager() {
		getPager().setOffscreenPageLimit(1);
		getPager().setAdapter(createPagerAdapter());
		showPager();
	}

	/**
	 * Hides the sliding container and clears the pager's padding, so the single page fills the
	 * pager's area.
	 */
	private void showPager() {
		findViewById(R.id.linSlidingContainer).setVisibility(View.GONE);

		getPager().setPadding(0, 0, 0, 0);
		getPager().setVisibility(View.VISIBLE);
	}

	@Override
	public void onTextReceived(String text) {
		// Every DiwalFragment is told to retry its account work, not only the current page.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment f : fragments) {
				if (f != null && f instanceof DiwalFragment) {
					((DiwalFragment) f).onRetryAccount();
				}
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		ViewPager viewPager = getPager();

		if (viewPager.getAdapter() != null) {
			// Only ACTION_DOWN notifies the current fragment. The event is still passed to super,
			// so the notification never consumes the touch.
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				BaseFragment fragment = BaseFragment.findByPosition(
						getSupportFragmentManager(), viewPager.getCurrentItem());
				if (fragment != null) {
					fragment.onScreenTouched();
				}
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected ViewPager getPager() {
		return (ViewPager) findViewById(R.id.viewpager);
	}

	public void refreshWall() {
		sessionHelper.fetchToken();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the session helper, whatever its request code.
		sessionHelper.onSignInResult(requestCode, resultCode);
	}

	@Override
	public void onBackPressed() {
		if (consumeBackPress())
			return;
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A launch that carries a data URI gets the GLOBAL theme extra before the theme helper is
		// created and applied.
		Uri uri = ViewUtils.normalizeUri(getIntent().getData());
		if (uri != null) {
			getIntent().putExtra("PARAM_THEME", "GLOBAL");
		}

		toolbarHelper = new ActivityThemeHelper(this);
		initToolbar();
		sessionHelper = new AuthTokenFetcher(this);

		// super.onCreate follows the theme setup and comes before setContentView; setupViews and
		// setupPager both need the inflated layout.
		super.onCreate(savedInstanceState);
		ActivityThemeHelper.applyTranslucentStatus(this);
		setContentView(R.layout.dwall_activity);

		lifecycleHelper = new PlayerDecorator(this);

		setupViews();
		setupPager();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		lifecycleHelper = null;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls return it; onCreate's theme-extra step
		// does not run again for it.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		// A single unregister removes the receiver for both filters it was registered with in
		// onResume.
		ViewUtils.unregisterReceiverSafely(this, signInReceiver);
		super.onPause();
		lifecycleHelper.unregisterReceivers();
	}

	@Override
	public void onResume() {
		super.onResume();
		lifecycleHelper.registerReceivers();

		// The token is refreshed only when signed in; otherwise the wall keeps its current content
		// until a SIGNIN broadcast reloads it.
		if (AccountUtil.getAccount() != null)
			refreshWall();

		// The same receiver is registered twice, once per action, and a broadcast is delivered
		// only if its sender holds the app's receiver permission.
		registerReceiver(signInReceiver, new IntentFilter("net.melsafen.jhub.SIGNIN"), JHubApp.me.getReceiverPermission(), null);
		registerReceiver(signInReceiver, new IntentFilter("net.melsafen.jhub.SIGNOUT"), JHubApp.me.getReceiverPermission(), null);
	}

	public androidx.viewpager.widget.PagerAdapter createPagerAdapter() {
		return new WallPagerAdapter(getSupportFragmentManager());
	}

	/**
	 * Returns null before onCreate has created the session helper.
	 */
	public String getAuthToken() {
		if (sessionHelper != null)
			return sessionHelper.getAuthToken();
		else
			return null;
	}

	public void showBackButton() {
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		toolbarHelper.bindHeaderButtons();
	}

	public void setupViews() {
		View refreshButton = findViewById(R.id.btnRefresh);
		refreshButton.setVisibility(View.VISIBLE);
		// Shows the small title progress once for each DiwalFragment found, before asking that
		// fragment to refresh; hideRefreshProgress reverses it.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				List<Fragment> fragments = getSupportFragmentManager().getFragments();
				if (fragments != null) {
					for (Fragment f : fragments) {
						if (f != null && f instanceof DiwalFragment) {
							showRefreshProgress();
							((DiwalFragment) f).refreshFeed();
						}
					}
				}
			}
		});

		((TextView) findViewById(R.id.textTitle)).setText(getString(R.string.wall));

		SVFloatingActionButton addFriendsFab = (SVFloatingActionButton) findViewById(R.id.btnAddFriends);
		addFriendsFab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(DWallActivity.this, SearchUserSlidingTabsActivity.class));
			}
		});
		addFriendsFab.setActive(true);

		showBackButton();
	}

	public void showRefreshProgress() {
		findViewById(R.id.btnRefresh).setVisibility(View.INVISIBLE);
		findViewById(R.id.progressTitleTiny).setVisibility(View.VISIBLE);
	}

	public void hideRefreshProgress() {
		findViewById(R.id.btnRefresh).setVisibility(View.VISIBLE);
		findViewById(R.id.progressTitleTiny).setVisibility(View.GONE);
	}

	public void initToolbar() {
		toolbarHelper.applyTheme();
	}
}
