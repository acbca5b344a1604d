/*
 * Shows explanation dialogs that send the user to system settings for a permission, and requests
 * runtime permissions, with parallel Activity and Fragment variants. On Marshmallow and later,
 * requestPermissionOrExplain asks the system directly. Below Marshmallow it shows the explanation
 * dialog instead, whose dismiss listener opens the settings screen with startActivityForResult, so
 * the caller receives requestCode in onActivityResult. hasPermission and canDrawOverlays check the
 * current state against the application context JHubApp.me.
 */
package net.melsafen.jhub.util;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;

public class PermissionHelper {

    /**
     * Explains the "appear on top" permission and opens the overlay settings for the app's package
     * once the dialog is dismissed. The cancel listener is passed through to DialogHelper
     * separately.
     */
    public static void showOverlayPermissionDialog(final Activity activity, final int requestCode,
                                                   DialogInterface.OnCancelListener cancelListener) {
        DialogHelper.showMessageWithCallbacks(activity,
                activity.getString(R.string.accept_permission),
                String.format(activity.getString(R.string.accept_permission_detail),
                        activity.getString(R.string.appear_on_top),
                        activity.getString(R.string.app_name)),
                activity.getString(R.string.setting), true, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:net.melsafen.jhub.charkhune"));
                        PackageManager mgr = activity.getPackageManager();
                        // Falls back to the app-details settings screen when no activity on the
                        // device handles the overlay-permission intent, so startActivityForResult
                        // still has a target.
                        if (intent.resolveActivity(mgr) == null) {
                            intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", "net.melsafen.jhub.charkhune", null));
                        }
                        // The result comes back to the activity's onActivityResult with the
                        // caller's requestCode.
                        activity.startActivityForResult(intent, requestCode);
                    }
                }, cancelListener);
    }

    /**
     * Shows only the settings dialog, with no cancel listener. The permission string is inserted
     * into the dialog text, not checked.
     */
    public static void requestPermission(final Activity activity, String permission, final int requestCode) {
        showPermissionSettingsDialog(activity, permission, requestCode, null);
    }

    public static void showPermissionSettingsDialog(final Activity activity, String permission, final int requestCode,
                                                    DialogInterface.OnCancelListener cancelListener) {
        // accept_permission_detail takes two arguments: the readable permission name and the app
        // name.
        DialogHelper.showMessageWithCallbacks(activity, activity.getString(R.string.accept_permission),
                String.format(activity.getString(R.string.accept_permission_detail), permission,
                        activity.getString(R.string.app_name)),
                activity.getString(R.string.setting), true, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", "net.melsafen.jhub.charkhune", null));
                        activity.startActivityForResult(intent, requestCode);
                    }
                }, cancelListener);
    }

    /**
     * permission is the manifest name used from M onward, and permissionTitle is the readable
     * label shown in the dialog before M.
     */
    public static void requestPermissionOrExplain(Activity activity, String permission, String permissionTitle,
                                                  int requestCode) {
        if (isMarshmallowOrLater()) {
            // The system's answer arrives in the activity's onRequestPermissionsResult with
            // requestCode.
            androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        } else {
            requestPermission(activity, permissionTitle, requestCode);
        }
    }

    public static void requestPermission(final Fragment fragment, String permission, final int requestCode) {
        showPermissionSettingsDialog(fragment, permission, requestCode, null);
    }

    /**
     * Mirrors the Activity version but uses the fragment's context and strings.
     */
    public static void showPermissionSettingsDialog(final Fragment fragment, String permission,
                                                    final int requestCode,
                                                    DialogInterface.OnCancelListener cancelListener) {

        DialogHelper.showMessageWithCallbacks(fragment.getContext(),
                fragment.getString(R.string.accept_permission),
                String.format(fragment.getString(R.string.accept_permission_detail), permission,
                        fragment.getString(R.string.app_name)),
                fragment.getString(R.string.setting), true, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", "net.melsafen.jhub.charkhune", null));
                        // Starting through the fragment routes the result to the fragment's own
                        // onActivityResult.
                        fragment.startActivityForResult(intent, requestCode);
                    }
                }, cancelListener);
    }

    public static void requestPermissionOrExplain(Fragment fragment, String permission, String permissionTitle,
                                                  int requestCode) {
        if (isMarshmallowOrLater()) {
            // Requesting through the fragment delivers the answer to the fragment's
            // onRequestPermissionsResult rather than the activity's.
            fragment.requestPermissions(new String[]{permission}, requestCode);
        } else {
            requestPermission(fragment, permissionTitle, requestCode);
        }
    }

    private static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Both branches check against the application context, so the answer does not depend on any
     * activity.
     */
    public static boolean hasPermission(String permission) {
        if (isMarshmallowOrLater()) {
            return (androidx.core.content.ContextCompat.checkSelfPermission(JHubApp.me, permission) == PackageManager.PERMISSION_GRANTED);
        } else {
            return (androidx.core.content.PermissionChecker.checkSelfPermission(JHubApp.me, permission) == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * From M onward the overlay permission is granted in settings rather than at runtime, so
     * Settings.canDrawOverlays is queried instead of a permission check.
     */
    public static boolean canDrawOverlays() {
        if (PermissionHelper.isMarshmallowOrLater()) {
            return Settings.canDrawOverlays(JHubApp.me);
        } else {
            return androidx.core.content.PermissionChecker.checkSelfPermission(JHubApp.me, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED;
        }
    }

}
