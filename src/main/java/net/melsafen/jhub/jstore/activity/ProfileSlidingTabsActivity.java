/*
 * Shows the signed-in user's profile: a header with name, avatar, level badges and follower
 * counts, and a tab pager of profile sections, and lets the user replace or delete the avatar. On
 * resume the session is asked for a token, and a profile load then runs through onTextReceived or
 * refresh. The first successful load stores the account, fills the header and builds the pager,
 * unless an avatar is waiting, in which case the upload runs first and the pager is built after
 * its dialog. Avatar changes go camera or gallery, then an external crop, then JPEG bytes, then an
 * upload task. Tab indices depend on Constants.TWO: 11 tabs when it is 2, 9 otherwise.
 */
package net.melsafen.jhub.jstore.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import common.core.annotation.ScreenName;
import app.download.http.FormPart;
import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.fragment.AccessLevelFragment;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.BoughtFragment2;
import net.melsafen.jhub.jstore.fragment.BoughtProfileFragment;
import net.melsafen.jhub.jstore.fragment.ChallengeListFragment;
import net.melsafen.jhub.jstore.fragment.CommentsFragment2;
import net.melsafen.jhub.jstore.fragment.FollowersFragment;
import net.melsafen.jhub.jstore.fragment.FollowingProfileFragment;
import net.melsafen.jhub.jstore.fragment.PaymentProfileFragment;
import net.melsafen.jhub.jstore.fragment.SubsProfileFragment;
import net.melsafen.jhub.jstore.fragment.UserProfileFragment;
import net.melsafen.jhub.jstore.fragment.WikiesProfileFragment;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.service.ObbFileHelper;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.OptionsDialog;
import net.melsafen.jhub.views.SVFloatingActionButton;
import net.melsafen.jhub.views.StoreThumbView;
import net.melsafen.jhub.views.Toaster;

@ScreenName("Profile")
public class ProfileSlidingTabsActivity extends PagedActivity implements TextCallback, ReconnectListener {

    LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("ProfileSlidingTabsActivity");

    /**
     * Created after initViews in onCreate and set to null in onDestroy; onResume and onPause
     * register and unregister its receivers.
     */
    protected PlayerDecorator lifecycleHelper;

    /**
     * Supplies the auth token that getTicket returns; refreshProfile calls fetchToken on it and
     * unknown activity results go to its onSignInResult.
     */
    public AuthTokenFetcher session;

    /**
     * Starts inactive and is turned on only while the selected page holds a
     * FollowingProfileFragment.
     */
    protected SVFloatingActionButton addFriendsButton;

    /**
     * Set only by applyAccount after a successful non-refresh load; while null, onTextReceived and
     * refresh start loading again and avatar upload or delete is refused.
     */
    protected SonAccount account;

    /**
     * Builds the title list once, adding the subs and challenges titles only when Constants.TWO is
     * 2, so getCount is 11 in that case and 9 otherwise; getItem must return fragments in the same
     * order as these titles.
     */
    protected class TabPagerAdapter extends FragmentStatePagerAdapter {

        protected List<String> titles;

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
            titles = new ArrayList<String>();

            titles.add(getString(R.string.requests));
            titles.add(getString(R.string.payments));
            if (Constants.TWO.longValue() == 2)
                titles.add(getString(R.string.subs));
            titles.add(getString(R.string.boughts));
            titles.add(getString(R.string.my_wiki));
            titles.add(getString(R.string.my_comments));
            if (Constants.TWO.longValue() == 2)
                titles.add(getString(R.string.challenges));
            titles.add(getString(R.string.followings));
            titles.add(getString(R.string.followers));
            titles.add(getString(R.string.access));
            titles.add(getString(R.string.profile));
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions mirror the title order: with the value 2 the subs and challenges tabs sit
            // at 2 and 6; otherwise both are absent and later tabs shift down, so followers is 8
            // in the long set and 6 in the short one.
            if (Constants.TWO.longValue() == 2) {
                switch (position) {
                    case 0: {
                        Fragment result = BoughtFragment2.newInstance(position);
                        return result;
                    }
                    case 1: {
                        Fragment result = PaymentProfileFragment.newInstance(position);
                        return result;
                    }
                    case 2: {
                        Fragment result = SubsProfileFragment.newInstance(position);
                        return result;
                    }
                    case 3: {
                        Fragment result = BoughtProfileFragment.newInstance(position);
                        return result;
                    }
                    case 4: {
                        Fragment result = WikiesProfileFragment.newInstance(position);
                        return result;
                    }
                    case 5: {
                        Fragment result = CommentsFragment2.newInstance(position);
                        return result;
                    }
                    case 6: {
                        Fragment result = ChallengeListFragment.newInstance(position);
                        return result;
                    }
                    case 7: {
                        Fragment result = FollowingProfileFragment.newInstance(position);
                        return result;
                    }
                    case 8: {
                        Fragment result = FollowersFragment.newInstance(position);
                        return result;
                    }
                    case 9: {
                        Fragment result = AccessLevelFragment.newInstance(position);
                        return result;
                    }
                    case 10: {
                        Fragment result = UserProfileFragment.newInstance(position);
                        return result;
                    }
                    // Positions past the count return null; getCount keeps the pager from asking
                    // for them.
                    default:
                        return null;
                }
            } else {
                switch (position) {
                    case 0: {
                        Fragment result = BoughtFragment2.newInstance(position);
                        return result;
                    }
                    case 1: {
                        Fragment result = PaymentProfileFragment.newInstance(position);
                        return result;
                    }
                    case 2: {
                        Fragment result = BoughtProfileFragment.newInstance(position);
                        return result;
                    }
                    case 3: {
                        Fragment result = WikiesProfileFragment.newInstance(position);
                        return result;
                    }
                    case 4: {
                        Fragment result = CommentsFragment2.newInstance(position);
                        return result;
                    }
                    case 5: {
                        Fragment result = FollowingProfileFragment.newInstance(position);
                        return result;
                    }
                    case 6: {
                        Fragment result = FollowersFragment.newInstance(position);
                        return result;
                    }
                    case 7: {
                        Fragment result = AccessLevelFragment.newInstance(position);
                        return result;
                    }
                    case 8: {
                        Fragment result = UserProfileFragment.newInstance(position);
                        return result;
                    }
                    default:
                        return null;
                }
            }
        }
    }

    /**
     * Each call builds a new adapter with its own title list; setupViewPager also calls it just to
     * read the count.
     */
    protected PagerAdapter createPagerAdapter() {
        return new TabPagerAdapter(getSupportFragmentManager());
    }

    @Override
    protected ViewPager getPager() {
        return (ViewPager) findViewById(R.id.viewpager);
    }

    /**
     * Registered in onResume and unregistered in onPause, with this activity as the listener.
     */
    ConnectivityWatcher stateTracker;

    protected void initViews() {
        setContentView(R.layout.profile_slidingtabs_activity);
        final ViewPager viewPager = getPager();

        // The header, the tabs and the pager stay hidden until a profile arrives; bindProfile
        // shows lin0 and setupViewPager shows the tabs and pager.
        findViewById(R.id.lin0).setVisibility(View.GONE);
        findViewById(R.id.sliding_tabs).setVisibility(View.GONE);
        findViewById(R.id.viewpager).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.textTitle)).setText(R.string.my_profile);
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        addFriendsButton = findViewById(R.id.btnAddFriends);
        addFriendsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent addFriendsIntent = new Intent(ProfileSlidingTabsActivity.this,
                        SearchUserSlidingTabsActivity.class);
                startActivity(addFriendsIntent);
            }
        });
        // The page listener added in setupViewPager switches this on only for the followings tab.
        addFriendsButton.setActive(false);

        findViewById(R.id.linFollowerNum).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The followers tab is at 6 in the nine-tab set used when TWO is 1, and at 8 in
                // the eleven-tab set otherwise.
                if (Constants.TWO.longValue() == 1) {
                    viewPager.setCurrentItem(6);
                } else
                    viewPager.setCurrentItem(8);
            }
        });

        findViewById(R.id.linFollowingNum).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The followings tab is at 5 in the nine-tab set used when TWO is 1, and at 7 in
                // the eleven-tab set otherwise.
                if (Constants.TWO.longValue() == 1) {
                    viewPager.setCurrentItem(5);
                } else
                    viewPager.setCurrentItem(7);
            }
        });

        findViewById(R.id.btnPropose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the account field, which holds a value only after applyAccount has run.
                ViewUtils.showPropose(ProfileSlidingTabsActivity.this, account);
            }
        });
    }

    /**
     * Picks the starting page from the last path segment of the normalized intent URI, first as a
     * logical index in the eleven-tab order and then as a real pager position. For example,
     * ".../followers" gives logical 8, which becomes position 6 when TWO is 1 and stays 8
     * otherwise.
     */
    public void selectInitialTab() {
        Uri uri = ViewUtils.normalizeUri(getIntent().getData());
        if (uri != null) {
            int tabNum;
            // Matching ignores case; an unknown segment gives -1, which reaches the default branch
            // and opens the profile tab.
            switch (uri.getLastPathSegment().toLowerCase()) {
                case "requested":
                    tabNum = 0;
                    break;
                case "payments":
                    tabNum = 1;
                    break;
                case "subs":
                    tabNum = 2;
                    break;
                case "bought":
                    tabNum = 3;
                    break;
                case "wikies":
                    tabNum = 4;
                    break;
                case "comments":
                    tabNum = 5;
                    break;
                case "challenges":
                    tabNum = 6;
                    break;
                case "followings":
                    tabNum = 7;
                    break;
                case "followers":
                    tabNum = 8;
                    break;
                case "access":
                    tabNum = 9;
                    break;
                case "profile":
                    tabNum = 10;
                    break;
                default:
                    tabNum = -1;
                    break;
            }

            // With TWO equal to 1 each logical index is moved to its nine-tab position, and "subs"
            // and "challenges" open position 8; otherwise the logical index is used as is.
            switch (tabNum) {
                case 0:
                    getPager().setCurrentItem(0);
                    break;
                case 1:
                    getPager().setCurrentItem(1);
                    break;
                case 2:
                    if (Constants.TWO.longValue() == 1)
                        getPager().setCurrentItem(8);
                    else
                        getPager().setCurrentItem(2);
                    break;
                case 3:
                    if (Constants.TWO.longValue() == 1)
                        getPager().setCurrentItem(2);
                    else
                        getPager().setCurrentItem(3);
                    break;
                case 4:
                    if (Constants.TWO.longValue() == 1)
                        getPager().setCurrentItem(3);
                    else
                        getPager().setCurrentItem(4);
                    break;
                case 5:
                    if (Constants.TWO.longValue() == 1)
                        getPager().setCurrentItem(4);
                    else
                        getPager().setCurrentItem(5);
                    break;
                case 6:
                    if (Constants.TWO.longValue() == 1)
                        getPager().setCurrentItem(8);
                    else
                        getPager().setCurrentItem(6);
                    break;
                case 7:
                    if (Constants.TWO.longValue() == 1)
                        getPager().setCurrentItem(5);
                    else
                        getPager().setCurrentItem(7);
                    break;
                case 8:
                    if (Constants.TWO.longValue() == 1)
                        getPager().setCurrentItem(6);
                    else
                        getPager().setCurrentItem(8);
                    break;
                case 9:
                    if (Constants.TWO.longValue() == 1)
                        getPager().setCurrentItem(7);
                    else
                        getPager().setCurrentItem(9);
                    break;
                default:
                    if (Constants.TWO.longValue() == 1)
                        getPager().setCurrentItem(8);
                    else
                        getPager().setCurrentItem(10);
                    break;

            }
        } else {
            // Without a URI the profile tab opens: position 8 in the nine-tab set, 10 otherwise.
            if (Constants.TWO.longValue() == 1)
                getPager().setCurrentItem(8);
            else
                getPager().setCurrentItem(10);
        }
    }

    /**
     * The session and connectivity tracker exist before super.onCreate runs, and the theme and
     * translucent status are applied before any view is inflated so they take effect.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        session = new AuthTokenFetcher(this);
        stateTracker = new ConnectivityWatcher(this);
        setTheme(R.style.global);
        ActivityThemeHelper.applyTranslucentStatus(this);

        super.onCreate(savedInstanceState);

        initViews();
        // Created after initViews; onResume and onPause call it without a null check, so it must
        // exist before the first resume.
        lifecycleHelper = new PlayerDecorator(this);
    }

    @Override
    protected void onDestroy() {
        // Cancels whichever avatar task is running, upload or delete, since both are held in
        // uploadTask.
        super.onDestroy();
        lifecycleHelper = null;
        if (uploadTask != null)
            uploadTask.cancel(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registrations made in onResume.
        stateTracker.unregister(this);
        lifecycleHelper.unregisterReceivers();
    }

    /**
     * Handles only request code 1246, the storage request made by checkStoragePermission. The
     * settings dialog reuses that code, so coming back from settings lands in onActivityResult,
     * which checks the permission again.
     */
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1246) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED
                    && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // User selected the Never Ask Again Option
                PermissionHelper.showPermissionSettingsDialog(this, getString(R.string.storage_permission),
                        1246, null);
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // User grant permission.
                pickImageFromGallery();
            }
        }
    }

    /**
     * Asks for a token again on every resume through refreshProfile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        stateTracker.register(this);
        lifecycleHelper.registerReceivers();
        refreshProfile();
    }

    /**
     * Reads the field once into a local, so a null session gives a null ticket instead of
     * throwing.
     */
    public String getTicket() {
        AuthTokenFetcher session = this.session;
        return session != null ? session.getAuthToken() : null;
    }

    public void refreshProfile() {
        session.fetchToken();
    }

    /**
     * JPEG quality on the 0 to 100 scale, used when compressing the 210 by 210 avatar.
     */
    private static int jpegQuality = 85;

    /**
     * Finds the image file and hands it to an external crop activity whose reply returns as
     * request code 3. Camera shots come from the shared image file that the capture intent wrote
     * to; gallery picks are resolved to a file path.
     */
    private void startCrop(Intent intent, boolean isFromCamera) {
        File f;
        if (isFromCamera) {
            f = ObbFileHelper.FileStorage.getImageFile();
        } else {
            // A null cursor or a missing DATA column throws here; onActivityResult catches that
            // and falls back to reading the image straight from the result intent.
            Uri selectedImageUri = intent.getData();
            String[] filePath = { MediaStore.Images.Media.DATA };
            Cursor c = getContentResolver().query(selectedImageUri, null, null, null, null);
            int columnIndex = c.getColumnIndexOrThrow(filePath[0]);
            c.moveToFirst();
            String picturePath = c.getString(columnIndex);
            f = new File(picturePath);
            c.close();
        }

        // Up to API 23 a plain file URI is passed; newer versions get a FileProvider content URI,
        // because file URIs given to other apps fail there.
        Uri photoURI = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) ?
                Uri.fromFile(f) :
                FileProvider.getUriForFile(this,
                        getString(R.string.file_provider_authority),
                        f);

        // Asks for a square 1:1 crop scaled to 210 by 210 and for the bitmap to come back in the
        // result data.
        Intent cropIntent = new Intent("com.android.camera.action.CROP");

        cropIntent.putExtra("crop", true);
        // set crop properties
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        // indicate output X and Y
        cropIntent.putExtra("outputX", 210);
        cropIntent.putExtra("outputY", 210);
        // retrieve data on return
        cropIntent.putExtra("return-data", true);
        cropIntent.putExtra("cropped-rect", true);

        cropIntent.setDataAndType(photoURI, "image/*");
        // Grants the crop activity read access to the content URI.
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(cropIntent, 3);
    }

    /**
     * Shared by the upload and delete tasks, so starting either one cancels the other.
     */
    private ResultTask<FormPart, Void, ? extends SonSuccess> uploadTask;
    /**
     * Pending JPEG avatar. It is kept when an upload cannot start yet so applyAccount can send it
     * later, and it is cleared on success, on cancel of the error dialog, before each new result
     * and when the picker opens.
     */
    private byte[] avatarBytes;

    /**
     * Offers the server error with retry and cancel. The listener paired with retry sends the same
     * avatarBytes again; the cancel listener drops them and builds the pager if applyAccount
     * skipped it for the upload.
     */
    private void showUploadError(SonSuccess rtv) {
        DialogHelper.showMessageWithTexts(this, getString(R.string.error), ViewUtils.getErrorMessage(ProfileSlidingTabsActivity.this, rtv),
                getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        uploadAvatar(avatarBytes);
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        avatarBytes = null;
                        if (getPager().getAdapter() == null) {
                            setupViewPager();
                        }
                    }
                });
    }

    /**
     * Codes 1 (camera) and 2 (gallery) go on to cropping, 3 is the crop result, 1246 is the return
     * from permission settings, and any other code goes to the session's sign-in handling. Results
     * other than RESULT_OK for codes 1 to 3 are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1246) {
            checkStoragePermission();
        } else if (requestCode == 1 || requestCode == 2 || requestCode == 3) {
            if (resultCode == RESULT_OK) {
                // Clears any earlier bytes so a failed extraction cannot resend a stale avatar.
                avatarBytes = null;
                if (requestCode == 1 || requestCode == 2) {
                    try {
                        startCrop(data, requestCode == 1);
                    } catch (Exception e) {
                        log.error("failed crop", e);
                        // If the crop cannot start, for example when no crop activity exists or
                        // the path lookup throws, the picked image is read from the original
                        // result intent instead.
                        avatarBytes = extractCroppedImage(data);
                        if (avatarBytes != null)
                            uploadAvatar(avatarBytes);
                        else
                            Toaster.makeText(this, R.string.error_receiving_image, 0).show();
                    }
                } else if (requestCode == 3) {
                    avatarBytes = extractCroppedImage(data);
                    if (avatarBytes != null)
                        uploadAvatar(avatarBytes);
                    else
                        Toaster.makeText(this, R.string.error_receiving_image, 0).show();
                }
            }
        } else
            session.onSignInResult(requestCode, resultCode);
    }

    private void setAvatarProgress(boolean show) {
        showAvatarProgress(show, null);
    }

    /**
     * A null message falls back to the sending-avatar text; the same dialog title is used for
     * upload and delete.
     */
    private void showAvatarProgress(boolean show, String message) {
        if (show) {
            DialogHelper.startProgress(this, getString(R.string.edit_profile_avatar),
                    message == null ? getString(R.string.sending_avatar) : message, false, false, null);
        } else {
            DialogHelper.dismissProgress();
        }
    }

    /**
     * Sends one FormPart for the avatar and reports the result on the UI through onSuccess or
     * onFailure, with a progress dialog shown from onPreExecute until either callback.
     */
    private class UploadAvatarTask extends ResultTask<FormPart, Void, SonSuccess> {
        private FormPart request;

        public UploadAvatarTask(FormPart request) {
            this.request = request;
        }

        @Override
        protected SonSuccess doInBackground(FormPart... requests) {
            // Uses the request held in the field, since uploadAvatar calls execute() with no
            // arguments.
            return JHubServiceClient.parsePublicKey().sendMessage(getTicket(), request);
        }

        @Override
        protected void showWarnings(List<String> messages) {
        }

        @Override
        protected void onFailure(SonSuccess rtv) {
            // Hides the progress dialog before the error dialog so they do not stack.
            setAvatarProgress(false);
            showUploadError(rtv);
        }

        @Override
        protected void onSuccess(SonSuccess rtv) {
            setAvatarProgress(false);

            // The pager is built when the success dialog is dismissed, and only if it has no
            // adapter, which covers the first load where applyAccount chose the upload over
            // setupViewPager.
            DialogHelper.showSuccessAlertWithDismiss(ProfileSlidingTabsActivity.this, getString(R.string.edit_profile_avatar),
                    rtv, new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface paramDialogInterface) {

                            if (getPager().getAdapter() == null) {
                                setupViewPager();
                            }
                        }
                    });
            avatarBytes = null;
        }

        @Override
        protected void onPreExecute() {
            setAvatarProgress(true);
        }

    }

    /**
     * Runs the avatar delete through the shared uploadTask slot, with the same progress and error
     * handling pattern as the upload.
     */
    private class DeleteAvatarTask extends ResultTask<FormPart, Void, SonSuccess> {

        @Override
        protected SonSuccess doInBackground(FormPart... requests) {
            // Calls activateAccount with the current ticket as the delete request.
            return JHubServiceClient.parsePublicKey().activateAccount(getTicket());
        }

        @Override
        protected void showWarnings(List<String> messages) {
        }

        @Override
        protected void onFailure(SonSuccess rtv) {
            setAvatarProgress(false);
            showDeleteError(rtv);
        }

        @Override
        protected void onSuccess(SonSuccess rtv) {
            setAvatarProgress(false);

            StoreThumbView thumb = (StoreThumbView) findViewById(R.id.imgUserThumb);
            // Reloads the thumbnail for the account's profile id; account is non-null here because
            // deleteAvatar checks it before starting.
            ViewUtils.loadUserThumb(account.getProfileId(), thumb);
        }

        @Override
        protected void onPreExecute() {
            showAvatarProgress(true, getString(R.string.delete_avatar));
        }

    }

    /**
     * Starts an upload only when both an account and a ticket exist, cancelling any running avatar
     * task first. Otherwise it only logs; avatarBytes stays set so applyAccount sends it once the
     * account arrives.
     */
    private void uploadAvatar(byte[] bytes) {
        if (account != null && getTicket() != null) {
            if (uploadTask != null)
                uploadTask.cancel(true);

            FormPart request = new FormPart();
            // One part named avatarFile with an empty file name, JPEG type and a size equal to the
            // byte count, for example 20480 for a 20 KB image.
            request.fileName = "";
            request.contentType = "image/jpeg";
            request.size = (long) bytes.length;
            request.fieldName = "avatarFile";
            request.content = new ByteArrayInputStream(bytes);
            uploadTask = new UploadAvatarTask(request);
            uploadTask.execute();
        } else
            log.info("null user or ticket, cannot send avatar now.");
    }

    /**
     * Turns a crop or pick result into JPEG bytes: it reads the bitmap from the result URI if one
     * is present, else from the "data" extra, scales it to 210 by 210 and compresses it at
     * jpegQuality.
     */
    private byte[] extractCroppedImage(Intent data) {
        InputStream is = null;
        try {
            Bitmap cropped;
            if (data.getData() != null) {
                log.info("reading cropped image from uri");
                is = getContentResolver().openInputStream(data.getData());
                cropped = BitmapFactory.decodeStream(is);
            } else {
                log.info("reading cropped image from data");
                Bundle extra = data.getExtras();
                cropped = extra.getParcelable("data");
            }
            // Scaling again to 210 by 210 also covers the fallback path, where the uncropped
            // picked image may be any size.
            Bitmap scaled = Bitmap.createScaledBitmap(cropped, 210, 210, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, jpegQuality, baos);
            byte[] avatarBytes = baos.toByteArray();
            // Integer division logs whole kilobytes, for example 30000 bytes logs 29.
            log.info("avatar size sent is " + avatarBytes.length / 1024);
            return avatarBytes;
        } catch (Throwable t) {
            // Any failure ends here and returns null, including null data, a missing extra, or a
            // decode that returns null and makes the scaling throw.
            log.error("imageDataChange", t);
        } finally {
            // The stream is opened only in the URI branch; errors while closing it are logged and
            // ignored.
            if (is != null)
                try {
                    is.close();
                } catch (Exception e) {
                    log.error("imageDataChange", e);
                }
        }

        return null;
    }

    /**
     * Retry runs deleteAvatar again; there is no cancel listener, so cancelling just closes the
     * dialog.
     */
    private void showDeleteError(SonSuccess rtv) {
        DialogHelper.showMessageWithTexts(this, getString(R.string.error), ViewUtils.getErrorMessage(ProfileSlidingTabsActivity.this, rtv),
                getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        deleteAvatar();
                    }
                }, null);
    }

    /**
     * Fetches the account for the current ticket. The refresh flag chooses between rebinding only
     * the header and the full first-time setup.
     */
    private class LoadProfileTask extends ResultTask<Void, Void, SonAccount> {
        private Boolean refresh;

        public LoadProfileTask(Boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        protected SonAccount doInBackground(Void... p1) {
            return JHubServiceClient.parsePublicKey().getAccountById(getTicket(), null);
        }

        @Override
        protected void showWarnings(List<String> messages) {
        }

        @Override
        protected void onFailure(SonAccount rtv) {
            // Results that arrive after finish() are dropped so no views are touched on a closing
            // activity.
            if (isFinishing())
                return;

            // refresh is passed as isActivate, which decides what a tap on the retry strip does.
            showLoadError(refresh, rtv);
            showMainProgress(false);
        }

        @Override
        protected void onSuccess(SonAccount rtv) {
            if (isFinishing())
                return;

            // A refresh only rebinds the header and leaves the account field as it was; a first
            // load stores the account and builds the pager through applyAccount.
            if (refresh) {
                bindProfile(rtv);
            } else
                applyAccount(rtv);
            showMainProgress(false);
        }

        @Override
        protected void onPreExecute() {
            showMainProgress(true);
        }

    }

    /**
     * Stores the account before checking isFinishing, so the field is updated even if binding is
     * skipped.
     */
    protected void applyAccount(SonAccount rtv) {
        account = rtv;
        if (isFinishing())
            return;

        bindProfile(account);
        // A pending avatar from an earlier failed start is uploaded first, and the upload's
        // dialogs build the pager afterwards.
        if (avatarBytes == null)
            setupViewPager();
        else
            uploadAvatar(avatarBytes);
    }

    /**
     * Shows the retry strip with the error. A tap on it hides the strip and either fetches a token
     * again when the first load failed, or reloads directly when a refresh failed.
     */
    public void showLoadError(final boolean isActivate, SonSuccess rtv) {
        showRetryStrip(true, rtv);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showRetryStrip(false, null);
                if (!isActivate)
                    refreshProfile();
                else {
                    loadProfile(true);
                }
            }
        });
    }

    /**
     * Fills the header from the account, wires the thumbnail to the avatar picker, and shows the
     * header at the end.
     */
    public void bindProfile(SonAccount rtv) {
        findViewById(R.id.btnPropose).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.profileUserName)).setText(rtv.getUserName());
        StoreThumbView thumb = (StoreThumbView) findViewById(R.id.imgUserThumb);
        thumb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAvatarPicker();
            }
        });
        ViewUtils.loadUserThumb(rtv.getProfileId(), thumb);

        ((ImageView) findViewById(R.id.imgBadge)).setBackgroundResource(ViewUtils.getBadgeResource(rtv.getXp()));

        TextView followerNum = (TextView) findViewById(R.id.follower_num);
        TextView followingNum = (TextView) findViewById(R.id.following_num);

        followerNum.setText(TextFormatter.formatNumber(String.valueOf(rtv.getFlwrCount())));
        followingNum.setText(TextFormatter.formatNumber(String.valueOf(rtv.getFlngCount())));

        ImageView imgLowerBadge = (ImageView) findViewById(R.id.imgLowerBadge);
        ImageView imgUpperBadge = (ImageView) findViewById(R.id.imgUpperBadge);
        ProgressBar progress = ((ProgressBar) findViewById(R.id.progress));

        // ids holds the lower badge, the upper badge and a progress value; -1 hides a badge, and
        // nothing here makes it visible again on a later bind.
        int[] ids = ViewUtils.getLevelBadges(rtv.getXp());
        if (ids[0] != -1)
            imgLowerBadge.setImageResource(ids[0]);
        else
            imgLowerBadge.setVisibility(View.GONE);

        if (ids[1] != -1)
            imgUpperBadge.setImageResource(ids[1]);
        else
            imgUpperBadge.setVisibility(View.GONE);

        // The text below subtracts xp from the threshold of the next level before joining the
        // strings: a threshold of 500 and xp of 350 give "150" followed by the
        // remain-to-next-level text, formatted as one string.
        progress.setProgress(ids[2]);


        ((TextView) findViewById(R.id.remain))
                .setText(TextFormatter.formatNumber(ViewUtils.levelThresholds[ViewUtils.getLevel(rtv.getXp()) + 1] - rtv.getXp() + ""
                        + getString(R.string.remain_to_next_level)));

        // Shows the header that initViews hid.
        findViewById(R.id.lin0).setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the latest load so a new one can cancel it.
     */
    private LoadProfileTask loadTask;

    /**
     * Hides the retry strip and cancels any earlier load, so only the newest result gets applied.
     */
    public void loadProfile(boolean refresh) {
        showRetryStrip(false, null);

        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new LoadProfileTask(refresh);
        loadTask.execute();
    }

    protected void showRetryStrip(boolean show, SonSuccess rtv) {
        ViewUtils.showRetryStrip(this, findViewById(R.id.linRetryStrip), show, rtv);
    }

    /**
     * The TextCallback entry point: starts the first profile load only while no account is held,
     * so later calls while an account exists are ignored.
     */
    @Override
    public void onTextReceived(String text) {
        if (account == null)
            loadProfile(false);
    }

    public void showMainProgress(boolean show) {
        findViewById(R.id.main_progress).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Reconnect handling: without an account it starts again from the token fetch; with one it
     * reloads only the fragment of the current tab.
     */
    @Override
    public void refresh() {
        showRetryStrip(false, null);

        if (account == null)
            refreshProfile();
        else {
            if (getPager() != null) {
                updateTabFragment(getPager().getCurrentItem());
            }
        }
    }

    /**
     * Delegates the reload of the fragment at that tab position to BaseFragment.
     */
    private void updateTabFragment(int tab) {
        BaseFragment.reloadAt(getSupportFragmentManager(), tab);
    }

    /**
     * Builds the tabs once an account is known; callers other than applyAccount check that the
     * pager has no adapter, so the setup does not run twice.
     */
    private void setupViewPager() {
        ViewPager viewPager = getPager();
        viewPager.setAdapter(createPagerAdapter());
        // Runs after setAdapter so setCurrentItem has pages to select; the next line keeps every
        // page alive by setting the offscreen limit to the full count of 9 or 11.
        selectInitialTab();

        // Cache all the pages
        viewPager.setOffscreenPageLimit(createPagerAdapter().getCount());

        // Give the TabLayout the ViewPager
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // pageListener is added first, then a listener that reacts to each page selection.
        viewPager.addOnPageChangeListener(pageListener);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each selection reloads that tab's fragment and enables add-friends only when the
                // page holds a FollowingProfileFragment.
                updateTabFragment(position);
                Fragment currentFragment = BaseFragment.findByPosition(getSupportFragmentManager(), position);
                addFriendsButton.setActive(currentFragment instanceof FollowingProfileFragment);
            }
        });

        // Shows the tabs and pager that initViews hid.
        findViewById(R.id.sliding_tabs).setVisibility(View.VISIBLE);
        findViewById(R.id.viewpager).setVisibility(View.VISIBLE);
        ViewUtils.styleTabs(tabLayout);
    }

    /**
     * Opens a gallery chooser whose result returns as request code 2; if it cannot be started, an
     * error message is shown instead.
     */
    private void pickImageFromGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_file)), 2);
        } catch (Exception e) {
            DialogHelper.showMessage(this, getString(R.string.error), getString(R.string.unable_to_get_content));
        }
    }

    /**
     * Asks for storage access with request code 1246 when it is missing, and opens the gallery at
     * once when it is already granted.
     */
    private void checkStoragePermission() {
        if (!PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionHelper.requestPermissionOrExplain(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    getString(R.string.storage_permission),
                    1246);
        } else
            pickImageFromGallery();
    }

    /**
     * Lists camera and gallery options, and offers delete only when the thumbnail has a lazy
     * picture whose source state is not 16, so the indices 0, 1 and 2 below match the list order.
     */
    private void showAvatarPicker() {
        // Drops any pending avatar so an old image is not uploaded by a later applyAccount.
        avatarBytes = null;

        final List<String> options = new ArrayList<>();
        options.add(getString(R.string.take_picture));
        options.add(getString(R.string.choose_from_gallery));

        LazyPictureDrawable lpd = ((StoreThumbView) findViewById(R.id.imgUserThumb)).getLazyPicture();
        if (lpd != null && lpd.getSource().getState() != 16)
            options.add(getString(R.string.delete_picture));

        new OptionsDialog(this, getString(R.string.edit_profile_avatar), options,
                new OptionsDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index, String value) {
                        switch (index) {
                            case 0:
                                try {
                                    // The camera writes to the same shared image file that
                                    // startCrop reads for request code 1, using a file URI up to
                                    // API 23 and a FileProvider URI after.
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                            (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) ?
                                                    Uri.fromFile(ObbFileHelper.FileStorage.getImageFile()) :
                                                    FileProvider.getUriForFile(ProfileSlidingTabsActivity.this, getString(R.string.file_provider_authority), ObbFileHelper.FileStorage.getImageFile()));
                                    startActivityForResult(intent, 1);
                                } catch (Exception e) {
                                    DialogHelper.showMessage(ProfileSlidingTabsActivity.this, getString(R.string.error), getString(R.string.unable_to_take_pic));
                                }
                                break;
                            case 1:
                                checkStoragePermission();
                                break;
                            case 2:
                                deleteAvatar();
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Deletes only when both an account and a ticket exist, cancelling any running upload first;
     * otherwise it only logs.
     */
    private void deleteAvatar() {
        if (account != null && getTicket() != null) {
            if (uploadTask != null)
                uploadTask.cancel(true);

            uploadTask = new DeleteAvatarTask();
            uploadTask.execute();
        } else
            log.info("null user or ticket, cannot send avatar now.");
    }
}
