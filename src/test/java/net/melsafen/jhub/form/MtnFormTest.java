/*
 * Checks the two sign-in forms' validation on a bare started activity whose only view is an
 * EditText with the id the forms read. Each test builds a form over a screen holding one text and
 * calls populateToBean. It then reads the bound value and the error count: a refused input leaves
 * one error, and an accepted one leaves no errors and its text on the bean.
 */
package net.melsafen.jhub.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import net.melsafen.jhub.charkhune.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The sign-in forms refuse what their Validate rules refuse: an empty number, a code under 4. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MtnFormTest {

    /**
     * Builds a plain Activity that is set up and whose whole content is one EditText with id
     * editInputText holding the given text, so a form built on it finds that input.
     */
    private Activity screen(String text) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText input = new EditText(activity);
        input.setId(R.id.editInputText);
        input.setText(text);
        activity.setContentView(input);
        return activity;
    }

    @Test
    public void mobileNumberIsRequired() {
        // Two spaces count as an empty number: no number is bound and exactly one error is
        // recorded.
        MtnMobileForm form = new MtnMobileForm(screen("  "));
        form.populateToBean();
        assertNull(form.getMobileNo());
        assertEquals(1, form.getErrors().size());

        form = new MtnMobileForm(screen("09121234567"));
        form.populateToBean();
        assertEquals("09121234567", form.getMobileNo());
        assertEquals(0, form.getErrors().size());
    }

    @Test
    public void verifyCodeNeedsFourCharacters() {
        // Three characters are one short of the four the verify form needs, so one error is
        // recorded.
        MtnVerifyForm form = new MtnVerifyForm(screen("123"));
        form.populateToBean();
        assertEquals(1, form.getErrors().size());

        form = new MtnVerifyForm(screen("1234"));
        form.populateToBean();
        assertEquals("1234", form.getMtnCode());
        assertEquals(0, form.getErrors().size());
    }
}
