/*
 * Shows the clip intro pager with a floating upload button whose active state follows the selected
 * page, and decides where a tap on it leads. A tap with no account opens sign-in straight away.
 * With an account, the tap runs a background permission check, and its result picks between the
 * clip upload screen and sign-in. Only one check is kept at a time: a new tap cancels the earlier
 * one, and onPause cancels it too.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import common.core.annotation.ScreenName;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonPermissionList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.fragment.ItemListFragment;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.views.SVFloatingActionButton;
import net.melsafen.jhub.views.Toaster;

@ScreenName(value = "ClipIntro")
public class ClipIntroShopActivity extends IntroActivity {

    private SVFloatingActionButton floatingButton;
    /**
     * The check that is currently running, kept so that a second tap or onPause can cancel it.
     */
    private ResultTask<Void, Void, ? extends SonSuccess> permissionTask;

    /**
     * Fetches the signed-in user's permission list off the main thread, showing progress from
     * onPreExecute until onSuccess or onFailure hides it. The anchor view is the tapped button,
     * which is used as the origin of the screen transition.
     */
    private class PermissionCheckTask extends ResultTask<Void, Void, SonPermissionList> {
        private View anchorView;

        public PermissionCheckTask(View anchorView) {
            this.anchorView = anchorView;
        }

        @Override
        protected SonPermissionList doInBackground(Void... params) {
            return JHubServiceClient.parsePublicKey().listPermissions(AccountUtil.getTicket());
        }

        @Override
        protected void showWarnings(List<String> errors) {
        }

        @Override
        protected void onFailure(SonPermissionList result) {
            // Skips UI work when the result arrives after the activity has begun closing.
            if (isFinishing())
                return;
            showProgress(false);
            Toaster
                    .makeText(ClipIntroShopActivity.this,
                            ViewUtils.getErrorMessage(ClipIntroShopActivity.this, result),
                            Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onSuccess(final SonPermissionList result) {
            if (isFinishing())
                return;
            showProgress(false);
            // Any permission at all is enough to open the upload screen; an empty list sends the
            // user to sign-in instead.
            if (result.getPermissions().size() != 0) {
                Intent callIntent = new Intent(ClipIntroShopActivity.this,
                        UploadClipActivity.class);
                callIntent.putExtra("PARAM_THEME", "CLIP");
                ViewUtils.startWithTransition(ClipIntroShopActivity.this, callIntent, anchorView);
            } else {
                ViewUtils.startWithTransition(ClipIntroShopActivity.this,
                        new Intent(ClipIntroShopActivity.this, SignInUpActivity.class), anchorView);
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

    }

    private void initPager() {
        getPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int position) {
                // ignore
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                // ignore
            }

            // Only onPageSelected(position) is handled here. It refreshes the button for the page given.
            @Override
            public void onPageSelected(int position) {
                updateFloatingButton(position);
            }
        });
    }

    private void onUploadClick(View view) {
        // Without an account the permission check is skipped and sign-in opens without a network
        // call.
        if (AccountUtil.getAccount() == null) {
            Intent intent = new Intent(this, SignInUpActivity.class);
            ViewUtils.startWithTransition(this, intent, view);
        } else {

            // An earlier check is cancelled so that two results cannot both start a screen.
            if (permissionTask != null)
                permissionTask.cancel(true);

            permissionTask = new PermissionCheckTask(view);
            permissionTask.execute();


        }
    }

    private void updateFloatingButton(int position) {
        Fragment fragment = ((FragmentStatePagerAdapter) getPager().getAdapter())
                .getItem(position);
        // Pages showing an item list get an inactive button; every other page gets an active one.
        if (fragment instanceof ItemListFragment) {
            floatingButton.setActive(false);
        } else {
            floatingButton.setActive(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        floatingButton = (SVFloatingActionButton) findViewById(R.id.btnVideoCall);
        // Taps go through onUploadClick with the tapped view, which later anchors the transition.
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUploadClick(v);
            }
        });

        initPager();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A check still running when the activity pauses is cancelled, so it does not carry on in
        // the background.
        if (permissionTask != null)
            permissionTask.cancel(true);
    }
}
