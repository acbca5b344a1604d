package net.melsafen.jhub.jstore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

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

import stubs.server.StubServer;

/** Content pages, comments and reviews, favourites: opened as the program opens them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ContentPagesTest {

    @Before
    public void server() throws Exception {
        StubServer.start();
        StubServer.pointPreferences(RuntimeEnvironment.getApplication());
        StartApp.startProviders(RuntimeEnvironment.getApplication());
    }

    static String shown(Activity activity) {
        for (int i = 0; i < 30; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        StringBuilder out = new StringBuilder();
        StartChainTest.texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    static Activity open(String type, long uuid) throws Exception {
        Intent intent = ViewUtils.createContentIntent(RuntimeEnvironment.getApplication(), type, uuid, null, null,
                null, null, null, null, null, null, null, null);
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
    }

    @Test
    public void eachTypeOpensItsPageWithTheServersContent() throws Exception {
        String[][] pages = {{"APP", "101", "Notes"}, {"GAME", "201", "Blocks"}, {"BOOK", "301", "The Long Road"},
                {"ABOOK", "401", "Evening Stories"}, {"MUSIC", "501", "Quiet Strings"}, {"MOVIE", "601", "Harbour Lights"},
                {"MAGAZINE", "701", "Stars Monthly"}};
        for (String[] page : pages) {
            Activity activity = open(page[0], Long.parseLong(page[1]));
            assertTrue(page[0] + ": " + shown(activity), shown(activity).contains(page[2]));
        }
    }
}
