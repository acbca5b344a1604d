/*
 * Runs under Robolectric with a plain Application so that formatPrice has a working Context;
 * formatSize and isValidMobileNo are called without one.
 */
package net.melsafen.jhub.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Prices, sizes and phone numbers as users see and type them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewUtilsTest {

    @Test
    public void pricesAndSizes() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("12,500 Toman", ViewUtils.formatPrice(context, 12500L));
        // Zero is shown as the word Free rather than as 0 Toman.
        assertEquals("Free", ViewUtils.formatPrice(context, 0L));
        assertEquals("512 B", ViewUtils.formatSize(512, false));
        // 1572864 is 1.5 times 1048576, so units step by 1024 here.
        assertEquals("1.5 MB", ViewUtils.formatSize(1572864, false));
    }

    @Test
    public void mobileNumbers() {
        assertTrue(ViewUtils.isValidMobileNo("09121234567"));
        assertTrue(ViewUtils.isValidMobileNo("+989121234567"));
        // Ten digits, one fewer than the valid 09121234567, is refused.
        assertFalse(ViewUtils.isValidMobileNo("0912123456"));
    }
}
