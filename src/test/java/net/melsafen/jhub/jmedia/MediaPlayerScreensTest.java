/*
 * Checks that two MediaPlayer-based player screens play and then close at the end. playsToTheEnd
 * registers a 6 s length for the data source and builds whichever activity the intent names. It
 * fires the surface-created callbacks, runs the main looper 100 ms to see playback start, then 7 s
 * to see the screen finishing. The test feeds it a downloaded movie path and a server trailer URL.
 */
package net.melsafen.jhub.jmedia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import net.melsafen.jhub.views.VideoControllerView;

import java.time.Duration;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.util.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import stubs.server.StubServer;

/** The MediaPlayer-based players: a downloaded movie file, a trailer from the server; each plays and closes at its end. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerScreensTest {

    Application app;

    @Before
    public void server() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.serve(app);
    }

    /**
     * The intent's activity must implement VideoControllerView.MediaPlayerControl, and source must
     * equal what the screen gives MediaPlayer, or the registered length is not found.
     */
    void playsToTheEnd(Intent intent, DataSource source) throws Exception {
        // MediaPlayer decodes nothing here: the host is told the media's length (6 s).
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(6000, 10));
        // Loading the class named in the intent lets one helper drive either player screen.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // The host makes no surfaces: its holder tells the screen the video surface was created.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.get().findViewById(R.id.videoSurface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // At 100 ms the screen must already report playing, since the surface callbacks above
        // started it.
        assertTrue(((VideoControllerView.MediaPlayerControl) screen.get()).isPlaying());
        // Seven seconds runs past the 6000 ms length registered above, so the completion that
        // closes the screen has happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void downloadedMovieAndTrailerPlay() throws Exception {
        String path = app.getFilesDir() + "/movie/6051";
        playsToTheEnd(ViewUtils.createPlayerIntent(app, path, 6051L), DataSource.toDataSource(path));
        // The same trailer string is parsed into the DataSource, so the registered media info
        // matches what the screen plays.
        String trailer = ServerUrls.trailerUrl("MOVIE", 605L, 1L, null);
        playsToTheEnd(ViewUtils.buildPreviewIntent(app, trailer, 605L, "MOVIE"), DataSource.toDataSource(app, Uri.parse(trailer)));
    }
}
