/*
 * Plays one uploader's whole path. The clip shop starts the upload screen, and the test writes a
 * short WAV file into the cache directory and hands its Uri to that screen. It then checks the
 * bytes the stub server received before filling the form. A collection is created from the form,
 * the form is submitted, and the page the finished screen starts is built and searched for the
 * user, the collection and the clip title. Each step waits on a view or on finishing, because each
 * result shows up after the tap that causes it.
 */
package net.melsafen.jhub.jstore.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.Screen;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.social.SocialTest;
import net.melsafen.jhub.util.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * A new uploader (clip permission, no producer page or collection yet) sends a clip it
 * just made: its page and first collection are made, and its page shows the clip in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class NewUploaderClipTest {

    /** A tap as a user makes it, once the view is shown with its size inside the window. */
    static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        Rect r = new Rect();
        // Polls until the view is shown, has a non-empty visible rectangle and ends above the
        // window's bottom, so a button below the window's edge is not clicked.
        Wait.until(() -> v.isShown() && v.getGlobalVisibleRect(r) && !r.isEmpty() && r.bottom <= a.getWindow().getDecorView().getHeight());
        v.performClick();
    }

    /**
     * Only sets the text, and unlike the dashboard test's helper it presses nothing.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void newUploaderSendsClipMadeOnTheSpot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.serve(app);
        // The write-storage permission is granted before any screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SocialTest.signIn("09120000270", "clipper2");
        ClipIntroShopActivity shop = Robolectric.buildActivity(ClipIntroShopActivity.class,
                ViewUtils.createThemeIntent(app, "CLIP", false)).setup().get();
        tap(shop, R.id.btnVideoCall);
        Wait.until(() -> shadowOf(shop).peekNextStartedActivity() != null);
        Intent upload = shadowOf(shop).getNextStartedActivity();
        // The shop's button must lead to UploadClipActivity, and its intent is reused so the
        // extras the shop set reach the upload screen.
        assertEquals(UploadClipActivity.class.getName(), upload.getComponent().getClassName());

        // A 3 s WAV (8 kHz 16-bit mono) made here.
        ByteBuffer clip = ByteBuffer.allocate(44 + 48000).order(ByteOrder.LITTLE_ENDIAN);
        // This is a little-endian 44-byte WAV header: RIFF size 36 plus the data, an fmt chunk of
        // 16, PCM format 1, one channel, 8000 samples/s, byte rate 8000 × 2 = 16000, block align
        // 2, 16 bits, then the data size; 3 s × 8000 × 2 bytes gives 48000.
        clip.put("RIFF".getBytes()).putInt(36 + 48000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(48000);
        File picked = new File(app.getCacheDir(), "rain.wav");
        // The remaining 48000 bytes stay zero, which is silence in 16-bit PCM.
        Files.write(picked.toPath(), clip.array());
        upload.putExtra("uri", Uri.fromFile(picked));
        UploadClipActivity activity = Robolectric.buildActivity(UploadClipActivity.class, upload).setup().get();
        tap(activity, R.id.btnSendServer);
        Wait.until(() -> activity.findViewById(R.id.form_scroller).isShown());
        // The upload's id is read from the activity's uploadedFileId field by reflection, and the
        // stored bytes must match the file exactly, header included.
        assertArrayEquals(clip.array(), StubServer.uploaded(ReflectionHelpers.getField(activity, "uploadedFileId")));

        // It has no collection yet: it adds one, which the form then offers.
        tap(activity, R.id.addCollection);
        type(activity, R.id.txtCollection, "My first clips");
        tap(activity, R.id.submitCollection);
        // Waiting for layoutCollection shows the new collection is offered before the title and
        // tags are filled.
        Wait.until(() -> activity.findViewById(R.id.layoutCollection).isShown());
        type(activity, R.id.title, "Rain on the roof");
        type(activity, R.id.tags, "rain");
        tap(activity, R.id.addTags);
        type(activity, R.id.commentSmall, "Rain");
        type(activity, R.id.commentBig, "Rain on the roof at night.");
        tap(activity, R.id.btnSubmit);
        // Finishing marks a successful submit, and the started intent is read only after it.
        Wait.until(activity::isFinishing);

        // Its own page opens on that collection, which lists the clip.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The page is built from the intent the upload screen started, so it opens on whatever
        // that intent names.
        ProducerSlidingTabsActivity page = Robolectric.buildActivity(ProducerSlidingTabsActivity.class, next).setup().get();
        Wait.until(() -> {
            String seen = Screen.seen(page.getWindow().getDecorView());
            return seen.contains("clipper2") && seen.contains("My first clips") && seen.contains("Rain on the roof");
        });
    }
}
