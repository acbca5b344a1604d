/*
 * Builds the content page for app 101 from the intent that ViewUtils.createContentIntent makes,
 * then taps its third screenshot thumbnail. It checks that the started intent goes to
 * ScreenShotActivity and builds that viewer from it. The viewer passes once a big screenshot view
 * has data, a drawable, and a visible height above half the window's.
 */
package net.melsafen.jhub.jstore.activity;

import static net.melsafen.jhub.host.Screen.drawn;
import static net.melsafen.jhub.host.Screen.shownOf;
import static net.melsafen.jhub.host.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.widget.ImageView;

import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.LoaderScreenShotBig;
import net.melsafen.jhub.views.LoaderScreenShotThumb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A screenshot tapped on a content page shows full size. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h700dp")
public class ScreenshotTest {

    @Test
    public void aTappedScreenshotShows() throws Exception {
        StartApp.serve(RuntimeEnvironment.getApplication());
        Intent intent = ViewUtils.createContentIntent(RuntimeEnvironment.getApplication(), "APP", 101L, null, null,
                null, null, null, null, null, null, null, null);
        // The class is taken from the intent's component, so the test follows whichever page class
        // the helper chose for APP.
        Activity page = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().visible().get();
        // Three thumbnails must be on screen before the tap, and get(2) is the third.
        Wait.until(() -> drawn(page) && shownOf(page.getWindow().getDecorView(), LoaderScreenShotThumb.class).size() == 3);
        tap(shownOf(page.getWindow().getDecorView(), LoaderScreenShotThumb.class).get(2));
        Intent shots = shadowOf(page).getNextStartedActivity();
        assertEquals(ScreenShotActivity.class.getName(), shots.getComponent().getClassName());

        Activity viewer = Robolectric.buildActivity(ScreenShotActivity.class, shots).setup().visible().get();
        // The shot on screen is drawn from the server's picture, over most of the screen.
        Wait.until(() -> drawn(viewer) && shownOf(viewer.getWindow().getDecorView(), LoaderScreenShotBig.class).stream().anyMatch(shot -> {
            Rect onScreen = new Rect();
            ImageView image = shownOf(shot, ImageView.class).get(0);
            return shot.getData() != null && image.getDrawable() != null && image.getGlobalVisibleRect(onScreen)
                    && onScreen.height() > viewer.getWindow().getDecorView().getHeight() / 2;
        }));
    }
}
