package net.melsafen.jhub.jstore.activity;

import static net.melsafen.jhub.host.Screen.drawn;
import static net.melsafen.jhub.host.Screen.shown;
import static net.melsafen.jhub.host.Screen.tapOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A tap on a settings switch row flips its switch and saves the choice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SettingsSwitchTest {

    @Test
    public void aSwitchRowFlipsAndShowsIt() throws Exception {
        // As the drawer's settings row opens it.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().visible().get();
        View root = settings.getWindow().getDecorView();
        Wait.until(() -> drawn(settings) && shown(root, "Option icon badge") != null);
        View title = shown(root, "Option icon badge");
        SwitchCompat switchView = ((View) title.getParent()).findViewById(R.id.btnSwitch);
        boolean was = switchView.isChecked();
        String saved = PreferenceStore.getStringPref(settings, "PREFS_SETTINGS_BADGE");
        tapOn(title);
        Wait.until(() -> drawn(settings) && switchView.isShown());
        assertEquals(!was, switchView.isChecked());
        assertNotEquals(saved, PreferenceStore.getStringPref(settings, "PREFS_SETTINGS_BADGE"));
    }
}
