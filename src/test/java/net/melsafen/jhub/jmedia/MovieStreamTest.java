package net.melsafen.jhub.jmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import net.melsafen.jhub.charkhune.R;
import com.google.android.exoplayer2.Player;

import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.jstore.player.ui.PlayerView;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.MovieStandOutWindow;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.server.StubServer;

/** Movies: the library's details page streams a free title from a server ticket; the player reports watch time. */
@RunWith(RobolectricTestRunner.class)
public class MovieStreamTest {

    Application app;

    @Before
    public void server() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.serve(app);
    }

    /** Idles the main looper and gives the server calls' threads real time. */
    static void idle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static Intent next(Activity activity) throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 100 && intent == null; i++) {
            idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void detailsPageStreamsFreeMovieAndPlayerReportsWatchTime() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MusicPlaybackTest.downloaded(605, "MOVIE", "Open Sea");
        Activity movies = Robolectric.buildActivity(Activity.class.getClassLoader()
                        .loadClass("net.melsafen.jhub.jmedia.activity.MovieBottomNavigationActivity").asSubclass(Activity.class),
                ViewUtils.createMovieIntent(app, 1, 605L)).setup().get();
        for (int i = 0; i < 100 && movies.findViewById(R.id.btnShowOnline).getVisibility() != View.VISIBLE; i++)
            idle();
        assertEquals("Open Sea", ((TextView) movies.findViewById(R.id.album_name)).getText().toString());
        movies.findViewById(R.id.btnShowOnline).performClick();
        Intent stream = next(movies);
        assertTrue(stream.getDataString(), stream.getDataString().contains("ws/dl/content/605/"));

        ActivityController<? extends Activity> player = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(stream.getComponent().getClassName()).asSubclass(Activity.class), stream).setup();
        for (int i = 0; i < 30; i++)
            idle();
        int before = StubServer.usages().size();
        player.pause().stop().destroy();
        for (int i = 0; i < 100 && StubServer.usages().size() == before; i++)
            idle();
        // The whole 6 s file was watched, reported once as the player is released.
        assertEquals(605, StubServer.usages().get(before).getAsJsonObject().get("uuid").getAsLong());
        assertEquals(6, StubServer.usages().get(before).getAsJsonObject().get("duration").getAsInt());
    }

    @Test
    public void playerButtonMovesTheStreamToAFloatingWindowAndBack() throws Exception {
        String ticket = JHubServiceClient.parsePublicKey().requestDownload(null, "movie", "stream", 605L, null, null, null, null, null, null).getDownloadTicket();
        Intent stream = ViewUtils.createStreamIntent(app, 605L, ticket);
        ActivityController<? extends Activity> player = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(stream.getComponent().getClassName()).asSubclass(Activity.class), stream).setup();
        Player full = ((PlayerView) player.get().findViewById(R.id.player_view)).getPlayer();
        for (int i = 0; i < 20 && full.getCurrentPosition() == 0; i++)
            idle();
        ShadowSettings.setCanDrawOverlays(true);
        player.get().findViewById(R.id.player_standout).performClick();
        assertTrue(player.get().isFinishing());
        long saved = AppService.getInstance().getPlayerPosition(605L);
        assertTrue(saved > 0);

        // The window's service gets the show and the stream's data, as the app sent them.
        MovieStandOutWindow window = Robolectric.buildService(MovieStandOutWindow.class).create().get();
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; )
            window.onStartCommand(sent, 0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(window.getSystemService(Context.WINDOW_SERVICE));
        View shown = windows.getViews().get(windows.getViews().size() - 1);
        Player played = ((PlayerView) shown.findViewById(R.id.player_view)).getPlayer();
        // It plays the same stream on from where the full-screen player stopped.
        assertEquals(stream.getData(), played.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(played.getPlayWhenReady() && played.getCurrentPosition() >= saved);

        // A double tap on the window returns the stream to the full-screen player.
        window.g();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(stream.getComponent().getClassName(), back.getComponent().getClassName());
        assertEquals(stream.getData(), back.getData());
        assertEquals(605L, back.getLongExtra("PARAM_UUID", 0));
        window.onDestroy();
    }
}
