package net.melsafen.jhub.jmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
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
        StubServer.start();
        StubServer.pointPreferences(app);
        StartApp.startProviders(app);
    }

    static Intent next(Activity activity) {
        Intent intent = null;
        for (int i = 0; i < 50 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void detailsPageStreamsFreeMovieAndPlayerReportsWatchTime() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MusicPlaybackTest.downloaded(602, "MOVIE", "Open Sea");
        Activity movies = Robolectric.buildActivity(Activity.class.getClassLoader()
                        .loadClass("net.melsafen.jhub.jmedia.activity.MovieBottomNavigationActivity").asSubclass(Activity.class),
                ViewUtils.createMovieIntent(app, 1, 602L)).setup().get();
        for (int i = 0; i < 50 && movies.findViewById(R.id.btnShowOnline).getVisibility() != View.VISIBLE; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Open Sea", ((TextView) movies.findViewById(R.id.album_name)).getText().toString());
        movies.findViewById(R.id.btnShowOnline).performClick();
        Intent stream = next(movies);
        assertTrue(stream.getDataString(), stream.getDataString().contains("ws/dl/content/602/"));

        ActivityController<? extends Activity> player = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(stream.getComponent().getClassName()).asSubclass(Activity.class), stream).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int before = StubServer.usages().size();
        player.pause().stop().destroy();
        for (int i = 0; i < 50 && StubServer.usages().size() == before; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The whole 6 s file was watched, reported once as the player is released.
        assertEquals(602, StubServer.usages().get(before).getAsJsonObject().get("uuid").getAsLong());
        assertEquals(6, StubServer.usages().get(before).getAsJsonObject().get("duration").getAsInt());
    }
}
