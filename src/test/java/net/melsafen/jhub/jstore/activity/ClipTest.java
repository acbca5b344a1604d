package net.melsafen.jhub.jstore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.jstore.player.ui.PlayerView;
import net.melsafen.jhub.util.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/**
 * A clip's page, opened as a CLIP row opens it: a free clip streams, a paid one stays behind its banner; at the
 * end of the stream the next item is offered.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipTest {

    static org.robolectric.android.controller.ActivityController<ClipNContentActivity> clip;

    static ClipNContentActivity open(long uuid) throws Exception {
        StartApp.serve(RuntimeEnvironment.getApplication());
        Intent intent = ViewUtils.createContentIntent(RuntimeEnvironment.getApplication(), "CLIP", uuid, null, null,
                null, null, null, null, null, null, null, null);
        clip = Robolectric.buildActivity(ClipNContentActivity.class, intent).setup();
        ClipNContentActivity activity = clip.get();
        // The page has its content: the player for a free clip, the lock for a paid one.
        Wait.until(() -> activity.findViewById(R.id.bannerSelector).getVisibility() == View.GONE
                || activity.findViewById(R.id.imageLock).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void freeClipStreams() throws Exception {
        ClipNContentActivity activity = open(711);
        PlayerView player = activity.findViewById(R.id.player_view);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bannerSelector).getVisibility());
        activity.onPlaybackStart();
        Wait.until(() -> player.getPlayer() != null);
        assertNotNull(player.getPlayer());
        clip.pause().stop().destroy(); // releases the player and its threads
    }

    @Test
    public void paidClipKeepsItsPaywall() throws Exception {
        ClipNContentActivity activity = open(712);
        PlayerView player = activity.findViewById(R.id.player_view);
        assertEquals(View.GONE, player.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageLock).getVisibility());
        activity.onPlaybackStart();
        assertNull(player.getPlayer());
        // The banner buys: a signed-out user is sent to sign in first.
        activity.findViewById(R.id.bannerSelector).performClick();
        assertEquals(SignInUpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void atItsEndTheClipOffersTheNextItemWhichPlaysOnTap() throws Exception {
        // The page picks its next item at random from its related row, never the clip itself: it may have none.
        ClipNContentActivity activity = open(711);
        PlayerView player = activity.findViewById(R.id.player_view);
        for (int i = 0; i < 10 && !player.hasNextItem(); i++) {
            clip.pause().stop().destroy();
            activity = open(711);
            player = activity.findViewById(R.id.player_view);
            activity.onPlaybackStart();
            PlayerView started = player;
            Wait.until(() -> started.getPlayer() != null);
        }
        View card = activity.findViewById(R.id.btn);
        assertFalse(card.isShown());
        // The 20 s stream plays to its end, then the card offers the next clip.
        Wait.until(card::isShown);
        assertTrue(card.isShown());
        card.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(712L, next.getLongExtra("PARAM_UUID", 0));
        clip.pause().stop().destroy();
    }
}
