/*
 * Builds HelpActivity straight from an intent carrying a title and an asset path. It then gathers
 * the text of the whole window with StartChainTest.texts and asserts that the asset's sentence is
 * among it.
 */
package net.melsafen.jhub.jstore.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The help page the Daric purchase opens shows its html asset. */
@RunWith(RobolectricTestRunner.class)
public class HelpPageTest {

    @Test
    public void darikHelpShowsItsAsset() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)
                .putExtra("PARAM_TITLE", "Daric").putExtra("PARAM_ASSET_RES", "html/about_darik.html");
        Activity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        StringBuilder shown = new StringBuilder();
        StartChainTest.texts(help.getWindow().getDecorView(), shown);
        // The gathered text is also the assertion message, so a failure shows what was on screen.
        assertTrue(shown.toString(), shown.toString().contains("One Daric pays ten of the price"));
    }
}
