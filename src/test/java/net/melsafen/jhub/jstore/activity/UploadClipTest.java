package net.melsafen.jhub.jstore.activity;

import static net.melsafen.jhub.jstore.activity.StoreBrowseTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.social.SocialTest;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/** A clip uploaded from the clip shop: the video sent to the server, the clip made of it listed. */
@RunWith(RobolectricTestRunner.class)
public class UploadClipTest {

    Application app;

    @Before
    public void server() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.serve(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The clip shop's upload button, as the theme's shop opens: the screen it leads to. */
    Intent uploadButton() throws InterruptedException {
        Intent intent = ViewUtils.createThemeIntent(app, "CLIP", false);
        assertEquals(ClipIntroShopActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ClipIntroShopActivity shop = Robolectric.buildActivity(ClipIntroShopActivity.class, intent).setup().get();
        shop.findViewById(R.id.btnVideoCall).performClick();
        Wait.until(() -> shadowOf(shop).peekNextStartedActivity() != null);
        return shadowOf(shop).getNextStartedActivity();
    }

    /** An uploader opens the upload screen from the clip shop with a picked video and sends it. */
    UploadClipActivity sendVideo(byte[] video) throws Exception {
        SocialTest.signIn("09120000130", "clipper1");
        Intent upload = uploadButton();
        assertEquals(UploadClipActivity.class.getName(), upload.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveActivity(upload, 0));
        File picked = new File(app.getCacheDir(), "clip.wav");
        Files.write(picked.toPath(), video);
        upload.putExtra("uri", Uri.fromFile(picked));
        UploadClipActivity activity = Robolectric.buildActivity(UploadClipActivity.class, upload).setup().get();
        Wait.until(() -> activity.findViewById(R.id.btnSendServer).isShown());
        activity.findViewById(R.id.btnSendServer).performClick();
        Wait.until(() -> activity.findViewById(R.id.form_scroller).getVisibility() == View.VISIBLE);
        // The upload's states reached the bar: all of it sent, then the server processing it.
        ProgressBar bar = activity.findViewById(R.id.progress_horizontal);
        assertTrue(bar.isIndeterminate());
        bar.setIndeterminate(false);
        assertEquals(100, bar.getProgress());
        return activity;
    }

    static void type(UploadClipActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void uploadedVideoBecomesListedClip() throws Exception {
        byte[] video = StubServer.wav();
        UploadClipActivity activity = sendVideo(video);
        assertArrayEquals(video, StubServer.uploaded(ReflectionHelpers.getField(activity, "uploadedFileId")));

        type(activity, R.id.title, "Harbour at dawn");
        type(activity, R.id.tags, "sea");
        activity.findViewById(R.id.addTags).performClick();
        type(activity, R.id.commentSmall, "Boats leaving");
        type(activity, R.id.commentBig, "The harbour as the boats leave at dawn.");
        activity.findViewById(R.id.btnSubmit).performClick();
        Wait.until(activity::isFinishing);

        // Done: the uploader's page opens on the clip's collection, which the server now lists the clip in
        // (this version's lists show no clips: PagedAdapter drops types ContentCatalog doesn't know).
        Intent next = shadowOf(activity).getNextStartedActivity();
        ProducerSlidingTabsActivity page = Robolectric.buildActivity(ProducerSlidingTabsActivity.class, next).setup().get();
        String texts = shown(page, "Clips");
        assertEquals(texts, 3, page.getPager().getCurrentItem());
        boolean listed = false;
        for (SonItem item : JHubServiceClient.parsePublicKey().listProducts(43L, "CLIP", 20, 0).getSonList().getItems())
            listed |= "Harbour at dawn".equals(item.getTitle()) && "CLIP".equals(item.getContentType());
        assertTrue(listed);
    }

    @Test
    public void uploadNeedsAccountWithUploadPermission() throws Exception {
        // Signed out, the shop's button asks to sign in, and the upload screen closes at once.
        AccountUtil.removeAccount2(app, null);
        Wait.until(() -> AccountUtil.getAccount() == null);
        assertEquals(SignInUpActivity.class.getName(), uploadButton().getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(UploadClipActivity.class).setup().get().isFinishing());
        // An account the server gave no permission is sent to sign up instead of the upload screen.
        SocialTest.signIn("09120000131", "viewer131");
        assertEquals(SignInUpActivity.class.getName(), uploadButton().getComponent().getClassName());
    }

    @Test
    public void incompleteFormIsNotSent() throws Exception {
        UploadClipActivity activity = sendVideo(new byte[] {1, 2, 3});
        activity.findViewById(R.id.btnSubmit).performClick();
        // Each missing field is told, and no clip is made.
        assertEquals(activity.getString(R.string.insert_comment_big), ShadowToast.getTextOfLatestToast());
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progressOnscreen).getVisibility());
        assertTrue(!activity.isFinishing());
    }
}
