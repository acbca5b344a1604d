package net.melsafen.jhub.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;


import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.jstore.player.DashQualityManager;
import net.melsafen.jhub.jstore.player.QualityOption;
import net.melsafen.jhub.jstore.player.StreamPlayerActivity;
import net.melsafen.jhub.jstore.player.TrailerPlayerActivity;
import net.melsafen.jhub.jstore.player.ui.PlayerView;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.MovieStandOutWindow;
import net.melsafen.jhub.tv.activity.TvContentActivity;
import net.melsafen.jhub.tv.activity.TvStreamPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * A title's stream on the TV: the content's video ads show at their time, one is skipped only after its delay;
 * the quality list is the manifest's, best first, and a choice reaches the player; the player's button moves
 * the stream to a floating window and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvStreamPlayerTest {

    @Before
    public void server() throws Exception {
        StartApp.serve(RuntimeEnvironment.getApplication());
    }

    @Test
    public void contentAdsShowAtTheirTimeAndCloseAfterDelay() {
        AppService.getInstance().removePlayerMetaById(602L); // a first watch, from the start
        Activity content = TvTest.open(TvContentActivity.class, new Intent().putExtra("PARAM_THEME", "MOVIE").putExtra("PARAM_UUID", 602L));
        Intent stream = TvTest.click(content, "Play");
        assertNotNull(stream.getSerializableExtra("PARAM_PLAYER_ADS"));
        Activity player = TvTest.open(TvStreamPlayerActivity.class, stream);
        View ad = player.findViewById(R.id.adsImageview), close = player.findViewById(R.id.close_btn);
        // The ad of the content's answer shows at its time (2 s), its close button only 5 s later. The
        // ads view reads the player's whole second once a second: the stream is held within that second until the ad shows.
        Player exo = ((PlayerView) player.findViewById(R.id.player_view)).getPlayer();
        exo.seekTo(2500);
        exo.pause();
        Wait.until(ad::isShown);
        assertTrue(ad.isShown());
        exo.play();
        // Each tick within that second shows the ad anew; once the stream has left it, the ad last showed at most 1.1 s
        // back: 3 s on, under 5 s have passed; 2.2 s later, over 5 s.
        Wait.until(() -> exo.getCurrentPosition() >= 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertFalse(ad.isShown());
        // With no next item given, the player closes at the stream's end and offers none.
        Wait.until(player::isFinishing);
        assertTrue(player.isFinishing());
        assertFalse(player.findViewById(R.id.btn).isShown());
    }

    @Test
    public void qualityListComesFromTheManifestAndAChoiceReachesThePlayer() {
        // The host has no video decoder: one for H.264 up to 1080p is installed, as a device has.
        MediaCodecUtil.clearDecoderInfoCache();
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        CodecProfileLevel main = new CodecProfileLevel();
        main.profile = CodecProfileLevel.AVCProfileMain;
        main.level = CodecProfileLevel.AVCLevel42;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setColorFormats(new int[] {21}).setProfileLevels(
                        new CodecProfileLevel[] {main}).build()).build());
        try {
            Activity content = TvTest.open(TvContentActivity.class, new Intent().putExtra("PARAM_THEME", "MOVIE").putExtra("PARAM_UUID", 602L));
            Activity player = TvTest.open(TvStreamPlayerActivity.class, TvTest.click(content, "Play"));
            Wait.until(() -> !DashQualityManager.getInstance().getVideoTracks().isEmpty());
            List<QualityOption> tracks = DashQualityManager.getInstance().getVideoTracks();
            assertEquals(3, tracks.size());
            assertEquals(Arrays.asList(1080, 720, 360), Arrays.asList(tracks.get(0).getFormat().height,
                    tracks.get(1).getFormat().height, tracks.get(2).getFormat().height));
            // The user picks 720p from the control bar's quality list.
            player.findViewById(R.id.player_quality).performClick();
            Wait.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                    && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
            ViewGroup list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.linVideoQualities);
            assertEquals("720p", ((TextView) list.getChildAt(2).findViewById(R.id.text1)).getText().toString());
            list.getChildAt(2).performClick();
            TrackSelectionOverride chosen = ((PlayerView) player.findViewById(R.id.player_view)).getPlayer()
                    .getTrackSelectionParameters().overrides.values().iterator().next();
            assertEquals(720, chosen.mediaTrackGroup.getFormat(chosen.trackIndices.get(0)).height);
        } finally {
            ShadowMediaCodecList.reset();
            MediaCodecUtil.clearDecoderInfoCache();
        }
    }

    @Test
    public void playerButtonMovesTheStreamToAFloatingWindowAndBack() {
        Activity content = TvTest.open(TvContentActivity.class, new Intent().putExtra("PARAM_THEME", "MOVIE").putExtra("PARAM_UUID", 602L));
        Intent stream = TvTest.click(content, "Play");
        Activity player = TvTest.open(TvStreamPlayerActivity.class, stream);
        // The stream has played on from its start: there is a position to keep.
        Wait.until(() -> ((PlayerView) player.findViewById(R.id.player_view)).getPlayer() != null
                && ((PlayerView) player.findViewById(R.id.player_view)).getPlayer().getCurrentPosition() > 0);
        ShadowSettings.setCanDrawOverlays(true);
        player.findViewById(R.id.player_standout).performClick();
        assertTrue(player.isFinishing());
        long saved = AppService.getInstance().getPlayerPosition(602L);
        assertTrue(saved > 0);

        // The window's service gets the show and the stream's data, as the player sent them.
        MovieStandOutWindow window = Robolectric.buildService(MovieStandOutWindow.class).create().get();
        for (Intent sent; (sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            window.onStartCommand(sent, 0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(window.getSystemService(Context.WINDOW_SERVICE));
        Player played = ((PlayerView) windows.getViews().get(windows.getViews().size() - 1).findViewById(R.id.player_view)).getPlayer();
        // It plays the same stream on from where the full-screen player stopped.
        assertEquals(stream.getData(), played.getCurrentMediaItem().localConfiguration.uri);
        assertEquals(saved, played.getCurrentPosition());
        Wait.until(() -> played.isPlaying() && played.getCurrentPosition() > saved);
        assertTrue(played.isPlaying() && played.getCurrentPosition() > saved);

        // A double tap on the window returns the stream to the full-screen player.
        window.g();
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StreamPlayerActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(stream.getData(), back.getData());
        assertNotNull(back.getSerializableExtra("PARAM_PLAYER_ADS"));
        window.onDestroy();
    }

    @Test
    public void trailerActionPlaysTheTrailerToItsEnd() {
        Activity content = TvTest.open(TvContentActivity.class, new Intent().putExtra("PARAM_THEME", "MOVIE").putExtra("PARAM_UUID", 602L));
        Intent trailer = TvTest.click(content, "Trailer");
        assertEquals(TrailerPlayerActivity.class.getName(), trailer.getComponent().getClassName());
        Activity player = TvTest.open(TrailerPlayerActivity.class, trailer);
        Player played = ((PlayerView) player.findViewById(R.id.player_view)).getPlayer();
        Wait.until(player::isFinishing);
        assertEquals(trailer.getData(), played.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(player.isFinishing());
    }
}
