/*
 * Base screen for the music section: on creation it builds a ConnectivityWatcher and asks for
 * external-storage write permission. It keeps a stack of page indices that subclasses push,
 * reorder and pop to drive back navigation. Request code 1246 links the permission request, the
 * settings round trip in onActivityResult and onRequestPermissionsResult, which either finishes
 * the activity or calls the onPermissionGranted hook. The watcher is registered in onResume and
 * unregistered in onPause, and each resume also starts a ContentSyncTask refresh. Subclasses must
 * assign viewPager, because refresh and getPager read it.
 */
package net.melsafen.jhub.jmedia.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Stack;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jmedia.fragment.AlbumDetailsFragment;
import net.melsafen.jhub.jstore.activity.ConnectivityWatcher;
import net.melsafen.jhub.jstore.activity.PagedActivity;
import net.melsafen.jhub.jstore.activity.ReconnectListener;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.views.XViewPager;

public class BaseMusicActivity extends PagedActivity implements ReconnectListener {

    protected BottomNavigationView bottomNavigation;
    protected XViewPager viewPager;
    private ConnectivityWatcher broadcastHelper;

    /**
     * Asks only when WRITE_EXTERNAL_STORAGE is missing, passing request code 1246, the code both
     * result callbacks test.
     */
    private void checkStoragePermission() {
        if (!PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.storage_permission);
            PermissionHelper.requestPermissionOrExplain(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, message, 1246);
        }
    }

    /**
     * Holds page indices with the most recent on top; callers remove an index before pushing it,
     * so each index sits in the stack at most once.
     */
    private Stack<Integer> backStack = new Stack<>();

    protected void pushBackStack(Integer st) {
        backStack.push(st);
    }

    /**
     * The Integer parameter selects Stack.remove(Object), which deletes the first matching value
     * rather than the element at that position.
     */
    protected void removeFromBackStack(Integer st) {
        backStack.remove(st);
    }

    /**
     * Throws EmptyStackException when the stack is empty; subclasses catch it to fall back to
     * default back handling.
     */
    protected Integer popBackStack() {
        return backStack.pop();
    }

    public void setAlbumEnabled(boolean yes) {
    }

    @Override
    public void refresh() {
        ContentSyncTask.start("ACTION_REFRESH");

        // The delay gives the sync time to run before page 1, cast to AlbumDetailsFragment,
        // redraws; the Handler posts to the looper of the thread that called refresh.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((AlbumDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1)).refreshView();
            }
        }, 3000);
    }

    @Override
    protected XViewPager getPager() {
        return viewPager;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning with code 1246 runs the check again, so a permission that is still missing is
        // requested once more.
        if (requestCode == 1246) {
            checkStoragePermission();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastHelper = new ConnectivityWatcher(BaseMusicActivity.this);
        checkStoragePermission();
    }

    @Override
    protected void onPause() {
        broadcastHelper.unregister(BaseMusicActivity.this);
        super.onPause();
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1246) {
            boolean shouldShowRequestPermissionRationale = false;
            // A denial with no rationale to show opens the settings dialog, whose cancel finishes
            // the activity. A denial with a rationale finishes at once. A grant or an empty result
            // array calls onPermissionGranted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED &&
                    !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                shouldShowRequestPermissionRationale = true;
            }

            if (shouldShowRequestPermissionRationale) {
                String message = getString(R.string.storage_permission);
                PermissionHelper.showPermissionSettingsDialog(this, message,
                        1246, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                finish();
            } else {
                onPermissionGranted();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        broadcastHelper.register(BaseMusicActivity.this);
        ContentSyncTask.start("ACTION_REFRESH");
    }

    public void onPermissionGranted() {
    }
}
