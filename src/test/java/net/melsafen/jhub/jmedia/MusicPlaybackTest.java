/*
 * Robolectric tests that seed a downloaded album or audiobook straight into the content and track
 * tables, together with a matching audio file, then open the media screens and drive
 * PlaybackService by hand. The screens never run the service themselves. The tests read the start
 * intents a screen queued on the shadow application, pass them to a ServiceController, and then
 * check the shared player returned by PlayerProvider. Each test relies on the @Before setup, which
 * starts the stub server, initialises file storage and points external storage at the root of the
 * app's files path.
 */
package net.melsafen.jhub.jmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.content.types.TrackDao;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.jmedia.activity.EqualizerFragmentActivity;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.service.EqualizerFactory;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.service.PlayerProvider;
import net.melsafen.jhub.service.PlaylistService;
import net.melsafen.jhub.util.BroadcastHelper;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.widgets.JMediaHubWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.StubServer;

/** Music and audiobook library pages, playback through PlaybackService with its broadcasts, notification and widget, resume, the equalizer. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlaybackTest {

    Application app;

    @Before
    public void server() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.serve(app);
        FileStorage.init();
        String root = app.getExternalFilesDir(null).getPath();
        // Cuts the app's external files path at "/Android/data" so the shadowed external storage
        // root and the app-specific directory agree; a path without that segment makes indexOf
        // return -1 and substring throw.
        ShadowEnvironment.setExternalStorageDirectory(new File(root.substring(0, root.indexOf("/Android/data"))).toPath());
    }

    /** A short WAV: 16-bit mono PCM silence, 6 s. */
    static byte[] wav() {
        // At the 8000 Hz rate written below, 48000 samples last 48000 / 8000 = 6 s; at 2 bytes
        // each they take 96000 bytes, so the whole array is 44 + 96000 = 96044 bytes, the size the
        // track rows declare.
        int samples = 48000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size (36 plus data bytes), a 16-byte fmt chunk, format 1,
        // one channel, 8000 samples/s, 16000 bytes/s (8000 × 2), block align 2, 16 bits, then the
        // data chunk length; the samples stay zero because ByteBuffer.allocate zero-fills.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        // The buffer is never flipped; array() returns the whole backing array, header plus zeroed
        // samples.
        return b.array();
    }

    /** A downloaded album as the download job leaves it: content row, one track of 5 s, its file. */
    static Track downloaded(long uuid, String type, String name) throws Exception {
        Content c = new Content();
        c.setUuid(uuid);
        c.setType(type);
        c.setName(name);
        c.setInstallDate(1L);
        // The data JSON lists one track whose uuid is uuid * 10 + 1 (501 gives 5011), matching the
        // Track row created below and the file name the player is expected to open.
        c.setData("{\"uuid\":" + uuid + ",\"title\":\"" + name + "\",\"cost\":0,\"author\":\"D. Player\",\"producer\":{\"title\":\"Sample Studio\"},"
                + "\"tracks\":[{\"uuid\":" + (uuid * 10 + 1) + ",\"title\":\"" + name + " one\",\"size\":96044,\"paid\":false}]}");
        new ContentCatalog().create3(c);
        Track t = new Track();
        t.setUuid(uuid * 10 + 1);
        t.setType(type);
        t.setTitle(name + " one");
        t.setContent(c);
        t.setDataFormat("mp3");
        // The row says 5 s although the written file lasts 6 s; the resume test's 5000 ms bound
        // follows this length.
        t.setLength(5);
        t.setSize(96044L);
        new TrackDao().create3(t);
        // FileStorage.getTrackFile picks the path, which the playback tests expect to end in
        // /music/<content>/<track>.mp3; the bytes written are the WAV from wav() whatever the
        // extension.
        Files.write(FileStorage.getTrackFile(uuid, t.getUuid(), "mp3").toPath(), wav());
        return t;
    }

    /**
     * Drains the shadow's started-service queue up to and including the first intent with this
     * action and returns it; earlier intents are consumed and lost, and null comes back once the
     * queue empties with no match.
     */
    Intent nextService(String action) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (action.equals(i.getAction()))
                return i;
        return null;
    }

    /**
     * Reads the recorded broadcasts without consuming them; toWidget true matches only intents
     * with an explicit component, false only implicit ones, so one action can be checked for both
     * audiences.
     */
    boolean broadcast(String action, boolean toWidget) {
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction()) && (i.getComponent() != null) == toWidget)
                return true;
        return false;
    }

    @Test
    public void albumPagePlaysDownloadedTrackWithNotificationAndWidget() throws Exception {
        downloaded(501, "MUSIC", "Quiet Strings");
        // As the music content page opens it: the album tab, with the play action.
        Activity music = Robolectric.buildActivity(Activity.class.getClassLoader()
                        .loadClass("net.melsafen.jhub.jmedia.activity.MusicBottomNavigationActivity").asSubclass(Activity.class),
                ViewUtils.createMusicIntent(app, 1, 501L, "net.melsafen.jhub.jmediahub.PLAY")).setup().get();
        // The album loads, and its play action starts the playback service.
        Wait.until(() -> "Quiet Strings".contentEquals(((TextView) music.findViewById(R.id.album_name)).getText())
                && ((RecyclerView) music.findViewById(R.id.track_list)).getAdapter().getItemCount() > 0
                && shadowOf(app).getAllStartedServices().stream().anyMatch(i -> "net.melsafen.jhub.jmediahub.PLAY_ALBUM".equals(i.getAction())));
        assertEquals("Quiet Strings", ((TextView) music.findViewById(R.id.album_name)).getText().toString());
        assertEquals(1, ((RecyclerView) music.findViewById(R.id.track_list)).getAdapter().getItemCount());

        Intent play = nextService("net.melsafen.jhub.jmediahub.PLAY_ALBUM");
        // The service is built with the screen's own PLAY_ALBUM intent and started once, flags 0
        // and start id 1, so the album and track it names are what the player loads.
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class, play).create().startCommand(0, 1);
        // The expected file name 5011 is the track uuid derived from content 501 as 501 * 10 + 1.
        assertTrue(PlayerProvider.getPlayer(app).getCurrentMediaItem().localConfiguration.uri.getPath().endsWith("/music/501/5011.mp3"));
        // The media notification is shown in the foreground while the track plays; the 6 s file plays to its end, the last of
        // the playlist, which stops the player and removes the notification.
        Wait.until(() -> shadowOf(service.get()).isForegroundStopped());
        assertEquals(5230300, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // START must have gone out both as an implicit broadcast and as one addressed to a
        // component, the widget.
        assertTrue(broadcast("net.melsafen.jhub.jmediahub.START", false) && broadcast("net.melsafen.jhub.jmediahub.START", true));
        // The widget the service drives is a declared home-screen widget.
        assertEquals(R.xml.widget_player_info, app.getPackageManager().getReceiverInfo(new ComponentName(app, JMediaHubWidgetProvider.class),
                PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        service.destroy();
    }

    @Test
    public void resumesFromSavedPositionOnlyWithinTrackLength() throws Exception {
        Track track = downloaded(502, "MUSIC", "Long Strings");
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        // Two rounds against one service: 3000 ms lies inside the 5000 ms track, 6000 ms beyond
        // it.
        for (long saved : new long[]{3000, 6000}) {
            // STOP_CURRENT comes first so the previous round leaves no loaded item or position
            // behind.
            service.withIntent(new Intent("net.melsafen.jhub.jmediahub.STOP_CURRENT")).startCommand(0, 1);
            // The position is saved for content 502 and its track before playback starts, so
            // PLAY_ALBUM can find it.
            AppService.getInstance().savePlayerPositionWithState(502L, track.getUuid(), saved);
            PlaylistService.getInstance().setTemporaryPlaylist(Collections.singletonList(track), "MUSIC", 502L);
            // PLAY_ALBUM is sent below with no extras, so the track it plays comes from the
            // playlist state set on these two lines.
            PlaylistService.getInstance().setCurrentPlaylist(-1, 0);
            service.withIntent(new Intent("net.melsafen.jhub.jmediahub.PLAY_ALBUM")).startCommand(0, 1);
            // 5 s long: 3000 ms resumes there, 6000 ms is past the end and starts over.
            assertEquals(saved < 5000 ? saved : 0, PlayerProvider.getPlayer(app).getCurrentPosition());
        }
        service.destroy();
    }

    @Test
    public void audiobookPageListsItsTracks() throws Exception {
        // Same seeding as the music tests, but typed ABOOK; the page is expected to list its
        // single track.
        downloaded(401, "ABOOK", "Evening Stories");
        Activity abook = Robolectric.buildActivity(Activity.class.getClassLoader()
                        .loadClass("net.melsafen.jhub.jmedia.activity.ABookBottomNavigationActivity").asSubclass(Activity.class),
                ViewUtils.createAudioBookIntent(app, 1, 401L)).setup().get();
        Wait.until(() -> "Evening Stories".contentEquals(((TextView) abook.findViewById(R.id.album_name)).getText())
                && ((RecyclerView) abook.findViewById(R.id.track_list)).getAdapter().getItemCount() > 0);
        assertEquals("Evening Stories", ((TextView) abook.findViewById(R.id.album_name)).getText().toString());
        assertEquals(1, ((RecyclerView) abook.findViewById(R.id.track_list)).getAdapter().getItemCount());
    }

    @Test
    public void equalizerAppliesTheServiceLevels() {
        // With the equalizer preference off, opening the screen should start the service with
        // EQ_FALSE.
        PreferenceStore.putBooleanPref(app, "PREFS_MEDIAHUB_EQ_ON_OFF", false);
        Activity eq = Robolectric.buildActivity(EqualizerFragmentActivity.class).setup().get();
        // nextService drains the queue to find it; if no such start was queued, getAction is
        // called on null and the test fails there.
        assertEquals("net.melsafen.jhub.jmediahub.EQ_FALSE", nextService("net.melsafen.jhub.jmediahub.EQ_FALSE").getAction());
        // Sends the EQUALIZED broadcast the screen listens for: one band, band 0 at level 300,
        // with visibility true; the toggle is expected to turn on in answer even though the
        // preference was false.
        BroadcastHelper.sendBroadcast(new Intent("net.melsafen.jhub.jmediahub.EQUALIZED").putExtra("net.melsafen.jhub.jmediahub.NUM_OF_BAND", (short) 1)
                .putExtra("net.melsafen.jhub.jmediahub.EQ_LEVEL-0", (short) 300).putExtra("net.melsafen.jhub.jmediahub.EQ_VISIBILITY", true));
        Wait.until(((ToggleButton) eq.findViewById(R.id.equa_on_))::isChecked);
        assertTrue(((ToggleButton) eq.findViewById(R.id.equa_on_)).isChecked());
    }
}
