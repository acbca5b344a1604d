package net.melsafen.jhub.jstore.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.jbook.activity.ReaderActivity;
import net.melsafen.jhub.jstore.activity.BuyContentTestAccess;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.service.PlayerProvider;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.BookView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** Downloads from the content pages end in the library: music, books with their keys, resumed files, scheduled ones. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class LibraryDownloadTest {

    Application app;
    final Map<String, ServiceController<?>> services = new HashMap<>();
    int startId;

    @Before
    public void server() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.serve(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown())
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Shown with a size, within the screen. */
    static boolean onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        View root = view.getRootView();
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] < root.getWidth() && at[1] < root.getHeight();
    }

    /** A user's tap: on a view on the screen, once it is laid out. */
    static void tap(View view) {
        assertTrue(view + " is not on the screen", onScreen(view));
        view.performClick();
    }

    static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** The content page, as ViewUtils.createContentIntent opens it, once its action button shows this text. */
    Activity page(String type, long uuid, int action) throws Exception {
        Activity page = open(ViewUtils.createContentIntent(app, type, uuid, null, null, null, null, null, null, null, null, null, null));
        Wait.until(() -> page.findViewById(R.id.btnAction) != null && page.findViewById(R.id.btnAction).isShown()
                && ((TextView) page.findViewById(R.id.btnAction)).getText().toString().equals(app.getString(action)));
        return page;
    }

    /**
     * Runs the services the app started, as the system runs them, one instance of each; true once no
     * download runs (the service's downloads are kept across tests, by their row ids).
     */
    boolean runServices() {
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            String name = start.getComponent().getClassName();
            if (!name.endsWith("DownloadService") && !name.endsWith("ScheduleService"))
                continue;
            ServiceController<?> service = services.get(name);
            if (service == null || name.endsWith("ScheduleService")) {
                try {
                    services.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), start).create());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            service.withIntent(start).startCommand(0, ++startId);
        }
        return BaseDownloadService.getActiveDownloads().isEmpty();
    }

    /** Draws one frame of the screen; true. */
    static boolean frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** The library's row that shows this title. */
    static View row(Activity library, String title) {
        RecyclerView list = find(library.getWindow().getDecorView(), RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++)
            if (find(list.getChildAt(i), title) != null)
                return list.getChildAt(i);
        return null;
    }

    /** Downloads the book from its page and opens it from the book library in the reader; returns the reader's key. */
    byte[] downloadAndRead(long uuid, String title) throws Exception {
        tap(page("BOOK", uuid, R.string.do_download).findViewById(R.id.btnAction));
        Wait.until(() -> {
            return runServices() && ContentService.getInstance().getContent(uuid) != null;
        });
        Activity shop = open(ViewUtils.createThemeIntent(app, "BOOK", true));
        Wait.until(() -> find(shop.getWindow().getDecorView(), title) != null);
        tap(row(shop, title).findViewById(R.id.cardSelector));
        Intent read = shadowOf(shop).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), read.getComponent().getClassName());
        ReaderActivity reader = (ReaderActivity) open(read);
        Wait.until(() -> find(reader.getWindow().getDecorView(), BookView.class) != null
                && find(reader.getWindow().getDecorView(), BookView.class).reader != null
                && find(reader.getWindow().getDecorView(), BookView.class).animState == 0
                && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(title, find(reader.getWindow().getDecorView(), BookView.class).book.getChapterTitle());
        return ContentService.getInstance().getAccessKey(((Content) read.getSerializableExtra("content")));
    }

    @Test
    public void freeAndBoughtBooksDownloadToTheLibraryAndOpenWithTheServersKey() throws Exception {
        BuyContentTestAccess.signIn("09120000251", "reader25");
        byte[] key = downloadAndRead(302, "Short Tales");
        assertArrayEquals(StubServer.bookKey("reader25", 302), key);

        // A priced book the reader has not bought: its page offers to buy it, and the server gives no key for it.
        page("BOOK", 301, R.string.do_buy);
        try {
            BaseDownloadService.requestDrmKey("book", AccountUtil.getTicket(), 301);
            throw new AssertionError("a key for an unbought book");
        } catch (app.download.http.DownloadException refused) {
            assertEquals(402, refused.code);
        }
        assertNull(StubServer.bookKey("reader25", 301));

        AccountUtil.removeAccount2(app, null);
        Wait.until(() -> AccountUtil.getAccount() == null);
        BuyContentTestAccess.signIn("09120000250", "shelf1");
        key = downloadAndRead(301, "The Long Road");
        assertArrayEquals(StubServer.bookKey("shelf1", 301), key);
    }

    /** The free album's tab on the music screen that its content page's button opens; its download button is tapped. */
    Activity downloadAlbum(String phone, String name) throws Exception {
        BuyContentTestAccess.signIn(phone, name);
        Activity page = page("MUSIC", 503, R.string.do_show_album);
        tap(page.findViewById(R.id.btnAction));
        Activity album = open(shadowOf(page).getNextStartedActivity());
        Wait.until(() -> find(album.getWindow().getDecorView(), "Morning Strings") != null);
        // It opens playing the album; the user goes to the album's tab.
        tap(album.findViewById(R.id.navigation_album));
        // The pager scrolls to the tab as the screen draws its frames (Robolectric draws none itself).
        Wait.until(() -> frame(album) && onScreen(album.findViewById(R.id.btnDownloadAll)));
        // The settings' download schedule is "now" unless the user chose otherwise: the tracks are queued at once.
        tap(album.findViewById(R.id.btnDownloadAll));
        return album;
    }

    @Test
    public void freeAlbumsTracksDownloadAndPlayFromTheMusicLibrary() throws Exception {
        downloadAlbum("09120000252", "tunes25");
        Wait.until(() -> {
            return runServices() && FileStorage.getTrackFile(503L, 5031L, "Q_mp3").exists() && FileStorage.getTrackFile(503L, 5032L, "Q_mp3").exists();
        });
        assertArrayEquals(StubServer.wav(), Files.readAllBytes(FileStorage.getTrackFile(503L, 5031L, "Q_mp3").toPath()));

        // The music library lists the album; its track plays from the downloaded file.
        Activity library = open(ViewUtils.createThemeIntent(app, "MUSIC", true));
        Wait.until(() -> find(library.getWindow().getDecorView(), "Morning Strings") != null);
        tap(row(library, "Morning Strings").findViewById(R.id.cardSelector));
        Activity albumPage = open(shadowOf(library).getNextStartedActivity());
        RecyclerView tracks = albumPage.findViewById(R.id.track_list);
        Wait.until(() -> tracks.getChildCount() > 0 && tracks.getChildAt(0).findViewById(R.id.track_list_row_play).isShown());
        tap(tracks.getChildAt(0).findViewById(R.id.track_list_row_play));
        Intent play = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            if (started.getAction() != null && started.getAction().startsWith("net.melsafen.jhub.jmediahub.PLAY"))
                play = started;
        Robolectric.buildService(PlaybackService.class, play).create().startCommand(0, 1);
        Wait.until(() -> PlayerProvider.getPlayer(app).getCurrentMediaItem() != null);
        assertTrue(PlayerProvider.getPlayer(app).getCurrentMediaItem().localConfiguration.uri.getPath().endsWith("/music/503/5031.mp3"));
    }

    @Test
    public void aResumedDownloadGivesTheServersFile() throws Exception {
        // An earlier download of the first track stopped after 30000 bytes, which its file keeps.
        Files.write(FileStorage.getFile("5031").toPath(), Arrays.copyOf(StubServer.wav(), 30000));
        downloadAlbum("09120000253", "resume25");
        Wait.until(() -> {
            return runServices() && FileStorage.getTrackFile(503L, 5031L, "Q_mp3").exists();
        });
        assertArrayEquals(StubServer.wav(), Files.readAllBytes(FileStorage.getTrackFile(503L, 5031L, "Q_mp3").toPath()));
    }

    /** Sets a time on the schedule dialog's time field as a user does, in its time picker. */
    static void pick(View field, Calendar time) {
        tap(field);
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof android.app.TimePickerDialog
                && onScreen(((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE)));
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        tap(picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void aDownloadScheduledForALaterWindowWaitsForIt() throws Exception {
        BuyContentTestAccess.signIn("09120000254", "later25");
        Activity page = page("BOOK", 303, R.string.do_download);
        tap(page.findViewById(R.id.btnSchedule));
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && onScreen(ShadowDialog.getLatestDialog().findViewById(R.id.fromTime)));
        android.app.Dialog schedule = ShadowDialog.getLatestDialog();
        // The window opens at the first whole minute at least 15 s away, and lasts an hour.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.SECOND, 75);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.HOUR_OF_DAY, 1);
        pick(schedule.findViewById(R.id.fromTime), from);
        pick(schedule.findViewById(R.id.toTime), to);
        tap(schedule.findViewById(android.R.id.button1));

        // Queued for its window, it does not start now.
        runServices();
        assertEquals(1, AppService.getInstance().getDownloadsByStatus(new Dwn.DownloadStatus[]{Dwn.DownloadStatus.QUEUED}).size());
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(ContentService.getInstance().getContent(303L));

        // When the window opens, the alarm the app set for it goes off, and the download starts.
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (a.getTriggerAtMs() == from.getTimeInMillis())
                alarm = a;
        assertNotNull(alarm);
        Wait.until(() -> System.currentTimeMillis() >= from.getTimeInMillis());
        alarms.fireAlarm(alarm);
        Wait.until(() -> {
            return runServices() && ContentService.getInstance().getContent(303L) != null;
        });
    }
}
