/*
 * Three tests of movie playback, each after the app is served. The first opens the details page
 * for downloaded movie 605, follows its online button to a player, and runs it to the end. It then
 * reads the usage report that reaches StubServer with uuid 605 and 6 s. The second fetches a
 * stream ticket itself, seeks to 3 s and leaves, then replays to check the kept position, a 3 s
 * report and the reset. The third sends a live deep link through DispatcherActivity and plays it
 * with every connection routed to StubServer.
 */
package net.melsafen.jhub.jmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import com.google.android.exoplayer2.Player;

import net.melsafen.jhub.host.PacedAudioTrack;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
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
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/** Movies: the library's details page streams a free title from a server ticket; the player reports watch time. */
@RunWith(RobolectricTestRunner.class)
// The player's audio plays as the main looper's clock runs.
@Config(shadows = PacedAudioTrack.class)
public class MovieStreamTest {

    Application app;

    @Before
    public void server() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.serve(app);
    }

    /**
     * Peeking first lets the wait leave the intent in place; getNextStartedActivity then removes
     * it, so each call hands out one intent once.
     */
    static Intent next(Activity activity) {
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void detailsPageStreamsFreeMovieAndPlayerReportsWatchTime() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MusicPlaybackTest.downloaded(605, "MOVIE", "Open Sea");
        Activity movies = Robolectric.buildActivity(Activity.class.getClassLoader()
                        .loadClass("net.melsafen.jhub.jmedia.activity.MovieBottomNavigationActivity").asSubclass(Activity.class),
                ViewUtils.createMovieIntent(app, 1, 605L)).setup().get();
        // Waiting on both the visible button and the title makes the click below land on a ready
        // page.
        Wait.until(() -> movies.findViewById(R.id.btnShowOnline).getVisibility() == View.VISIBLE
                && "Open Sea".contentEquals(((TextView) movies.findViewById(R.id.album_name)).getText()));
        assertEquals("Open Sea", ((TextView) movies.findViewById(R.id.album_name)).getText().toString());
        movies.findViewById(R.id.btnShowOnline).performClick();
        Intent stream = next(movies);
        // The streamed URL must carry the content path of movie 605.
        assertTrue(stream.getDataString(), stream.getDataString().contains("ws/dl/content/605/"));

        // Building the activity the details page named runs whichever player it chose.
        ActivityController<? extends Activity> player = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(stream.getComponent().getClassName()).asSubclass(Activity.class), stream).setup();
        // The player's clock runs with the main looper's: the file plays to its end, which closes the player.
        Wait.until(player.get()::isFinishing);
        // Counting usages before release makes the entry at index before the report this release
        // causes.
        int before = StubServer.usages().size();
        // Taking the lifecycle down releases the player, which sends the report the next wait
        // polls for.
        player.pause().stop().destroy();
        Wait.until(() -> StubServer.usages().size() > before);
        // The whole 6 s file was watched, reported once as the player is released.
        assertEquals(605, StubServer.usages().get(before).getAsJsonObject().get("uuid").getAsLong());
        assertEquals(6, StubServer.usages().get(before).getAsJsonObject().get("duration").getAsInt());
    }

    @Test
    public void moviePlayerResumesWhereTheWatchStopped() throws Exception {
        // The ticket for 605 is asked of the service client directly, so no details page is
        // needed; it goes into the content URL.
        String ticket = JHubServiceClient.parsePublicKey().requestDownload(null, "movie", "stream", 605L, null, null, null, null, null, null).getDownloadTicket();
        Intent movie = new Intent(app, MoviePlayerActivity.class).putExtra("PARAM_UUID", 605L)
                .setData(Uri.parse(ServerUrls.contentUrl(605L, ticket)));
        ActivityController<MoviePlayerActivity> first = Robolectric.buildActivity(MoviePlayerActivity.class, movie).setup();
        Player played = ((PlayerView) first.get().findViewById(R.id.player_view)).getPlayer();
        // The user goes to 3 s and leaves: the position is kept.
        played.seekTo(3000);
        first.get().onBackPressed();
        first.pause().stop().destroy();
        // The kept position is the 3000 ms the seek set.
        assertEquals(3000L, (long) AppService.getInstance().getPlayerPosition(605L));

        // The second start plays from 3 s to the end of the 6 s file: 3 s are watched, and the end drops the position.
        // (The first watch played no whole second: it reports nothing.)
        int before = StubServer.usages().size();
        ActivityController<MoviePlayerActivity> second = Robolectric.buildActivity(MoviePlayerActivity.class, movie).setup();
        Wait.until(second.get()::isFinishing);
        second.pause().stop().destroy();
        // The watch time is reported as the player is released.
        Wait.until(() -> StubServer.usages().size() > before);
        // Starting at 3 s of the 6 s file leaves 6 − 3 = 3 s watched.
        assertEquals(3, StubServer.usages().get(before).getAsJsonObject().get("duration").getAsInt());
        // Reaching the end clears the position to 0.
        assertEquals(0L, (long) AppService.getInstance().getPlayerPosition(605L));
    }

    @Test
    public void liveLinkPlaysTheChannel() throws Exception {
        Intent dispatched = next(Robolectric.buildActivity(DispatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("melsafen://live/ch1"))).setup().get());
        // The dispatched intent must resolve to LivePlayerActivity among the installed activities.
        assertTrue(app.getPackageManager().queryIntentActivities(dispatched, 0).stream()
                .anyMatch(r -> r.activityInfo.name.equals(LivePlayerActivity.class.getName())));
        // The live host (a build string) is reached through the stand-in.
        URI stub = URI.create(StubServer.start());
        // The default selector is process-wide, so it is saved here and restored in finally to
        // keep later tests off this route.
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, whatever its host, goes through an HTTP proxy at StubServer's host
                // and port.
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(stub.getHost(), stub.getPort())));
            }

            // Failed connections are ignored; the wait for playback is what catches them.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            ActivityController<LivePlayerActivity> live = Robolectric.buildActivity(LivePlayerActivity.class, dispatched).setup();
            Player played = ((PlayerView) live.get().findViewById(R.id.player_view)).getPlayer();
            Wait.until(played::isPlaying);
            // The played manifest must be the one for channel ch1 named in the link.
            assertTrue(played.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/live/ch1.mpd"));
            assertTrue(played.isPlaying());
            live.pause().stop().destroy();
        } finally {
            ProxySelector.setDefault(system);
        }
    }
}
