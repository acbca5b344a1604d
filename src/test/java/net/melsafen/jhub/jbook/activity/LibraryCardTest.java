package net.melsafen.jhub.jbook.activity;

import static net.melsafen.jhub.host.Screen.drawn;
import static net.melsafen.jhub.host.Screen.png;
import static net.melsafen.jhub.host.Screen.seen;
import static net.melsafen.jhub.host.Screen.shown;
import static net.melsafen.jhub.host.Screen.sized;
import static net.melsafen.jhub.host.Screen.tap;
import static net.melsafen.jhub.host.Screen.tapOn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.jstore.activity.DashboardTabsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 23: the book page's library tab lists a local book as a card, and a tap on the card opens it in the reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
public class LibraryCardTest {

    @Test
    public void aLibraryCardOpensItsBook() throws Exception {
        StartApp.serve(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BookReaderTest.book(9231L, "Card Book");
        Activity dashboard = DashboardTabsTest.dashboard();
        View root = dashboard.getWindow().getDecorView();
        tap(dashboard.findViewById(R.id.tab_zero_b));
        Wait.until(() -> drawn(dashboard) && sized(dashboard.findViewById(R.id.tab_zero)));
        tap(dashboard.findViewById(R.id.tab_zero));
        Wait.until(() -> drawn(dashboard) && seen(root).contains("Book fair") && shown(root, "My library") != null);
        tapOn(shown(root, "My library"));
        Wait.until(() -> drawn(dashboard) && seen(root).contains("Card Book"));
        png(dashboard, "library");
        tapOn(shown(root, "Card Book"));
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Long.valueOf(9231L), ((Content) started.getSerializableExtra("content")).getUuid());
    }
}
