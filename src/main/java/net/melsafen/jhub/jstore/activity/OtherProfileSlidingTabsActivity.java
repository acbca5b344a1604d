/*
 * Shows another user's profile screen. initViews reads the profile id from the intent and hides
 * the content, and loadProfile runs a ProfileLoadTask that fetches the account. On a refresh,
 * bindProfile binds the result directly; otherwise applyAccount receives it. bindProfile fills the
 * header and picks which follow button to show from the sign-in state and the followship state.
 * Each shown button gets a FollowButtonListener, whose FollowActionTask subclasses call the
 * service and, on success, reload with refresh set, which binds again and replaces the listeners.
 * A six-tab pager lists the user's content by the same profile id.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.fragment.BoughtOtherProfileFragment;
import net.melsafen.jhub.jstore.fragment.CommentsFragment;
import net.melsafen.jhub.jstore.fragment.FollowersFragment;
import net.melsafen.jhub.jstore.fragment.FollowingFragment;
import net.melsafen.jhub.jstore.fragment.RequestOtherProfileFragment;
import net.melsafen.jhub.jstore.fragment.WikiesOtherProfileFragment;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.tracking.EventTracker;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.SVFloatingActionButton;
import net.melsafen.jhub.views.StoreThumbView;

@ScreenName("OtherProfile")
public class OtherProfileSlidingTabsActivity extends ProfileSlidingTabsActivity implements ProfileListener {

    public OtherProfileSlidingTabsActivity() {
        LoggerFactory.getInstance().getLogger("ProfileSlidingTabsActivity");
    }

    /**
     * Id of the viewed user, read in initViews and passed to the load task and to every tab
     * fragment.
     */
    private long profileId;
    /**
     * The running load, kept so that loadProfile can cancel it before starting a new one.
     */
    ProfileLoadTask loadTask;

    @Override
    public void bindProfile(SonAccount account) {
        // The propose button becomes visible only once a profile is bound; its click handler, set
        // in initViews, passes the activity's account field.
        findViewById(R.id.btnPropose).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.textTitle)).setText(getString(R.string.user_profile) + " "
                + account.getUserName());

        ((TextView) findViewById(R.id.profileUserName)).setText(account.getUserName());
        StoreThumbView imgThumb = ((StoreThumbView) findViewById(R.id.imgUserThumb));

        // The thumbnail is loaded by profile id, and the badge drawable is chosen from the
        // account's XP.
        ViewUtils.loadUserThumb(account.getProfileId(), imgThumb);
        ((ImageView) findViewById(R.id.imgBadge)).setBackgroundResource(ViewUtils.getBadgeResource(account.getXp()));

        TextView textFollowerNum = ((TextView) findViewById(R.id.follower_num));
        TextView textFollowingNum = ((TextView) findViewById(R.id.following_num));
        // The counts are converted to strings before formatting, so TextFormatter receives text
        // such as "1234" rather than a number.
        textFollowerNum.setText(TextFormatter.formatNumber(String.valueOf(account.getFlwrCount())));
        textFollowingNum.setText(TextFormatter.formatNumber(String.valueOf(account.getFlngCount())));

        Button btnFollow = (Button) findViewById(R.id.btnOtherFollow);
        Button btnDelete = (Button) findViewById(R.id.btnOtherDelete);
        Button btnEditAvatar = (Button) findViewById(R.id.btnEditAvatar);
        View progressInline = findViewById(R.id.progressInline);

        // This screen never allows editing another user's avatar, so the edit button is always
        // hidden here.
        btnEditAvatar.setVisibility(View.GONE);

        // Signed in and viewing someone else (names compared case-insensitively with the trimmed
        // account name): no followship shows Follow, an ACCEPTED or REQUESTED followship shows
        // Delete, and any other state hides the button row. Signed in and viewing oneself hides
        // the row. Not signed in shows Follow, whose click starts token fetching.
        if (AccountUtil.getAccount() != null && !account.getUserName().equalsIgnoreCase(AccountUtil.getAccount().name.trim())) {
            if (account.getFollowship() == null) {
                btnFollow.setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.GONE);
            } else if (account.getFollowship().getState().equals("ACCEPTED") || account.getFollowship().getState().equals("REQUESTED")) {
                btnFollow.setVisibility(View.GONE);
                btnDelete.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row's space in the layout.
                findViewById(R.id.linButtonsProgress).setVisibility(View.INVISIBLE);
            }
        } else if (AccountUtil.getAccount() != null && account.getUserName().equalsIgnoreCase(AccountUtil.getAccount().name.trim())) {
            findViewById(R.id.linButtonsProgress).setVisibility(View.INVISIBLE);
        } else {
            if (AccountUtil.getAccount() == null) {
                btnFollow.setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.GONE);
            }
        }

        // The listeners are rebuilt on every bind with the fresh account, so UnfollowTask reads
        // the latest followship id; both buttons share the inline progress view.
        btnFollow.setOnClickListener(new FollowButtonListener(1000, account, btnFollow, progressInline));
        btnDelete.setOnClickListener(new FollowButtonListener(1001, account, btnDelete, progressInline));

        // lin0 was hidden in initViews and is revealed only after a profile is bound.
        findViewById(R.id.lin0).setVisibility(View.VISIBLE);
    }

    @Override
    public void loadProfile(final boolean refresh) {
        showRetryStrip(false, null);

        // Cancelling here means an older request still in flight is abandoned in favour of the new
        // one.
        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new ProfileLoadTask(refresh);
        loadTask.execute();
    }

    @Override
    public void refreshProfile() {
        // With no signed-in account, the base refresh is skipped and onTextReceived is called with
        // null instead.
        if (AccountUtil.getAccount() != null) {
            super.refreshProfile();
        } else {
            super.onTextReceived(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        session.onSignInResult(requestCode, Activity.RESULT_OK);
        // Only a RESULT_OK result sets the account field to null.
        if (resultCode == Activity.RESULT_OK) {
            account = null;
        }
    }

    @Override
    protected PagerAdapter createPagerAdapter() {
        TabsPagerAdapter xTabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        return xTabsPagerAdapter;
    }

    @Override
    protected void initViews() {
        // Defaults to 0 when the caller passes no profileId extra.
        profileId = getIntent().getLongExtra("profileId", 0);

        setContentView(R.layout.other_profile_slidingtabs_activity);

        // The profile header, pager and tabs stay hidden until data arrives; bindProfile reveals
        // lin0.
        findViewById(R.id.lin0).setVisibility(View.GONE);
        findViewById(R.id.viewpager).setVisibility(View.GONE);
        findViewById(R.id.sliding_tabs).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.textTitle)).setText(R.string.user_profile);
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // On this screen the inherited floating button is set inactive, but a click still opens
        // user search.
        addFriendsButton = (SVFloatingActionButton) findViewById(R.id.btnAddFriends);
        addFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OtherProfileSlidingTabsActivity.this, SearchUserSlidingTabsActivity.class));
            }
        });
        addFriendsButton.setActive(false);


        findViewById(R.id.linFollowerNum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 5 is the followers tab and index 4 the followings tab, matching the title
                // order in TabsPagerAdapter; changing that order means changing these indices.
                getPager().setCurrentItem(5);
            }
        });
        findViewById(R.id.linFollowingNum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPager().setCurrentItem(4);
            }
        });

        findViewById(R.id.btnPropose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.showPropose(OtherProfileSlidingTabsActivity.this, account);
            }
        });

    }

    /**
     * Fetches the viewed account by profileId with the session ticket; the refresh flag decides
     * how the result is applied.
     */
    private class ProfileLoadTask extends ResultTask<Void, Void, SonAccount> {

        /**
         * reloadProfile passes true here, so reloads after a follow action always bind through
         * bindProfile.
         */
        private Boolean refresh;

        public ProfileLoadTask(Boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        protected SonAccount doInBackground(Void... voids) {
            // The result of this call is routed to onSuccess or onFailure.
            return JHubServiceClient.parsePublicKey().getAccountById(getTicket(), profileId);
        }

        @Override
        protected void showWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonAccount result) {
            // A finishing activity skips every view update, including hiding the progress.
            if (isFinishing())
                return;

            // Passes the refresh flag along with the failed result.
            showLoadError(refresh, result);

            showMainProgress(false);
        }

        @Override
        protected void onSuccess(SonAccount result) {
            if (isFinishing())
                return;

            // A refresh rebinds the views directly; any other load goes through applyAccount
            // instead.
            if (refresh) {
                bindProfile(result);
            } else {
                applyAccount(result);
            }

            showMainProgress(false);
        }

        @Override
        protected void onPreExecute() {
            // The progress is shown before the background fetch and hidden after either outcome
            // unless the activity is finishing.
            showMainProgress(true);
        }
    }

    protected class TabsPagerAdapter extends FragmentStatePagerAdapter {

        private List<String> titles;

        TabsPagerAdapter(FragmentManager fm) {
            super(fm);

            // Order defines tab positions: 0 requests, 1 boughts, 2 wikies, 3 comments, 4
            // followings, 5 followers. getItem() and the follower/following click handlers depend on it.
            titles = new ArrayList<>();
            titles.add(getString(R.string.requests));
            titles.add(getString(R.string.boughts));
            titles.add(getString(R.string.wikies_other));
            titles.add(getString(R.string.comments_other));
            titles.add(getString(R.string.followings));
            titles.add(getString(R.string.followers));
        }

        @Override
        public int getCount() {
            // Six tabs, one per title.
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Each tab gets its position and the viewed profileId. Cases 4 and 5 are listed out of
            // order but still map followings to 4 and followers to 5, as the titles do.
            switch (position) {
                case 0:
                    return RequestOtherProfileFragment.newInstance(position, profileId);
                case 1:
                    return BoughtOtherProfileFragment.newInstance(position, profileId);
                case 2:
                    return WikiesOtherProfileFragment.newInstance(position, profileId);
                case 3:
                    return CommentsFragment.newInstance(position, profileId);
                case 5:
                    return FollowersFragment.newInstance(position, profileId);
                case 4:
                    return FollowingFragment.newInstance(position, profileId);
            }
            // Reached only for positions outside 0 to 5, which getCount never reports.
            return null;
        }
    }

    // actionId 1000 sends a follow request, 1001 removes the existing followship
    protected class FollowButtonListener implements View.OnClickListener {

        /**
         * activity and account are package-visible so that FollowRequestTask and UnfollowTask can
         * read the ticket, the profile id and the followship.
         */
        final OtherProfileSlidingTabsActivity activity;
        final SonAccount account;
        private int actionId;
        /**
         * One task per listener; a repeated click cancels the running task before creating a new
         * one.
         */
        private FollowActionTask task;
        private final View button;
        private final View progressView;

        public FollowButtonListener(final int actionId, final SonAccount account, View button,
                                    View progressView) {
            this.actionId = actionId;
            this.account = account;
            this.button = button;
            this.progressView = progressView;
            activity = OtherProfileSlidingTabsActivity.this;
        }

        /**
         * Hook for failures other than error code 184; it does nothing here.
         */
        protected void onFailed() {

        }

        /**
         * The button turns INVISIBLE rather than GONE, so the progress view takes its place while
         * the button keeps its space.
         */
        protected void setProgressVisible(boolean visible) {
            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
            button.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }

        /**
         * Reloads with refresh set to true so the result is bound directly, which also rebuilds
         * the follow buttons for the new followship state.
         */
        protected void reloadProfile() {
            findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
            loadProfile(true);
        }

        @Override
        public void onClick(View viewUnused) {
            // Without a signed-in account, the click fetches a token instead of running any follow
            // action.
            if (AccountUtil.getAccount() == null) {
                session.fetchToken();
            } else {
                if (task != null)
                    task.cancel(true);

                // 1000 builds a FollowRequestTask and 1001 builds an UnfollowTask; both receive
                // this listener as their enclosing instance.
                if (actionId == 1000) {
                    task = new FollowRequestTask(this);
                } else if (actionId == 1001) {
                    task = new UnfollowTask(this);
                }

                if (actionId == 1001) {
                    // Unfollowing asks for confirmation first, and the task is started from the
                    // dialog's dismiss listener.
                    DialogHelper.showMessageWithTexts(
                            OtherProfileSlidingTabsActivity.this,
                            getString(R.string.delete),
                            getString(R.string.ask_delete_following),
                            getString(R.string.delete),
                            getString(R.string.cancel),
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    task.execute();
                                }
                            }, null);

                } else {
                    task.execute();
                }
            }
        }

        /**
         * Shared result handling for both follow actions. The subclasses supply doInBackground,
         * and this class toggles the progress view, reloads the profile on success and tracks
         * follow requests.
         */
        protected abstract class FollowActionTask extends ResultTask<Void, Void, SonSuccess> {

            @Override
            protected void showWarnings(List<String> warnings) {
            }

            @Override
            protected void onFailure(SonSuccess result) {
                setProgressVisible(false);
                // Error code 184 is shown through showSuccessAlert titled with the follow string
                // and the result; every other failure goes to onFailed.
                if (result.getErrorCode() == 184)
                    DialogHelper.showSuccessAlert(OtherProfileSlidingTabsActivity.this, getString(R.string.follow), result);
                else
                    onFailed();
            }

            @Override
            protected void onSuccess(SonSuccess result) {
                setProgressVisible(false);

                // Reloading refreshes the counts and the followship, so the visible button
                // switches between Follow and Delete.
                reloadProfile();

                // Only follow requests (1000) are tracked, under the event name social_FR.
                if (actionId == 1000) {
                    EventTracker.trackEvent(OtherProfileSlidingTabsActivity.this, "social_FR");
                }
            }

            @Override
            protected void onPreExecute() {
                setProgressVisible(true);
            }
        }
    }
}
