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

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.service.PlayerProvider;
import net.melsafen.jhub.service.PlaylistService;
import net.melsafen.jhub.util.ViewUtils;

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

/** Issue 23: an album's, an audiobook's and a movie's pages list their tracks; a picked track plays and goes into a new playlist; a free movie streams. */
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
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The media screen the intent names, once its track list shows the row on screen. */
    Activity page(Intent intent, String row) throws Exception {
        Activity page = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().visible().get();
        Wait.until(() -> drawn(page) && seen(page.findViewById(R.id.track_list)).contains(row));
        return page;
    }

    @Test
    public void anAlbumTrackPlaysAndGoesIntoANewPlaylist() throws Exception {
        MusicPlaybackTest.downloaded(501, "MUSIC", "Quiet Strings");
        // As the content page's open action opens it.
        Activity music = page(ViewUtils.createMusicIntent(app, 1, 501L), "Quiet Strings one");
        tapOn(shown(music.findViewById(R.id.track_list), "Quiet Strings one"));
        Intent play = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            play = "net.melsafen.jhub.jmediahub.PLAY_ALBUM".equals(i.getAction()) ? i : play;
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class, play).create().startCommand(0, 1);
        assertTrue(PlayerProvider.getPlayer(app).getCurrentMediaItem().localConfiguration.uri.getPath().endsWith("/music/501/5011.mp3"));

        // Picked with its box, the track goes into a new playlist.
        View row = shown(music.findViewById(R.id.track_list), "Quiet Strings one");
        tap(((View) row.getParent().getParent()).findViewById(R.id.track_list_row_check));
        Wait.until(() -> drawn(music) && sized(music.findViewById(R.id.btn_add_all)));
        tap(music.findViewById(R.id.btn_add_all));
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "New playlist") != null);
        Dialog chooser = ShadowDialog.getLatestDialog();
        pick(shownOf(chooser.getWindow().getDecorView(), ListView.class).get(0), shown(chooser.getWindow().getDecorView(), "New playlist"));
        Wait.until(() -> ShadowDialog.getLatestDialog() != chooser && sized(ShadowDialog.getLatestDialog().findViewById(R.id.edit)));
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.edit)).setText("Evening");
        tap(name.findViewById(android.R.id.button1));
        Wait.until(() -> PlaylistService.getInstance().getPlaylistsOfType("MUSIC").stream().anyMatch(p -> "Evening".equals(p.getFileName())));
        service.destroy();
    }

    @Test
    public void anAudiobookPageListsItsTracks() throws Exception {
        MusicPlaybackTest.downloaded(401, "ABOOK", "Evening Stories");
        // A downloaded audiobook opens on its player, playing; its track list is the album tab.
        Intent intent = ViewUtils.createAudioBookIntent(app, 1, 401L);
        Activity abook = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().visible().get();
        Wait.until(() -> drawn(abook) && sized(abook.findViewById(R.id.navigation_album)) && seen(abook.getWindow().getDecorView()).contains("Player"));
        tap(abook.findViewById(R.id.navigation_album));
        Wait.until(() -> drawn(abook) && seen(abook.findViewById(R.id.track_list)).contains("Evening Stories one"));
    }

    @Test
    public void aFreeMoviePageListsItsTracksAndStreams() throws Exception {
        MusicPlaybackTest.downloaded(605, "MOVIE", "Open Sea");
        Activity movie = page(ViewUtils.createMovieIntent(app, 1, 605L), "Open Sea one");
        Wait.until(() -> drawn(movie) && sized(movie.findViewById(R.id.btnShowOnline)));
        tap(movie.findViewById(R.id.btnShowOnline));
        Intent[] stream = new Intent[1];
        Wait.until(() -> (stream[0] = shadowOf(movie).getNextStartedActivity()) != null);
        assertTrue(stream[0].getDataString(), stream[0].getDataString().contains("ws/dl/content/605/"));
    }
}
