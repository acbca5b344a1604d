/*
 * Drives the settings screen under Robolectric on a tall 1200dp screen, finds rows by their
 * visible label through the Screen helpers, and waits with Wait.until between each action and its
 * check. One test taps a switch row's title and checks that both the switch state and the stored
 * preference change. The other picks a choice in an option row's dialog and checks that another
 * row turns grey with its switch disabled.
 */
package net.melsafen.jhub.jstore.activity;

import static net.melsafen.jhub.host.Screen.drawn;
import static net.melsafen.jhub.host.Screen.pick;
import static net.melsafen.jhub.host.Screen.shown;
import static net.melsafen.jhub.host.Screen.tapOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;

/** A tap on a settings switch row flips its switch and saves the choice; an option row's choice can grey another row. */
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
        // The switch is looked up in the title's parent, so the title and its switch must stay in
        // one row layout for this to find it.
        SwitchCompat switchView = ((View) title.getParent()).findViewById(R.id.btnSwitch);
        boolean was = switchView.isChecked();
        // The stored string is read before the tap, so the later comparison shows that the tap
        // wrote a different value, whatever the starting one was.
        String saved = PreferenceStore.getStringPref(settings, "PREFS_SETTINGS_BADGE");
        tapOn(title);
        // Waiting for a redraw lets the row finish updating before its checked state is read.
        Wait.until(() -> drawn(settings) && switchView.isShown());
        assertEquals(!was, switchView.isChecked());
        assertNotEquals(saved, PreferenceStore.getStringPref(settings, "PREFS_SETTINGS_BADGE"));
    }

    @Test
    public void turningNotificationsOffGreysTheUpdateAllRow() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().visible().get();
        View root = settings.getWindow().getDecorView();
        Wait.until(() -> drawn(settings) && shown(root, "notification reception settings") != null);
        tapOn(shown(root, "notification reception settings"));
        // ShadowAlertDialog hands back the most recently created alert dialog, so this must run
        // before anything else opens one.
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        Wait.until(() -> options.isShowing() && shown(options.getWindow().getDecorView(), "عدم نمایش") != null);
        // pick is given the dialog's list and the view that shows the choice, so the choice is
        // made by its text rather than by a position.
        pick(options.getListView(), shown(options.getWindow().getDecorView(), "عدم نمایش"));
        // The row is shown in grey and its switch can't be turned.
        Wait.until(() -> drawn(settings) && ((TextView) shown(root, "Notification show update all")).getCurrentTextColor() == 0xffc2c2c2);
        View row = (View) shown(root, "Notification show update all").getParent();
        // The switch is found again through the label's parent after the colour wait, so the check
        // covers the same greyed row.
        assertFalse(((SwitchCompat) row.findViewById(R.id.btnSwitch)).isEnabled());
    }
}
