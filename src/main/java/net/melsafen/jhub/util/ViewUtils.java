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
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.service.AdvertisingIdClient;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.views.StoreThumbView;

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

    /** Tab titles in one line, the tabs filling the width (scrolling when they need more). */
    public static void styleTabs(TabLayout tabs) {
        tabs.setTabMode(TabLayout.MODE_AUTO);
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

    /** The device id; empty where the phone permission is not granted (DeviceInfo.init needs a value). */
    public static String getImei() {
        try {
            String id = ((TelephonyManager) JHubApp.me.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return id != null ? id : "";
        } catch (Exception e) {
            return "";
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
        return screen(ACTIVITIES + "CharkhonehDashboardActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /** The updates tab of the downloads screen, as the update widget opens it. */
    public static Intent getUpdatesIntent(Context context) {
        return screen(ACTIVITIES + "DownloadListActivity").putExtra("default_tab_index", 1)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** A video quality's label from its height: 720 gives "720p". */
    public static String formatSize(long height) {
        return height + "p";
    }

    /** Streams a movie on the TV player with a download ticket; ads, next item and premium flag go along when given. */
    public static Intent buildStreamIntent(Context context, Long uuid, String ticket, java.util.List<net.melsafen.jhub.json.SonAds> ads,
                                           SonItem nextItem, boolean premium) {
        Intent intent = screen("net.melsafen.jhub.tv.activity.TvStreamPlayerActivity").putExtra("PARAM_THEME", "MOVIE")
                .putExtra("PARAM_UUID", uuid).setData(Uri.parse(net.melsafen.jhub.jstore.service.ServerUrls.movieDashUrl(uuid, ticket)));
        if (ads != null && !ads.isEmpty()) {
            net.melsafen.jhub.json.SonAdsRow row = new net.melsafen.jhub.json.SonAdsRow();
            row.setAds(ads);
            intent.putExtra("PARAM_PLAYER_ADS", row);
        }
        if (nextItem != null)
            intent.putExtra("PARAM_PLAYER_NEXT_ITEM", nextItem);
        if (premium)
            intent.putExtra("PARAM_PREMIUM_DATE", true);
        return intent;
    }

    /** The split parts that come with an app, never null. */
    public static java.util.List<net.melsafen.jhub.json.SonContent> getExtraContents(net.melsafen.jhub.json.SonContent content) {
        return content.getSplits() != null ? content.getSplits() : new java.util.ArrayList<>();
    }

    /** An app's size with its OBB files, and the patch size in brackets when there is one. */
    public static String formatSize(Long size, Long obbSize, Long patchSize, boolean si) {
        String text = formatSize(size + obbSize, si);
        return patchSize != null ? text + " (" + formatSize(patchSize, si) + ")" : text;
    }

    /** Pre-ICS devices draw tiled bitmap backgrounds wrongly unless the tiled view is given a height. */
    public static boolean needsTilingFix(Context context) {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /** Opens a local book or magazine in its reader: PDF books, magazine pages, else the text reader. */
    public static void openContent(Context context, net.melsafen.jhub.content.model.Content content) {
        context.startActivity(readerIntent(content));
    }

    private static Intent readerIntent(net.melsafen.jhub.content.model.Content content) {
        String type = content.getType();
        String reader = "PBOOK".equals(type) ? "PDFBookActivity" : "MAGAZINE".equals(type) ? "NewsPaperThumbActivity" : "ReaderActivity";
        return screen("net.melsafen.jhub.jbook.activity." + reader).putExtra("content", content);
    }

    /** The label a push is tracked under: its product, else its content uuid, else its url. */
    public static String getTrackingLabel(net.melsafen.jhub.json.SonGcmData data) {
        return data.getProduct() != null ? data.getProduct() : data.getUuid() != null ? String.valueOf(data.getUuid()) : data.getUrl();
    }

    // ---- holders

    /** Gives the thumb the shape of the content type's pictures (see thumbScale). */
    public static void setThumbType(net.melsafen.jhub.views.StoreThumbView thumb, String type) {
        thumb.setType(thumbScale(type));
    }

    /** Tints the view's image in the type's theme color; a LazyPictureDrawable takes no tint. */
    public static void applyTheme(android.widget.ImageView view, String type) {
        androidx.core.widget.ImageViewCompat.setImageTintList(view,
                android.content.res.ColorStateList.valueOf(textColor(view.getContext(), type)));
    }

    /** The period of a subscription type (Subscription_Day, _Week, _Month, _Year, _Month_DayPay). */
    public static String typeLabel(Context context, String type) {
        String t = type == null ? "" : type;
        return context.getString(t.startsWith("Subscription_Day") ? R.string.daily : t.startsWith("Subscription_Week")
                ? R.string.weekly : t.startsWith("Subscription_Year") ? R.string.yearly : R.string.monthly);
    }

    public static String getPaymentMethodName(Context context, String method) {
        switch (method == null ? "" : method) {
            case "WALLET": return context.getString(R.string.pay_method_wallet);
            case "MTN": return context.getString(R.string.pay_method_mtn);
            case "IPG": case "IPS": return context.getString(R.string.pay_method_card);
            case "DARIC": return context.getString(R.string.pay_method_daric);
            default: return String.valueOf(method);
        }
    }

    /** The time left (milliseconds) as h:mm:ss; none gives an empty text. */
    public static String formatRemaining(Long remain) {
        return remain == null ? "" : formatDuration(remain);
    }

    /** A tap on the view opens the user's profile; no user, no tap. */
    public static void setProfileClick(View view, final Long profileId) {
        view.setOnClickListener(profileId == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWithTransition(v.getContext(), createProfileIntent(v.getContext(), profileId), v);
            }
        });
        view.setClickable(profileId != null);
    }

    /** Opens what an ad points at: a bid's landing page, else the ad's own link (see handleAction). */
    public static void openAds(Context context, net.melsafen.jhub.json.SonAds ads, boolean reload) {
        if (ads == null)
            return;
        net.melsafen.jhub.json.SonBid bid = ads.getSonBid();
        handleAction(context, bid != null && bid.getLandingUrl() != null ? bid.getLandingUrl() : ads.getIntent(), reload);
    }

    /** Plays a content's trailer from its address. */
    public static Intent buildPreviewIntent(Context context, String url, Long uuid, String type) {
        return screen(ACTIVITIES + "PreviewPlayerActivity").putExtra("url", url).putExtra("uuid", uuid)
                .putExtra("PARAM_THEME", type);
    }

    /** The details screen of the content a download is for. */
    public static void openDownloadDetails(Context context, net.melsafen.jhub.jstore.model.Dwn dwn, View view) {
        startWithTransition(context, createContentIntent(context, dwn.getType(), dwn.getUuid(), dwn.getVersionCode(),
                dwn.getPackageName(), null, null, null, dwn.getTitle(), null, null, null, null), view);
    }

    // ---- app files of a content

    /** The content's apk files to install: the base apk and each of its split apks. */
    public static java.util.List<File> getApkFile(net.melsafen.jhub.json.SonContent content) {
        java.util.List<File> files = new java.util.ArrayList<>();
        String version = String.valueOf(content.getVersionCode());
        files.add(net.melsafen.jhub.service.FileStorage.getApkFile(content.getPackageName(), version));
        for (int i = 0; content.getSplits() != null && i < content.getSplits().size(); i++)
            files.add(net.melsafen.jhub.service.FileStorage.getSplitApkFile(content.getPackageName(), version,
                    content.getSplits().get(i).getId()));
        return files;
    }

    /** Every apk file of the content is downloaded. */
    public static boolean hasApkFile(net.melsafen.jhub.json.SonContent content) {
        if (content.getPackageName() == null)
            return false;
        for (File file : getApkFile(content))
            if (!file.exists())
                return false;
        return true;
    }

    private static String[] obbsOf(net.melsafen.jhub.json.SonContent content) {
        return new String[]{content.getDataObb(), content.getPatchObb()};
    }

    /** Moves the content's downloaded obb files into its obb folder, where the app reads them. */
    public static void prepareContent(net.melsafen.jhub.json.SonContent content) {
        for (String obb : obbsOf(content))
            if (obb != null && !net.melsafen.jhub.service.FileStorage.isObbInstalled(content.getPackageName(), obb)
                    && net.melsafen.jhub.service.FileStorage.getDownloadedObbFile(obb).exists())
                moveFile(net.melsafen.jhub.service.FileStorage.getDownloadedObbFile(obb),
                        net.melsafen.jhub.service.FileStorage.getObbFile(content.getPackageName(), obb));
    }

    /**
     * The obb files downloaded but not in the app's obb folder (it could not be written), each as a
     * line telling where to copy it; null when there are none.
     */
    public static String[] getObbNotices(net.melsafen.jhub.json.SonContent content) {
        java.util.List<String> notices = new java.util.ArrayList<>();
        for (String obb : obbsOf(content))
            if (obb != null && !net.melsafen.jhub.service.FileStorage.isObbInstalled(content.getPackageName(), obb)
                    && net.melsafen.jhub.service.FileStorage.getDownloadedObbFile(obb).exists())
                notices.add(net.melsafen.jhub.service.FileStorage.getDownloadedObbFile(obb) + " \u2192 "
                        + net.melsafen.jhub.service.FileStorage.getObbDir(content.getPackageName()));
        return notices.isEmpty() ? null : notices.toArray(new String[0]);
    }

    /**
     * The downloads a content still needs: its apk unless downloaded, and each obb not yet had.
     * Fails when the free space can't hold them.
     */
    public static java.util.List<net.melsafen.jhub.jstore.model.Dwn> createDownloads(net.melsafen.jhub.json.SonContent content,
            String type) throws net.melsafen.jhub.exception.SimpleMessageException {
        java.util.List<net.melsafen.jhub.jstore.model.Dwn> downloads = new java.util.ArrayList<>();
        long size = 0;
        if (!hasApkFile(content)) {
            downloads.add(newDownload(content, type, null));
            size += content.getSize() == null ? 0 : content.getSize();
        }
        Long[] sizes = {content.getDataObbSize(), content.getPatchObbSize()};
        String[] obbs = obbsOf(content);
        for (int i = 0; i < obbs.length; i++)
            if (obbs[i] != null && !net.melsafen.jhub.service.FileStorage.hasObb(content.getPackageName(), obbs[i])) {
                downloads.add(newDownload(content, type, obbs[i]));
                size += sizes[i] == null ? 0 : sizes[i];
            }
        if (size > net.melsafen.jhub.service.FileStorage.getFreeSdSpace())
            throw new net.melsafen.jhub.exception.SimpleMessageException(JHubApp.me.getString(R.string.not_enough_space));
        return downloads;
    }

    private static net.melsafen.jhub.jstore.model.Dwn newDownload(net.melsafen.jhub.json.SonContent content, String type, String obb) {
        net.melsafen.jhub.jstore.model.Dwn download = new net.melsafen.jhub.jstore.model.Dwn();
        download.setUuid(content.getUuid());
        download.setType(type);
        download.setTitle(content.getTitle());
        download.setPackageName(content.getPackageName());
        download.setVersionCode(content.getVersionCode());
        download.setVersionName(content.getVersionName());
        download.setSplit(content.getSplit());
        download.setObbName(obb);
        java.util.List<net.melsafen.jhub.jstore.model.SplitData> splits = new java.util.ArrayList<>();
        for (int i = 0; obb == null && content.getSplits() != null && i < content.getSplits().size(); i++) {
            splits.add(new net.melsafen.jhub.jstore.model.SplitData());
            splits.get(i).setSplitId(content.getSplits().get(i).getId());
        }
        download.setSplits(splits);
        return download;
    }

    /** A theme's shop screen; local opens it on its library page (the page path segment IntroActivity reads). */
    public static Intent createThemeIntent(Context context, String theme, boolean local) {
        String t = theme == null ? "" : theme.toUpperCase(Locale.US);
        String shop;
        switch (t) {
            case "GAME": shop = "GameIntroShopActivity"; break;
            case "MUSIC": shop = "MusicIntroShopActivity"; break;
            case "ABOOK": shop = "AudioBookIntroShopActivity"; break;
            case "BOOK": shop = "BookIntroShopActivity"; break;
            case "MAGAZINE": shop = "MagazineIntroShopActivity"; break;
            case "MOVIE": shop = "MovieIntroShopActivity"; break;
            case "CLIP": shop = "ClipIntroShopActivity"; break;
            default: shop = "AppIntroShopActivity";
        }
        Intent intent = screen(ACTIVITIES + shop).putExtra("PARAM_THEME", t);
        if (local)
            intent.setData(Uri.parse(context.getString(R.string.schemeName) + "://menu/shop/" + t.toLowerCase(Locale.US) + "/local"));
        return intent;
    }

    /** The in-app purchase link BuyInAppActivity reads: uuid and seller package as path, the rest as query. */
    public static Uri createBuyUri(Context context, Long uuid, String packageName, String developerPayload,
                                   Integer delayPayment, Boolean marketSubs) {
        Uri.Builder b = Uri.parse(context.getString(R.string.schemeName) + "://menu/buyinapp/" + uuid + "/"
                + Uri.encode(packageName)).buildUpon();
        if (developerPayload != null)
            b.appendQueryParameter("developerPayload", developerPayload);
        if (delayPayment != null)
            b.appendQueryParameter("delayPayment", delayPayment.toString());
        if (marketSubs != null)
            b.appendQueryParameter("marketSubs", marketSubs.toString());
        return b.build();
    }

    /**
     * Offers, once per bundled version, to install the apk shipped in the assets: it is copied to
     * the cache and handed to the installer. Either answer clears the prompt flag.
     */
    public static void promptInstallAssetApk(final Activity activity, final String assetPath, String packageName,
                                             int versionCode) {
        final String key = "PREFS_PROMPT_INSTALL_ASSET" + packageName + versionCode;
        DialogHelper.showAskDialog(activity, activity.getString(R.string.install_bundled_title),
                activity.getString(R.string.install_bundled_apk), activity.getString(R.string.ok),
                activity.getString(R.string.cancel), true, new android.content.DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(android.content.DialogInterface dialog) {
                        PreferenceStore.putBooleanPref(activity, key, false);
                        File apk = new File(activity.getCacheDir(), "bundle.apk");
                        try (InputStream in = activity.getAssets().open(assetPath);
                             java.io.OutputStream out = new java.io.FileOutputStream(apk)) {
                            byte[] buf = new byte[8192];
                            for (int n; (n = in.read(buf)) > 0; )
                                out.write(buf, 0, n);
                        } catch (java.io.IOException e) {
                            return;
                        }
                        net.melsafen.jhub.install.ApkInstallUtil.installApkFile(activity, apk);
                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        PreferenceStore.putBooleanPref(activity, key, false);
                    }
                });
    }

    /** Offers once to open the content the app was bundled with. Either answer clears the prompt flag. */
    public static void promptInstallAssetContent(final Activity activity, final String contentType, final Long uuid) {
        final String key = "PREFS_PROMPT_INSTALL_ASSET" + contentType + uuid;
        DialogHelper.showAskDialog(activity, activity.getString(R.string.install_bundled_title),
                activity.getString(R.string.install_bundled_content), activity.getString(R.string.ok),
                activity.getString(R.string.cancel), true, new android.content.DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(android.content.DialogInterface dialog) {
                        PreferenceStore.putBooleanPref(activity, key, false);
                        activity.startActivity(createContentIntent(activity, contentType, uuid, null, null, null,
                                null, null, null, null, null, null, null));
                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        PreferenceStore.putBooleanPref(activity, key, false);
                    }
                });
    }

    /** The hint shown when a link opens a theme's library page; without a library it names the theme's shop. */
    public static String getLocalLibraryHint(Context context, String theme, boolean hasLibrary) {
        String type = net.melsafen.jhub.jstore.activity.ActivityThemeHelper.getTypeTitle(context, theme);
        return context.getString(hasLibrary ? R.string.local_library_hint : R.string.local_shop_hint, type);
    }

    /** A short hint in a popup under the anchor view, shown once the anchor is laid out; a touch outside closes it. */
    public static void showHint(final Context context, final String message, final View anchor) {
        anchor.post(new Runnable() {
            @Override
            public void run() {
                TextView text = new TextView(context);
                text.setText(message);
                android.widget.PopupWindow popup = new android.widget.PopupWindow(text,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popup.setOutsideTouchable(true);
                popup.showAsDropDown(anchor);
            }
        });
    }

    /** The period an in-app subscription type is paid for ("per month"); other types give "". */
    public static String getPeriodText(Context context, String subscriptionType) {
        switch (subscriptionType) {
            case "Subscription_Day": return context.getString(R.string.per_day);
            case "Subscription_Week": return context.getString(R.string.per_week);
            case "Subscription_Month": case "Subscription_Month_DayPay": return context.getString(R.string.per_month);
            case "Subscription_Year": return context.getString(R.string.per_year);
            default: return "";
        }
    }

    /** The length of an in-app subscription type ("monthly"); other types give "". */
    public static String getSubscriptionTypeText(Context context, String subscriptionType) {
        switch (subscriptionType) {
            case "Subscription_Day": return context.getString(R.string.daily);
            case "Subscription_Week": return context.getString(R.string.weekly);
            case "Subscription_Month": case "Subscription_Month_DayPay": return context.getString(R.string.monthly);
            case "Subscription_Year": return context.getString(R.string.yearly);
            default: return "";
        }
    }

    /** Shows the avatar of the account profileId in thumb, over the account placeholder. */
    public static void loadUserThumb(Long profileId, StoreThumbView thumb) {
        LazyPictureDrawable picture = thumb.getLazyPicture();
        if (picture == null)
            picture = new RoundedPicture();
        picture.loadById(profileId);
        thumb.setImageAndBackground(picture, R.drawable.ic_account_circle_black, R.color.gray_400);
    }

    /** Invites friends to the app: shares the app's own link, which names the signed-in user. */
    public static void showPropose(Activity activity, SonAccount account) {
        SonContent content = new SonContent();
        content.setUuid(net.melsafen.jhub.Constants.TWO);
        content.setTitle(activity.getString(R.string.app_name));
        activity.startActivity(screen(ACTIVITIES + "ShareContentActivity")
                .putExtra("PARAM_CONTENT", content).putExtra("PARAM_CONTENT_TYPE", "APP"));
    }

    /** The text that shares a content: its title and its link, naming the sharing user when known. */
    public static String buildShareText(Context context, String type, SonContent content, Long profileId) {
        return content.getTitle() + "\n" + context.getString(R.string.get_from_parshub) + "\n"
                + context.getString(R.string.get_from_parshub_url) + type + "/" + content.getUuid()
                + (profileId != null ? "?hostId=" + profileId : "");
    }

    /** The icon of a content type, shown before a collection's title. */
    public static int getContentTypeIcon(String type) {
        switch (themeOf(type)) {
            case "APP": return R.drawable.ic_dashboard_app_gray_dis;
            case "GAME": return R.drawable.ic_dashboard_game_gray_dis;
            case "MUSIC": return R.drawable.ic_dashboard_music_gray_dis;
            case "ABOOK": return R.drawable.ic_dashboard_audio_book_gray_dis;
            case "BOOK": case "MAGAZINE": return R.drawable.ic_dashboard_book_gray_dis;
            case "MOVIE": return R.drawable.ic_dashboard_movie_gray_dis;
            default: return R.drawable.ic_dashboard_application_gray_dis;
        }
    }

    /** Lets a dialog-themed screen's window fill the screen. */
    public static void applyWindowOptions(Intent intent, android.view.Window window) {
        window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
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
        return screen("net.melsafen.jhub.jstore.player.StreamPlayerActivity")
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

    /** The package is installed on the device. */
    public static boolean isPackageInstalled(String packageName) {
        try {
            JHubApp.me.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A review's rows: the review itself; the server sends its replies as reviews of a higher level. */
    public static void addCommentRows(java.util.List<SonSuccess> rows, net.melsafen.jhub.json.SonReview review, SonItem item, int depth) {
        rows.add(review);
    }

    /** The title of a theme's library tab (the same as IntroActivity's my_lib style). */
    public static int localTabTitle(String theme) {
        return R.string.my_library;
    }

    /** The title of a theme's categories tab (the same as IntroActivity's category_title style). */
    public static int categoryTabTitle(String theme) {
        return R.string.categories;
    }

    public static String getSearchHint(String theme) {
        return JHubApp.me.getString(R.string.search_type_hint, net.melsafen.jhub.jstore.activity.ActivityThemeHelper.getTypeTitle(JHubApp.me, theme));
    }

    /** The title over a theme's downloaded items. */
    public static String getContentTitle(String type) {
        return JHubApp.me.getString(R.string.downloaded_type_title, net.melsafen.jhub.jstore.activity.ActivityThemeHelper.getTypeTitle(JHubApp.me, type));
    }

    public static String getNoItemMessage(String type) {
        return JHubApp.me.getString(R.string.no_downloaded_type, net.melsafen.jhub.jstore.activity.ActivityThemeHelper.getTypeTitle(JHubApp.me, type));
    }

    /** Opens an owned book or magazine in its reader (see openContent). */
    public static void openReader(Context context, Long uuid, boolean newTask) {
        Intent intent = readerIntent(net.melsafen.jhub.service.ContentService.getInstance().getContent(uuid));
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The content a details intent carries (PARAM_CONTENT), else one named by its uuid and title. */
    public static SonContent getContentFromIntent(Intent intent) {
        SonContent content = (SonContent) intent.getSerializableExtra("PARAM_CONTENT");
        if (content == null && intent.hasExtra("PARAM_UUID")) {
            content = new SonContent();
            content.setUuid(intent.getLongExtra("PARAM_UUID", 0));
            content.setTitle(intent.getStringExtra("PARAM_TITLE"));
        }
        return content;
    }

    /** A new token that pairs a chat message with the server's echo of it. */
    public static String newRegToken() {
        return java.util.UUID.randomUUID().toString();
    }

    /** The text drawn centred (the gravity given) in a square bitmap of size dp, in the colour given. */
    public static Bitmap textToBitmap(Context context, String text, int size, int colorRes, int gravity) {
        int px = (int) (size * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setColor(androidx.core.content.ContextCompat.getColor(context, colorRes));
        paint.setTextSize(px / 2f);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        new android.graphics.Canvas(bitmap).drawText(text, px / 2f, (px - paint.ascent() - paint.descent()) / 2, paint);
        return bitmap;
    }

    /** Plays a title's trailer (its address) on the trailer player. */
    public static Intent buildInstallIntent(Context context, String url, Long uuid, String theme) {
        return screen("net.melsafen.jhub.jstore.player.TrailerPlayerActivity")
                .putExtra("PARAM_UUID", uuid).putExtra("PARAM_THEME", theme).setData(Uri.parse(url));
    }
}
