/*
 * Inflates the splash layout with the splash style as its theme and checks three links: the logo's
 * image resolves to a drawable, a view with id spsurface exists, and an animation id maps back to
 * its resource name. A resource that did not make it into the merged set would make inflation or
 * one of these lookups fail.
 */
package net.melsafen.jhub;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.view.ContextThemeWrapper;

import net.melsafen.jhub.charkhune.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's resources, linked with the libraries' by aapt, load under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceChainTest {

    @Test
    public void splashLayoutInflatesWithItsViews() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.splash);
        View root = LayoutInflater.from(context).inflate(R.layout.splash_charkhone, null);
        ImageView logo = root.findViewById(R.id.imgLogo);
        assertNotNull(logo.getDrawable());
        assertNotNull(root.findViewById(R.id.spsurface));
        assertTrue(context.getResources().getResourceName(R.anim.fade_in_offset).endsWith("fade_in_offset"));
    }
}
