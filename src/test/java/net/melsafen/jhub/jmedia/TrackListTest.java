/*
 * Robolectric UI tests that open the media screens at a fixed 360×700 dp size, wait until their
 * lists are drawn, and drive them with taps from the Screen helpers. Playback is checked in two
 * steps: the screen queues a start of PlaybackService, and deliver hands the last such intent to a
 * ServiceController. The shared player from PlayerProvider then shows what is loaded. Content is
 * seeded with MusicPlaybackTest.downloaded, and playing builds a two-track album on top of it for
 * the player-page and playlist tests. Saved playlists are read back through PlaylistService.
 */
package net.melsafen.jhub.jmedia;

import static net.melsafen.jhub.host.Screen.drawn;
import static net.melsafen.jhub.host.Screen.pick;
import static net.melsafen.jhub.host.Screen.seen;
import static net.melsafen.jhub.host.Screen.shown;
import static net.melsafen.jhub.host.Screen.shownOf;
import static net.melsafen.jhub.host.Screen.sized;
import static net.melsafen.jhub.host.Screen.tap;
import static net.melsafen.jhub.host.Screen.tapOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.content.types.TrackDao;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.service.PlayerProvider;
import net.melsafen.jhub.service.PlaylistService;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.PlayStopSwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** An album's, an audiobook's and a movie's pages list their tracks; a picked track plays and goes into a new playlist; a free movie streams.
 * The player page's taps pause and skip; a playlist saved under a new name stays and plays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h700dp")
public class TrackListTest {

    Application app;

    @Before
    public void server() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.serve(app);
        FileStorage.init();
        String root = app.getExternalFilesDir(null).getPath();
        ShadowEnvironment.setExternalStorageDirectory(new File(root.substring(0, root.indexOf("/Android/data"))).toPath());
        // Granted before any screen opens, so the screens' storage permission checks pass.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The media screen the intent names, once its track list shows the row on screen. */
    Activity page(Intent intent, String row) throws Exception {
        // The activity class comes from the component the ViewUtils intent names, so each test
        // opens whichever screen the app would; visible() attaches the window so views are laid
        // out and measured, which drawn, seen and tap depend on.
        Activity page = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().visible().get();
        // Wait.until polls until the screen is drawn and the row's text appears inside the track
        // list, not just anywhere on screen.
        Wait.until(() -> drawn(page) && seen(page.findViewById(R.id.track_list)).contains(row));
        return page;
    }

    @Test
    public void anAlbumTrackPlaysAndGoesIntoANewPlaylist() throws Exception {
        MusicPlaybackTest.downloaded(501, "MUSIC", "Quiet Strings");
        // As the content page's open action opens it.
        Activity music = page(ViewUtils.createMusicIntent(app, 1, 501L), "Quiet Strings one");
        // Tapping the row makes the screen queue a PLAY_ALBUM start, which is handed to a fresh
        // service on the next lines.
        tapOn(shown(music.findViewById(R.id.track_list), "Quiet Strings one"));
        // Only created, not started; deliver supplies the start intent the screen asked for.
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        deliver(service, "net.melsafen.jhub.jmediahub.PLAY_ALBUM");
        // 5011 is the track uuid, 501 * 10 + 1.
        assertTrue(PlayerProvider.getPlayer(app).getCurrentMediaItem().localConfiguration.uri.getPath().endsWith("/music/501/5011.mp3"));

        // Picked with its box, the track goes into a new playlist.
        View row = shown(music.findViewById(R.id.track_list), "Quiet Strings one");
        // The check box does not sit inside the text view that shown returned; it is looked up
        // from that view's grandparent, the row.
        tap(((View) row.getParent().getParent()).findViewById(R.id.track_list_row_check));
        // btn_add_all is tapped only once it has been laid out with a size, after the check
        // changes the screen.
        Wait.until(() -> drawn(music) && sized(music.findViewById(R.id.btn_add_all)));
        tap(music.findViewById(R.id.btn_add_all));
        // The chooser dialog must show a "New playlist" entry; picking it opens a second dialog.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "New playlist") != null);
        Dialog chooser = ShadowDialog.getLatestDialog();
        pick(shownOf(chooser.getWindow().getDecorView(), ListView.class).get(0), shown(chooser.getWindow().getDecorView(), "New playlist"));
        // The name prompt is recognised as a dialog other than the chooser that holds a sized edit
        // field.
        Wait.until(() -> ShadowDialog.getLatestDialog() != chooser && sized(ShadowDialog.getLatestDialog().findViewById(R.id.edit)));
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.edit)).setText("Evening");
        // button1 is the dialog's positive button.
        tap(name.findViewById(android.R.id.button1));
        // The new playlist is looked up by its file name among the MUSIC playlists.
        Wait.until(() -> PlaylistService.getInstance().getPlaylistsOfType("MUSIC").stream().anyMatch(p -> "Evening".equals(p.getFileName())));
        service.destroy();
    }

    @Test
    public void anAudiobookPageListsItsTracks() throws Exception {
        MusicPlaybackTest.downloaded(401, "ABOOK", "Evening Stories");
        // A downloaded audiobook opens on its player, playing; its track list is the album tab.
        Intent intent = ViewUtils.createAudioBookIntent(app, 1, 401L);
        // Built directly rather than through page, because this screen first shows its player tab,
        // not the track list that page waits for.
        Activity abook = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().visible().get();
        // The "Player" text on screen shows the player tab is up; navigation_album must be sized
        // before tap can hit it.
        Wait.until(() -> drawn(abook) && sized(abook.findViewById(R.id.navigation_album)) && seen(abook.getWindow().getDecorView()).contains("Player"));
        tap(abook.findViewById(R.id.navigation_album));
        Wait.until(() -> drawn(abook) && seen(abook.findViewById(R.id.track_list)).contains("Evening Stories one"));
    }

    @Test
    public void aFreeMoviePageListsItsTracksAndStreams() throws Exception {
        MusicPlaybackTest.downloaded(605, "MOVIE", "Open Sea");
        Activity movie = page(ViewUtils.createMovieIntent(app, 1, 605L), "Open Sea one");
        Wait.until(() -> drawn(movie) && sized(movie.findViewById(R.id.btnShowOnline)));
        // Unlike the music tests, this button is expected to start an activity, not the playback
        // service.
        tap(movie.findViewById(R.id.btnShowOnline));
        // A one-element array lets the lambda store the intent it polled; getNextStartedActivity
        // consumes, so the wait keeps the first non-null one.
        Intent[] stream = new Intent[1];
        Wait.until(() -> (stream[0] = shadowOf(movie).getNextStartedActivity()) != null);
        // The stream URL must carry the content path for 605; the data string doubles as the
        // failure message so a mismatch shows the URL.
        assertTrue(stream[0].getDataString(), stream[0].getDataString().contains("ws/dl/content/605/"));
    }

    /** A downloaded album of two tracks, on its page, the first track playing through the service the page started. */
    ServiceController<PlaybackService> playing(Activity[] music) throws Exception {
        // downloaded gives the first track uuid 5031 (503 * 10 + 1); the second is given 5032 by
        // hand to follow the same pattern.
        Track one = MusicPlaybackTest.downloaded(503, "MUSIC", "Two Strings");
        Track two = new Track();
        two.setUuid(5032L);
        two.setType("MUSIC");
        two.setTitle("Two Strings two");
        // Sharing the first track's Content row puts both tracks in album 503.
        two.setContent(one.getContent());
        two.setDataFormat("mp3");
        two.setLength(5);
        two.setSize(96044L);
        new TrackDao().create3(two);
        // The same 96044 WAV bytes, matching setSize above.
        Files.write(FileStorage.getTrackFile(503L, 5032L, "mp3").toPath(), MusicPlaybackTest.wav());
        // The album's data lists both tracks with their length, as the server's does.
        one.getContent().setData(one.getContent().getData().replace("\"paid\":false}", "\"paid\":false,\"duration\":5},{\"uuid\":5032,"
                + "\"title\":\"Two Strings two\",\"size\":96044,\"paid\":false,\"duration\":5}"));
        // The replace closes the first track's object with a duration and appends the second;
        // downloaded writes "paid":false} only once, so only one spot changes, and update3 stores
        // the edited data before the page reads it.
        new ContentCatalog().update3(one.getContent());
        // Waiting for the second row ensures both tracks are listed before the first is tapped.
        music[0] = page(ViewUtils.createMusicIntent(app, 1, 503L), "Two Strings two");
        // The list's first track.
        tapOn(shown(music[0].findViewById(R.id.track_list), "Two Strings "));
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        deliver(service, "net.melsafen.jhub.jmediahub.PLAY_ALBUM");
        return service;
    }

    /** The service gets the last start the screen asked for with this action. */
    void deliver(ServiceController<PlaybackService> service, String action) {
        // Drains the whole started-service queue and keeps the last intent with the action, so
        // earlier matching starts are skipped; the queue is left empty, so the next call only sees
        // starts made after this one.
        Intent start = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            start = action.equals(i.getAction()) ? i : start;
        // Fails with the action name as the message when no matching start was queued.
        assertTrue(action, start != null);
        // Each delivery runs another start command on the same service, with start id 1 every
        // time.
        service.withIntent(start).startCommand(0, 1);
    }

    @Test
    public void thePlayerPagePausesAndSkipsTheTrack() throws Exception {
        Activity[] music = new Activity[1];
        ServiceController<PlaybackService> service = playing(music);
        tap(music[0].findViewById(R.id.navigation_player));
        PlayStopSwitchButton play = music[0].findViewById(R.id.btn_play);
        // Play must be enabled and checked, the state it shows while the first track plays, and
        // btn_next laid out, before anything is tapped.
        Wait.until(() -> drawn(music[0]) && sized(play) && play.isEnabled() && play.isChecked() && sized(music[0].findViewById(R.id.btn_next)));
        // The tap is expected to queue PLAY_ENTRY, which pauses once delivered.
        tap(play);
        deliver(service, "net.melsafen.jhub.jmediahub.PLAY_ENTRY");
        // After PLAY_ENTRY the player must not play when ready, that is, it is paused.
        assertTrue(!PlayerProvider.getPlayer(app).getPlayWhenReady());
        // Recorded before the skip, so the next item can be compared with it.
        String first = PlayerProvider.getPlayer(app).getCurrentMediaItem().localConfiguration.uri.getPath();
        tap(music[0].findViewById(R.id.btn_next));
        deliver(service, "net.melsafen.jhub.jmediahub.PLAYNEXT");
        String next = PlayerProvider.getPlayer(app).getCurrentMediaItem().localConfiguration.uri.getPath();
        // The skip must load a different item of album 503: the path changes and ends in 5031 or
        // 5032.
        assertTrue(first + " then " + next, !next.equals(first) && next.matches(".*/music/503/503[12].mp3"));
        service.destroy();
    }

    @Test
    public void thePlayingAlbumIsSavedAsAPlaylist() throws Exception {
        Activity[] music = new Activity[1];
        ServiceController<PlaybackService> service = playing(music);
        // The album's tracks go into the playlist that is always there, which then is saved under a new name.
        tap(music[0].findViewById(R.id.check_select_all));
        Wait.until(() -> drawn(music[0]) && sized(music[0].findViewById(R.id.btn_add_all)));
        tap(music[0].findViewById(R.id.btn_add_all));
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "New playlist") != null);
        View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Instead of "New playlist", the chooser's first row is taken, a playlist that exists
        // before any is made; its trimmed text is its name and, later, its tab title.
        View first = shownOf(chooser, ListView.class).get(0).getChildAt(0);
        String list = seen(first).trim();
        pick(shownOf(chooser, ListView.class).get(0), first);
        tap(music[0].findViewById(R.id.navigation_playlist));
        Wait.until(() -> drawn(music[0]) && shown(music[0].findViewById(R.id.sliding_tabs), list) != null);
        tapOn(shown(music[0].findViewById(R.id.sliding_tabs), list));
        // Waits for the save button and for the second track to show in the pager, which shows the
        // album's tracks reached that playlist.
        Wait.until(() -> drawn(music[0]) && sized(music[0].findViewById(R.id.btnSaveList))
                && seen(music[0].findViewById(R.id.sliding_viewpager)).contains("Two Strings two"));
        // Saving asks for a name in a dialog with an edit field, like the new-playlist prompt.
        tap(music[0].findViewById(R.id.btnSaveList));
        Wait.until(() -> sized(ShadowDialog.getLatestDialog().findViewById(R.id.edit)));
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.edit)).setText("Night");
        tap(name.findViewById(android.R.id.button1));
        // A "Night" tab means the list was saved under that name; the service is destroyed before
        // the screen is opened afresh.
        Wait.until(() -> drawn(music[0]) && shown(music[0].findViewById(R.id.sliding_tabs), "Night") != null);
        service.destroy();

        // Opened again, the screen lists it with its tracks, and a tap on one plays from there.
        Intent albums = ViewUtils.createMusicIntent(app, 0, 0L);
        // A music intent built with 0 and 0L names no content; the new activity has to load the
        // saved playlist from storage.
        Activity again = Robolectric.buildActivity(Class.forName(albums.getComponent().getClassName()).asSubclass(Activity.class), albums)
                .setup().visible().get();
        Wait.until(() -> drawn(again) && sized(again.findViewById(R.id.navigation_playlist)));
        tap(again.findViewById(R.id.navigation_playlist));
        Wait.until(() -> drawn(again) && shown(again.findViewById(R.id.sliding_tabs), "Night") != null);
        tapOn(shown(again.findViewById(R.id.sliding_tabs), "Night"));
        // Rows in a playlist read "album - track", so the second track shows as "Two Strings - Two
        // Strings two".
        Wait.until(() -> drawn(again) && shown(again.findViewById(R.id.sliding_viewpager), "Two Strings - Two Strings two") != null);
        tapOn(shown(again.findViewById(R.id.sliding_viewpager), "Two Strings - Two Strings two"));
        // A new service receives the PLAYCURRENT start that the tap on the playlist row queued.
        ServiceController<PlaybackService> replay = Robolectric.buildService(PlaybackService.class).create();
        deliver(replay, "net.melsafen.jhub.jmediahub.PLAYCURRENT");
        // Playing from the reopened playlist must load track 5032 and make "Night" the current
        // playlist.
        assertTrue(PlayerProvider.getPlayer(app).getCurrentMediaItem().localConfiguration.uri.getPath().endsWith("/music/503/5032.mp3"));
        assertEquals("Night", PlaylistService.getInstance().getCurrentPlaylist().getFileName());
        replay.destroy();
    }
}
