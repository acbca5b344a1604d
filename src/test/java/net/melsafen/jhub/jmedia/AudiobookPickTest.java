package net.melsafen.jhub.jmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.jmedia.activity.ABookBottomNavigationActivity;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.service.PlayerProvider;
import net.melsafen.jhub.util.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** With one audiobook open, the one picked next in the library plays; an unpaid one is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AudiobookPickTest {

    /** A tap as a user makes it, once the view is shown with its size inside the window (drawn as frames are, so pages slide in). */
    static void tap(Activity a, View v) {
        View window = a.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        Rect r = new Rect();
        Wait.until(() -> {
            window.draw(frame);
            return v.isShown() && v.getGlobalVisibleRect(r) && !r.isEmpty() && r.bottom <= window.getHeight() && r.right <= window.getWidth();
        });
        v.performClick();
    }

    /** Picks the book with this name in the library tab (the services started before are let go). */
    static void pick(Activity a, String name) {
        tap(a, a.findViewById(R.id.navigation_albums));
        RecyclerView list = a.findViewById(R.id.recycler_view);
        View[] row = new View[1];
        Wait.until(() -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.textTitle)).getText()))
                    row[0] = list.getChildAt(i).findViewById(R.id.cardSelector);
            return row[0] != null;
        });
        while (shadowOf(a.getApplication()).getNextStartedService() != null) ;
        tap(a, row[0]);
    }

    static Intent started(Application app, String action) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (action.equals(i.getAction()))
                return i;
        return null;
    }

    @Test
    public void theAudiobookPickedInTheLibraryPlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.serve(app);
        FileStorage.init();
        String root = app.getExternalFilesDir(null).getPath();
        ShadowEnvironment.setExternalStorageDirectory(new File(root.substring(0, root.indexOf("/Android/data"))).toPath());
        MusicPlaybackTest.downloaded(471, "ABOOK", "Winter Letters");
        Track picked = MusicPlaybackTest.downloaded(472, "ABOOK", "Lamplight Stories");
        // The server's Evening Stories, not paid for: in the library, its chapter not downloaded.
        Track unpaid = MusicPlaybackTest.downloaded(401, "ABOOK", "Evening Stories");
        Content book = unpaid.getContent();
        book.setData(book.getData().replace("\"cost\":0", "\"cost\":30000"));
        new ContentCatalog().update3(book);
        Files.delete(FileStorage.getTrackFile(401L, unpaid.getUuid(), "mp3").toPath());

        // Winter Letters is open, as its content page opens it; then Lamplight Stories is picked in the library.
        Activity abook = Robolectric.buildActivity(ABookBottomNavigationActivity.class, ViewUtils.createAudioBookIntent(app, 1, 471L)).setup().get();
        TextView album = abook.findViewById(R.id.album_name);
        Wait.until(() -> "Winter Letters".contentEquals(album.getText()));
        pick(abook, "Lamplight Stories");
        Intent play = started(app, "net.melsafen.jhub.jmediahub.PLAY_ALBUM");
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class, play).create().startCommand(0, 1);
        assertEquals("Lamplight Stories", album.getText().toString());
        String playing = "/music/472/" + picked.getUuid() + ".mp3";
        assertEquals(playing, PlayerProvider.getPlayer(app).getCurrentMediaItem().localConfiguration.uri.getPath().replaceAll(".*(/music/)", "$1"));

        // The unpaid book is refused once the server tells it is not paid; Lamplight Stories plays on.
        pick(abook, "Evening Stories");
        Wait.until(() -> abook.getString(R.string.failed_download_not_paid).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(started(app, "net.melsafen.jhub.jmediahub.PLAY_ALBUM"));
        assertEquals(playing, PlayerProvider.getPlayer(app).getCurrentMediaItem().localConfiguration.uri.getPath().replaceAll(".*(/music/)", "$1"));
        service.destroy();
    }
}
