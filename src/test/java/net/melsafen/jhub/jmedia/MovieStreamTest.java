package net.melsafen.jhub.jmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import com.google.android.exoplayer2.Player;

import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.jstore.activity.DispatcherActivity;
import net.melsafen.jhub.jstore.player.LivePlayerActivity;
import net.melsafen.jhub.jstore.player.MoviePlayerActivity;
import net.melsafen.jhub.jstore.player.ui.PlayerView;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
    public void moviePlayerResumesWhereTheWatchStopped() throws Exception {
        String ticket = JHubServiceClient.parsePublicKey().requestDownload(null, "movie", "stream", 605L, null, null, null, null, null, null).getDownloadTicket();
        Intent movie = new Intent(app, MoviePlayerActivity.class).putExtra("PARAM_UUID", 605L)
                .setData(Uri.parse(ServerUrls.contentUrl(605L, ticket)));
        int before = StubServer.usages().size();
        ActivityController<MoviePlayerActivity> first = Robolectric.buildActivity(MoviePlayerActivity.class, movie).setup();
        Player played = ((PlayerView) first.get().findViewById(R.id.player_view)).getPlayer();
        // The user goes to 3 s and leaves: the position is kept.
        played.seekTo(3000);
        first.get().onBackPressed();
        first.pause().stop().destroy();
        assertEquals(3000L, (long) AppService.getInstance().getPlayerPosition(605L));

        // The second start plays from 3 s to the end of the 6 s file: 3 s are watched, and the end drops the position.
        for (int i = 0; i < 100 && StubServer.usages().size() < before + 1; i++)
            idle();
        before = StubServer.usages().size();
        ActivityController<MoviePlayerActivity> second = Robolectric.buildActivity(MoviePlayerActivity.class, movie).setup();
        for (int i = 0; i < 100 && !second.get().isFinishing(); i++)
            idle();
        second.pause().stop().destroy();
        for (int i = 0; i < 100 && StubServer.usages().size() == before; i++)
            idle();
        assertEquals(3, StubServer.usages().get(before).getAsJsonObject().get("duration").getAsInt());
        assertEquals(0L, (long) AppService.getInstance().getPlayerPosition(605L));
    }

    @Test
    public void liveLinkPlaysTheChannel() throws Exception {
        Intent dispatched = next(Robolectric.buildActivity(DispatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("melsafen://live/ch1"))).setup().get());
        assertTrue(app.getPackageManager().queryIntentActivities(dispatched, 0).stream()
                .anyMatch(r -> r.activityInfo.name.equals(LivePlayerActivity.class.getName())));
        // The live host (a build string) is reached through the stand-in.
        URI stub = URI.create(StubServer.start());
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(stub.getHost(), stub.getPort())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            ActivityController<LivePlayerActivity> live = Robolectric.buildActivity(LivePlayerActivity.class, dispatched).setup();
            Player played = ((PlayerView) live.get().findViewById(R.id.player_view)).getPlayer();
            for (int i = 0; i < 20 && !played.isPlaying(); i++)
                idle();
            assertTrue(played.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/live/ch1.mpd"));
            assertTrue(played.isPlaying());
            live.pause().stop().destroy();
        } finally {
            ProxySelector.setDefault(system);
        }
    }
}
