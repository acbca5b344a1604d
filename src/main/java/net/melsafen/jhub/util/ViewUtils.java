package net.melsafen.jhub.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import common.util.date.DateFormatter;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.service.AdvertisingIdClient;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small UI helpers shared by the screens: units, texts, intents, receivers and themed resources.
 */
public class ViewUtils {

    /** The application id, the package of every screen started by class name. */
    private static final String APP_PACKAGE = "net.melsafen.jhub.charkhune";
    private static final String ACTIVITIES = "net.melsafen.jhub.jstore.activity.";

    /** The experience points from which each level starts (level i starts at levelThresholds[i]). */
    public static final long[] levelThresholds = {0, 100, 500, 1500, 4000, 10000, 25000, 60000, Long.MAX_VALUE};

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /** The screen layout size bucket: 1 small, 2 normal, 3 large, 4 xlarge. */
    public static int getLayoutSize() {
        return Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static int getLayoutDpi() {
        return Resources.getSystem().getDisplayMetrics().densityDpi;
    }

    public static boolean isDarkMode() {
        return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isTvDevice(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Columns of a grid for a width in pixels, one per 160dp. */
    public static int columnsFor(int widthPx) {
        return Math.max(1, Math.round(pxToDp(widthPx) / 160f));
    }

    /**
     * The height of the items of a row: items of aspect ratio ratioW:ratioH of about rowHeight high
     * share width, as many as fit, and stretch to fill it. Units in are units out (dp or px); no
     * row height gives 0, the row wrapping its content.
     */
    public static int computeRowHeightPx(float ratioW, float ratioH, int width, Integer rowHeight) {
        if (rowHeight == null || rowHeight <= 0)
            return 0;
        int items = Math.max(1, Math.round(width / (rowHeight * ratioW / ratioH)));
        return Math.round(width / (float) items * ratioH / ratioW);
    }

    /** computeRowHeightPx for a part of the width: the width is shared by parts rows side by side. */
    public static int calculateHeight(float ratioW, float ratioH, int width, int rowHeight, float parts) {
        return computeRowHeightPx(ratioW, ratioH, Math.round(width / parts), rowHeight);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void setVisibility(View view, int visibility) {
        if (view.getVisibility() != visibility)
            view.setVisibility(visibility);
    }

    /** Fades the view in or out to the given visibility. */
    public static void setVisibilityAnimated(final View view, final int visibility) {
        if (view.getVisibility() == visibility)
            return;
        if (visibility == View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setListener(null);
        } else {
            view.animate().alpha(0f).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(visibility);
                    view.setAlpha(1f);
                }
            });
        }
    }

    public static void collapse(View view) {
        view.setVisibility(View.GONE);
    }

    public static void expand(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void animateMaxLines(TextView view, int from, int to) {
        android.animation.ObjectAnimator.ofInt(view, "maxLines", from, to).setDuration(200).start();
    }

    /** Unregisters a receiver, ignoring one that was not (or no longer) registered. */
    public static void unregisterReceiverSafely(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null)
            return;
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    /**
     * Starts the intent, with a scale-up transition from the view when one is given. An intent no
     * screen handles is dropped.
     */
    public static void startWithTransition(Context context, Intent intent, View view) {
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (view != null && context instanceof Activity)
                context.startActivity(intent, android.app.ActivityOptions.makeScaleUpAnimation(view, 0, 0,
                        view.getWidth(), view.getHeight()).toBundle());
            else
                context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no screen for it
        }
    }

    /** Opens a link (a deep link of the app or a web address). */
    public static void openLink(Context context, String link) {
        if (link == null || link.length() == 0)
            return;
        startWithTransition(context, new Intent(Intent.ACTION_VIEW, Uri.parse(link.trim())), null);
    }

    /** Runs an action link from a server answer; with none, a reload recreates the screen. */
    public static void handleAction(Context context, String action, boolean reload) {
        if (action != null && action.length() > 0)
            openLink(context, action);
        else if (reload && context instanceof Activity)
            ((Activity) context).recreate();
    }

    public static void showPopupMenu(Context context, View anchor, int menuRes,
                                     androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener listener) {
        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(context, anchor);
        popup.inflate(menuRes);
        popup.setOnMenuItemClickListener(listener);
        popup.show();
    }

    /** Gives a menu item's title the app's text color. */
    public static void styleMenuItem(MenuItem item) {
        android.text.SpannableString s = new android.text.SpannableString(item.getTitle());
        s.setSpan(new android.text.style.ForegroundColorSpan(
                Resources.getSystem().getColor(android.R.color.black, null)), 0, s.length(), 0);
        item.setTitle(s);
    }

    /** Tab titles in one line, the tabs filling the width. */
    public static void styleTabs(TabLayout tabs) {
        tabs.setTabMode(TabLayout.MODE_FIXED);
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    // ---- deep links

    /**
     * A link as the screens read it: its scheme in lower case (links typed or shared by people may
     * carry "HTTPS" or "Jhub"); host and path stay as they are. No link gives null.
     */
    public static Uri normalizeUri(Uri uri) {
        return uri == null ? null : uri.normalizeScheme();
    }

    public static boolean isNumeric(String s) {
        return s != null && s.length() > 0 && s.matches("-?\\d+");
    }

    private static final String[] THEMES = {"GLOBAL", "APP", "GAME", "MUSIC", "ABOOK", "BOOK", "MAGAZINE",
            "MOVIE", "BASKET", "AUTHOR", "POST", "PBOOK", "EBOOK"};

    public static boolean isValidTheme(String theme) {
        return theme != null && java.util.Arrays.asList(THEMES).contains(theme);
    }

    public static boolean isValidContentType(String type) {
        return isValidTheme(type) && !"GLOBAL".equals(type);
    }

    /** An Iranian mobile number: 09 and nine digits (or +98 / 98 and 9 and nine digits). */
    public static boolean isValidMobileNo(String no) {
        return no != null && no.matches("(\\+98|0098|98|0)9\\d{9}");
    }

    /** A person's name: letters and spaces, at least two. */
    public static boolean isValidName(String name) {
        return name != null && name.trim().length() >= 2 && name.trim().matches("[\\p{L} ]+");
    }

    // ---- texts

    /** Shortens a long title to 30 characters and an ellipsis. */
    public static String shortenName(String name) {
        if (name == null)
            return "";
        return name.length() > 30 ? name.substring(0, 30) + "\u2026" : name;
    }

    /**
     * The message to show for a failed server answer: the server's own text when it sent one, else
     * one for the error code.
     */
    public static String getErrorMessage(Context context, SonSuccess result) {
        if (result != null && result.getErrorDetail() != null && result.getErrorDetail().length() > 0)
            return result.getErrorDetail();
        Integer code = result == null ? null : result.getErrorCode();
        if (code == null || code == 99 || code == 120)
            return context.getString(R.string.error_connecting);
        return context.getString(R.string.error_code, code);
    }

    public static String formatNumber(Long n) {
        return n == null ? "" : new DecimalFormat("#,###").format(n);
    }

    public static String formatAmount(Long amount) {
        return formatNumber(amount);
    }

    /** A price in toman, or "free" for none. */
    public static String formatPrice(Context context, Long cost) {
        if (cost == null || cost <= 0)
            return context.getString(R.string.free);
        return formatNumber(cost) + " " + context.getString(R.string.toman);
    }

    public static String formatPrice(Context context, SonItem item) {
        return formatPrice(context, item.getCost());
    }

    /** Price shown unless the item is in the subscription (plus) of a media type. */
    public static boolean shouldShowPrice(String type, Boolean plus) {
        return plus == null || !plus || "APP".equals(type) || "GAME".equals(type);
    }

    /** A size in bytes as B, KB, MB or GB; si uses 1000, else 1024. */
    public static String formatSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), "KMGTPE".charAt(exp - 1));
    }

    /** A duration in milliseconds as m:ss or h:mm:ss. */
    public static String formatDuration(long millis) {
        long s = millis / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    public static String formatDate(Long time) {
        return time == null ? "" : new DateFormatter("yyyy/MM/dd").format(new Date(time));
    }

    /** A rating from 0 to 5 with one decimal; none is 0. */
    public static float toRating(Float rate) {
        return rate == null ? 0f : Math.round(Math.max(0f, Math.min(5f, rate)) * 10) / 10f;
    }

    public static String formatRate(Float rate) {
        return String.format(Locale.US, "%.1f", toRating(rate));
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public static String readAssetText(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** Moves a file, copying it where a rename is not possible. */
    public static boolean moveFile(File from, File to) {
        if (to.getParentFile() != null)
            to.getParentFile().mkdirs();
        if (from.renameTo(to))
            return true;
        try (InputStream in = new java.io.FileInputStream(from);
             java.io.OutputStream out = new java.io.FileOutputStream(to)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
        } catch (java.io.IOException e) {
            return false;
        }
        return from.delete();
    }

    // ---- levels

    public static int getLevel(Long xp) {
        long x = xp == null ? 0 : xp;
        int level = 0;
        while (level + 1 < levelThresholds.length - 1 && x >= levelThresholds[level + 1])
            level++;
        return level;
    }

    /** The badge of the level reached with the experience points. */
    public static int getBadgeResource(Long xp) {
        return BADGES[Math.min(getLevel(xp), BADGES.length - 1)];
    }

    private static final int[] BADGES = {R.drawable.ic_level_1, R.drawable.ic_level_2, R.drawable.ic_level_3,
            R.drawable.ic_level_4, R.drawable.ic_level_5, R.drawable.ic_level_6, R.drawable.ic_level_7,
            R.drawable.ic_level_8};

    /** The badges of every level, those not yet reached as 0. */
    public static int[] getLevelBadges(Long xp) {
        int[] ids = new int[BADGES.length];
        for (int i = 0; i <= getLevel(xp) && i < ids.length; i++)
            ids[i] = BADGES[i];
        return ids;
    }

    /** The experience points a grade (a level) needs. */
    public static long requiredPoints(long grade) {
        return levelThresholds[(int) Math.max(0, Math.min(grade, levelThresholds.length - 2))];
    }

    /** The badge of a grade (a level). */
    public static int gradeIconRes(long grade) {
        return BADGES[(int) Math.max(0, Math.min(grade, BADGES.length - 1))];
    }

    /** An app the user installed (not part of the system). */
    public static boolean isShownPackage(android.content.pm.PackageInfo info) {
        return info.applicationInfo != null
                && (info.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    /** A system app the user has updated. */
    public static boolean isAllowedPackage(android.content.pm.PackageInfo info) {
        return info.applicationInfo != null
                && (info.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    /**
     * Shows or hides the retry strip; shown, its text tells why the last load failed.
     */
    public static void showRetryStrip(Context context, View strip, boolean show, SonSuccess reason) {
        if (strip == null)
            return;
        strip.setVisibility(show ? View.VISIBLE : View.GONE);
        TextView text = show ? firstText(strip) : null;
        if (text != null)
            text.setText(getErrorMessage(context, reason));
    }

    private static TextView firstText(View view) {
        if (view instanceof TextView)
            return (TextView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView t = firstText(((android.view.ViewGroup) view).getChildAt(i));
                if (t != null)
                    return t;
            }
        return null;
    }

    /** The thumb shape of a content type: 0 square, 1 a page (A4 portrait), 2 a 16:9 frame. */
    public static int thumbScale(String type) {
        switch (themeOf(type)) {
            case "BOOK": case "MAGAZINE": return 1;
            case "MOVIE": return 2;
            default: return 0;
        }
    }

    /** The system's HTTP user agent. */
    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }

    /** The advertising id from Play services; null where it can't be read (no Play services, main thread). */
    public static String fetchGaId() {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(JHubApp.me).getId();
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getVersionName() {
        try {
            return JHubApp.me.getPackageManager().getPackageInfo(JHubApp.me.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(JHubApp.me.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The device id; null where the phone permission is not granted. */
    public static String getImei() {
        try {
            return ((TelephonyManager) JHubApp.me.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    /** A drawable drawn into a bitmap, as a notification's large icon; none gives null. */
    public static Bitmap toLargeIcon(Drawable drawable) {
        if (drawable == null)
            return null;
        if (drawable instanceof android.graphics.drawable.BitmapDrawable)
            return ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** Opens the messaging app with a text to a number (an sms link: sms/number/text). */
    public static void handleSms(Activity activity, String number, String text) {
        startWithTransition(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number))
                .putExtra("sms_body", text), null);
    }

    // ---- themed colors and drawables

    private static String themeOf(String type) {
        String t = type == null ? "GLOBAL" : type.toUpperCase(Locale.US);
        if (t.equals("PBOOK") || t.equals("EBOOK"))
            return "BOOK";
        return isValidTheme(t) && !t.equals("BASKET") && !t.equals("AUTHOR") && !t.equals("POST") ? t : "GLOBAL";
    }

    /** The color resource of a content type's theme. */
    public static int getTypeColor(String type) {
        switch (themeOf(type)) {
            case "APP": return R.color.app_first_color;
            case "GAME": return R.color.game_first_color;
            case "MUSIC": return R.color.music_first_color;
            case "ABOOK": return R.color.abook_first_color;
            case "BOOK": return R.color.book_first_color;
            case "MAGAZINE": return R.color.magazine_first_color;
            case "MOVIE": return R.color.movie_first_color;
            default: return R.color.global_first_color;
        }
    }

    /** The main color of a content type's theme. */
    public static int textColor(Context context, String type) {
        return ContextCompat.getColor(context, getTypeColor(type));
    }

    /** The filled background of a content type's buttons and headers. */
    public static int backgroundRes(String type) {
        switch (themeOf(type)) {
            case "APP": return R.drawable.app_bg_btn;
            case "GAME": return R.drawable.game_bg_btn;
            case "MUSIC": return R.drawable.music_bg_btn;
            case "ABOOK": return R.drawable.abook_bg_btn;
            case "BOOK": return R.drawable.book_bg_btn;
            case "MAGAZINE": return R.drawable.magazine_bg_btn;
            case "MOVIE": return R.drawable.movie_bg_btn;
            default: return R.drawable.global_bg_btn;
        }
    }

    /** The outlined background of a content type's secondary buttons. */
    public static int altBackgroundRes(String type) {
        switch (themeOf(type)) {
            case "APP": return R.drawable.app_bg_stroke_btn;
            case "GAME": return R.drawable.game_bg_stroke_btn;
            case "MUSIC": return R.drawable.music_bg_stroke_btn;
            case "ABOOK": return R.drawable.abook_bg_stroke_btn;
            case "BOOK": return R.drawable.book_bg_stroke_btn;
            case "MAGAZINE": return R.drawable.magazine_bg_stroke_btn;
            case "MOVIE": return R.drawable.movie_bg_stroke_btn;
            default: return R.drawable.global_bg_stroke_btn;
        }
    }

    public static int withAlpha(int color, int alpha) {
        return (color & 0x00ffffff) | (Math.max(0, Math.min(255, alpha)) << 24);
    }

    // ---- intents

    private static Intent screen(String className) {
        return new Intent().setClassName(APP_PACKAGE, className);
    }

    /** The details screen of a content type; on a TV the TV details screen. */
    private static String contentScreen(Context context, String type) {
        if (isTvDevice(context))
            return "net.melsafen.jhub.tv.activity.TvContentActivity";
        String t = type == null ? "" : type.toUpperCase(Locale.US);
        switch (t) {
            case "GAME": return ACTIVITIES + "GameNContentActivity";
            case "MUSIC": return ACTIVITIES + "MusicNContentActivity";
            case "ABOOK": return ACTIVITIES + "AudioBookNContentActivity";
            case "BOOK": case "MAGAZINE": case "PBOOK": case "EBOOK": return ACTIVITIES + "BookNContentActivity";
            case "MOVIE": return ACTIVITIES + "MovieNContentActivity";
            case "CLIP": return ACTIVITIES + "ClipNContentActivity";
            case "BASKET": return ACTIVITIES + "BasketNContentActivity";
            case "AUTHOR": return ACTIVITIES + "AuthorNContentActivity";
            case "POST": return ACTIVITIES + "PostNContentActivity";
            default: return ACTIVITIES + "AppNContentActivity";
        }
    }

    /** Writes what a details screen reads of the content it shows. */
    public static void putContentExtras(Intent intent, Long uuid, String packageName, Integer tcCount,
                                        boolean hasPreviewVideo, String title, Long version) {
        intent.putExtra("PARAM_UUID", uuid);
        intent.putExtra("PARAM_PACKAGE", packageName);
        intent.putExtra("PARAM_TC_COUNT", tcCount);
        intent.putExtra("PARAM_HAS_VIDEO", hasPreviewVideo);
        intent.putExtra("PARAM_TITLE", title);
        if (version != null)
            intent.putExtra("PARAM_VERSION", version);
    }

    /**
     * The details screen of a content. version asks for one version of it, versionCode is the
     * latest one listed; the download and play flags start those at once.
     */
    public static Intent createContentIntent(Context context, String type, Long uuid, Long version, String packageName,
                                             Boolean banned, Integer tcCount, Boolean video, String title, Long versionCode,
                                             Boolean downloadImmediately, Boolean playImmediately, String referrer) {
        Intent intent = screen(contentScreen(context, type));
        intent.putExtra("PARAM_THEME", type);
        putContentExtras(intent, uuid, packageName, tcCount, video != null && video, title, version);
        intent.putExtra("PARAM_VERSION_CODE", versionCode);
        intent.putExtra("PARAM_BANNED", banned != null && banned);
        if (downloadImmediately != null)
            intent.putExtra("PARAM_DWN_IMMEDIATELY", downloadImmediately.booleanValue());
        if (playImmediately != null)
            intent.putExtra("PARAM_PLAY_IMMEDIATELY", playImmediately.booleanValue());
        if (referrer != null)
            intent.putExtra("PARAM_REFERRER", referrer);
        return intent;
    }

    /** Another user's profile. */
    public static Intent createProfileIntent(Context context, Long profileId) {
        return screen(ACTIVITIES + "OtherProfileSlidingTabsActivity").putExtra("profileId", profileId);
    }

    public static Intent createProducerIntent(Context context, Long producerId) {
        return screen(ACTIVITIES + "ProducerSlidingTabsActivity").putExtra("PARAM_PRODUCER_ID", producerId);
    }

    private static Intent mediaIntent(String className, int tab, Long albumUuid, String action) {
        return screen(className).putExtra("PARAM_GOTO_ACTIVITY", tab).putExtra("PARAM_ALBUM_UUID", albumUuid)
                .putExtra("PARAM_ACTION", action);
    }

    /** The music screen on a tab (0 the list, 1 the album), with an action for the player. */
    public static Intent createMusicIntent(Context context, int tab, Long albumUuid, String action) {
        return mediaIntent("net.melsafen.jhub.jmedia.activity.MusicBottomNavigationActivity", tab, albumUuid, action);
    }

    public static Intent createMusicIntent(Context context, int tab, Long albumUuid) {
        return createMusicIntent(context, tab, albumUuid, null);
    }

    public static Intent createAudioBookIntent(Context context, int tab, Long albumUuid, String action) {
        return mediaIntent("net.melsafen.jhub.jmedia.activity.ABookBottomNavigationActivity", tab, albumUuid, action);
    }

    public static Intent createAudioBookIntent(Context context, int tab, Long albumUuid) {
        return createAudioBookIntent(context, tab, albumUuid, null);
    }

    public static Intent createMovieIntent(Context context, int tab, Long albumUuid) {
        return mediaIntent("net.melsafen.jhub.jmedia.activity.MovieBottomNavigationActivity", tab, albumUuid, null);
    }

    /** Plays a downloaded movie file. */
    public static Intent createPlayerIntent(Context context, String path, Long trackUuid) {
        return screen(ACTIVITIES + "MoviePlayerActivity").putExtra("path", path).putExtra("trackUUId", trackUuid);
    }

    private static Intent contentPage(String className, Long uuid, String title, String packageName, String type) {
        return screen(className).putExtra("PARAM_UUID", uuid).putExtra("PARAM_TITLE", title)
                .putExtra("PARAM_PACKAGE_NAME", packageName).putExtra("PARAM_THEME", type);
    }

    public static void openComments(Context context, Long uuid, String title, String packageName, String type) {
        startWithTransition(context, contentPage(ACTIVITIES + "CommentsActivity", uuid, title, packageName, type), null);
    }

    public static void openReviews(Context context, Long uuid, String title, String packageName, String type) {
        startWithTransition(context, contentPage(ACTIVITIES + "ReviewsActivity", uuid, title, packageName, type), null);
    }

    /** Writing to the publisher of a content. */
    public static void openSupport(Context context, Long uuid, String title, String type, Long versionCode) {
        startWithTransition(context, contentPage(ACTIVITIES + "ContactPublisherActivity", uuid, title, null, type)
                .putExtra("PARAM_VERSION", versionCode), null);
    }

    /** The dashboard, the app's home screen. */
    public static Intent getHomeIntent() {
        return new Intent().setClassName(APP_PACKAGE, ACTIVITIES + "CharkhonehDashboardActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /** The drawable resource tinted with the color resource. */
    public static Drawable tintedDrawable(int drawableRes, int colorRes) {
        Drawable drawable = androidx.core.graphics.drawable.DrawableCompat.wrap(
                ContextCompat.getDrawable(JHubApp.me, drawableRes).mutate());
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, ContextCompat.getColor(JHubApp.me, colorRes));
        return drawable;
    }

    /** Streams a movie: its content url with the download ticket. */
    public static Intent createStreamIntent(Context context, Long uuid, String downloadTicket) {
        return new Intent().setClassName(APP_PACKAGE, "net.melsafen.jhub.jstore.player.StreamPlayerActivity")
                .putExtra("PARAM_THEME", "MOVIE").putExtra("PARAM_UUID", uuid)
                .setData(android.net.Uri.parse(net.melsafen.jhub.jstore.service.ServerUrls.contentUrl(uuid, downloadTicket)));
    }

    /** An app's launcher icon, or null when it isn't installed. */
    public static Drawable getAppIcon(String packageName) {
        try {
            return JHubApp.me.getPackageManager().getApplicationIcon(packageName);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The push's picture, fetched on the calling thread; null when it has none or it fails. */
    public static Bitmap getLargeIcon(net.melsafen.jhub.json.SonGcmData message) {
        if (message.getPictureUrl() == null)
            return null;
        try (InputStream in = new java.net.URL(message.getPictureUrl()).openStream()) {
            return android.graphics.BitmapFactory.decodeStream(in);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** The downloaded files of this version of the content: its apk, then one per split. */
    public static java.util.List<File> getApkFile(net.melsafen.jhub.json.SonContent content) {
        String version = String.valueOf(content.getVersionCode());
        java.util.List<File> files = new java.util.ArrayList<>();
        files.add(net.melsafen.jhub.service.FileStorage.getApkFile(content.getPackageName(), version));
        if (content.getSplits() != null)
            for (net.melsafen.jhub.json.SonContent split : content.getSplits())
                files.add(net.melsafen.jhub.service.FileStorage.getSplitFile(content.getPackageName(), version, split.getUuid()));
        return files;
    }

    /** True when every file of the content is downloaded. */
    public static boolean isApkFile(net.melsafen.jhub.json.SonContent content) {
        for (File file : getApkFile(content))
            if (!file.exists()) return false;
        return true;
    }

    /** Opens an owned album on the music or audio book screen, by its type. */
    public static void openAudioPlayer(Context context, Long uuid, boolean newTask) {
        net.melsafen.jhub.content.model.Content album = net.melsafen.jhub.service.MediaService.getInstance().findContent(uuid);
        Intent intent = album != null && "ABOOK".equals(album.getType())
                ? createAudioBookIntent(context, 1, uuid) : createMusicIntent(context, 1, uuid);
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens an owned movie on the movie screen. */
    public static void openVideoPlayer(Context context, Long uuid, boolean newTask) {
        Intent intent = createMovieIntent(context, 1, uuid);
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
