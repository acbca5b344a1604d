/*
 * Two tests run on a tall screen, and each first serves the app and grants storage permission. The
 * first seeds a local book and opens the dashboard. It taps through to the library tab, waiting
 * for each target to be drawn and sized before tapping, then tapping the card records a reader
 * intent whose content extra is that book. The second skips the dashboard: it opens a bought book
 * through ViewUtils.openContent and builds ReaderActivity from the recorded intent to measure the
 * page.
 */
package net.melsafen.jhub.jbook.activity;

import static net.melsafen.jhub.host.Screen.drawn;
import static net.melsafen.jhub.host.Screen.seen;
import static net.melsafen.jhub.host.Screen.shown;
import static net.melsafen.jhub.host.Screen.shownOf;
import static net.melsafen.jhub.host.Screen.sized;
import static net.melsafen.jhub.host.Screen.tap;
import static net.melsafen.jhub.host.Screen.tapOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.BookView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The book page's library tab lists a local book as a card, and a tap on the card opens it in the reader. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class LibraryCardTest {

    @Test
    public void aLibraryCardOpensItsBook() throws Exception {
        StartApp.serve(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The uuid 9231 is what the last assertion reads back from the intent extra, and "Card
        // Book" is the text looked for on the library tab.
        BookReaderTest.book(9231L, "Card Book");
        Activity dashboard = DashboardTabsTest.dashboard();
        View root = dashboard.getWindow().getDecorView();
        // tab_zero_b is tapped first; tab_zero is tapped only once the wait finds it sized, so the
        // tap lands on a laid-out view.
        tap(dashboard.findViewById(R.id.tab_zero_b));
        Wait.until(() -> drawn(dashboard) && sized(dashboard.findViewById(R.id.tab_zero)));
        tap(dashboard.findViewById(R.id.tab_zero));
        // shown returns null until a "My library" view is visible, so waiting on it keeps the
        // tapOn below from getting null.
        Wait.until(() -> drawn(dashboard) && seen(root).contains("Book fair") && shown(root, "My library") != null);
        tapOn(shown(root, "My library"));
        Wait.until(() -> drawn(dashboard) && seen(root).contains("Card Book"));
        tapOn(shown(root, "Card Book"));
        // getNextStartedActivity only reads the intent the tap recorded; the reader is not built
        // in this test.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        // Long.valueOf makes the expected value an object, so it is compared with getUuid's result
        // by equals.
        assertEquals(Long.valueOf(9231L), ((Content) started.getSerializableExtra("content")).getUuid());
    }

    /** Opened as the library card opens it (ViewUtils.openContent), a bought book's first page fills the screen below the reader's bar. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void theReaderShowsAPageOfText() throws Exception {
        StartApp.serve(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Content content = BookReaderTest.book(9232L, "Page Book");
        BookReaderTest.bought(9232L);
        // A bare Activity serves only as the context that openContent starts the reader from; its
        // recorded intent is then used to build ReaderActivity.
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        ViewUtils.openContent(library, content);
        // visible() attaches the window so the views are laid out and drawn, which the height
        // check needs.
        Activity reader = Robolectric.buildActivity(ReaderActivity.class, shadowOf(library).getNextStartedActivity()).setup().visible().get();
        View root = reader.getWindow().getDecorView();
        Wait.until(() -> {
            BookView page = shownOf(root, BookView.class).stream().findFirst().orElse(null);
            // findFirst gives null while no BookView is shown, so the wait passes only once a page
            // exists, has its reader, has animState 0 and no dialog is showing.
            return drawn(reader) && page != null && page.reader != null && page.animState == 0 && !ShadowDialog.getLatestDialog().isShowing();
        });
        BookView page = shownOf(root, BookView.class).get(0);
        assertTrue(seen(root), seen(root).contains("Page Book"));
        // The product is taken before integer division: with a root 800 px tall, the page must be
        // over 600 px.
        assertTrue(page.getHeight() + " of " + root.getHeight(), page.getHeight() > root.getHeight() * 3 / 4);
    }
}
