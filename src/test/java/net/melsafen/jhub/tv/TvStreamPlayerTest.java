package net.melsafen.jhub.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.tv.activity.TvContentActivity;
import net.melsafen.jhub.tv.activity.TvStreamPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A title's stream on the TV: the content's video ads show at their time; one is skipped only after its delay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvStreamPlayerTest {

    @Before
    public void server() throws Exception {
        StartApp.serve(RuntimeEnvironment.getApplication());
    }

    @Test
    public void contentAdsShowAtTheirTimeAndCloseAfterDelay() {
        Activity content = TvTest.open(TvContentActivity.class, new Intent().putExtra("PARAM_THEME", "MOVIE").putExtra("PARAM_UUID", 602L));
        Intent stream = TvTest.click(content, "Play");
        assertNotNull(stream.getSerializableExtra("PARAM_PLAYER_ADS"));
        Activity player = TvTest.open(TvStreamPlayerActivity.class, stream);
        View ad = player.findViewById(R.id.adsImageview), close = player.findViewById(R.id.close_btn);
        // The ad of the content's answer shows at its time (2 s), its close button only 5 s later.
        for (int i = 0; i < 100 && !ad.isShown(); i++)
            TvTest.idle();
        assertTrue(ad.isShown());
        assertEquals(View.GONE, close.getVisibility());
        for (int i = 0; i < 30; i++)
            TvTest.idle();
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertFalse(ad.isShown());
    }
}
