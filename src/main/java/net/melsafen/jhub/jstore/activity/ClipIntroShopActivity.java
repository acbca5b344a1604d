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
import net.melsafen.jhub.jstore.fragment.ContentFragment;
import net.melsafen.jhub.service.AccountService;
import net.melsafen.jhub.util.AsyncCallTask;
import net.melsafen.jhub.util.ReceiverUtils;
import net.melsafen.jhub.util.SessionManager;
import net.melsafen.jhub.views.SVFloatingActionButton;
import net.melsafen.jhub.views.ToastHelper;

/**
 * Screen for uploading clips. The floating button either sends the user to sign in or runs a
 * permission check that picks the next screen.
 */
@ScreenName(value = "ClipIntro")
public class ClipIntroShopActivity extends ShopBaseActivity {

    private SVFloatingActionButton floatingButton;
    /**
     * Holds the one permission check in flight. It is cancelled before a new one starts and on
     * pause, so a stale result can't open a second screen.
     */
    private AsyncCallTask<Void, Void, ? extends SonSuccess> permissionTask;

    /**
     * Loads the account's permissions to decide between the clip upload screen and the sign-up
     * screen. The clicked view is kept so the new screen opens from it.
     */
    private class PermissionCheckTask extends AsyncCallTask<Void, Void, SonPermissionList> {
        private View anchorView;

        public PermissionCheckTask(View anchorView) {
            this.anchorView = anchorView;
        }

        @Override
        protected SonPermissionList doInBackground(Void... params) {
            return AccountService.getInstance().getPermissions(SessionManager.getAccessToken());
        }

        @Override
        protected void onErrors(List<String> errors) {
        }

        @Override
        protected void onFailure(SonPermissionList result) {
            // A result can arrive after the activity starts finishing. In that case no toast or
            // loading change is shown.
            if (isFinishing())
                return;
            setLoading(false);
            ToastHelper
                    .makeToast(ClipIntroShopActivity.this,
                            ReceiverUtils.getErrorMessage(ClipIntroShopActivity.this, result),
                            Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onSuccess(final SonPermissionList result) {
            if (isFinishing())
                return;
            setLoading(false);
            // Any permission at all is enough for the upload screen. An empty list sends the user
            // to sign up instead.
            if (result.getPermissions().size() != 0) {
                Intent callIntent = new Intent(ClipIntroShopActivity.this,
                        UploadClipActivity.class);
                callIntent.putExtra("PARAM_THEME", "CLIP");
                ReceiverUtils.startActivityFromView(ClipIntroShopActivity.this, callIntent, anchorView);
            } else {
                ReceiverUtils.startActivityFromView(ClipIntroShopActivity.this,
                        new Intent(ClipIntroShopActivity.this, UGCSignUpActivity.class), anchorView);
            }
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

    }

    private void initPager() {
        getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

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
        // Without a user there is no token to check permissions with, so sign-in comes first.
        if (SessionManager.getUser() == null) {
            Intent intent = new Intent(this, SignInUpActivity.class);
            ReceiverUtils.startActivityFromView(this, intent, view);
        } else {

            if (permissionTask != null)
                permissionTask.cancel(true);

            permissionTask = new PermissionCheckTask(view);
            permissionTask.execute();


        }
    }

    private void updateFloatingButton(int position) {
        Fragment fragment = ((FragmentStatePagerAdapter) getPagerAdapter())
                .getItem(position);
        // The button is inactive on ContentFragment pages and active on every other page.
        if (fragment instanceof ContentFragment) {
            floatingButton.setActive(false);
        } else {
            floatingButton.setActive(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        floatingButton = (SVFloatingActionButton) findViewById(R.id.btnVideoCall);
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

        if (permissionTask != null)
            permissionTask.cancel(true);
    }
}
