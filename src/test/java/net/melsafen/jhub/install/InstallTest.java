package net.melsafen.jhub.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import net.melsafen.jhub.ApplicationLifecycleObserver;
import net.melsafen.jhub.jstore.activity.BuyContentTestAccess;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppDownloadService;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A finished app download goes to the installer: the system's for one apk, an installer session for a split set. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    /** Downloads a content's apk (and obb) as the content page's download does, until each is done. */
    static List<Dwn> download(Application app, long uuid) throws Exception {
        List<Dwn> downloads = ViewUtils.createDownloads(JHubServiceClient.parsePublicKey().getContent(null, uuid, null), "APP");
        DownloadManager.getInstance().enqueueAll(app, downloads);
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; )
            if (start.getComponent().getClassName().equals(AppDownloadService.class.getName()))
                Robolectric.buildService(AppDownloadService.class, start).create().startCommand(0, 1);
        for (Dwn d : downloads)
            for (int i = 0; i < 100 && AppService.getInstance().getDownload(d.getId()).getStatus() != Dwn.DownloadStatus.DONE; i++)
                idle(100);
        for (Dwn d : downloads)
            assertEquals(Dwn.DownloadStatus.DONE, AppService.getInstance().getDownload(d.getId()).getStatus());
        return downloads;
    }

    static void idle(int ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(50);
    }

    @Test
    public void downloadedApkIsInstalledWhenTheAppComesToForeground() throws Exception {
        BuyContentTestAccess.signIn("09120000013", "installer1");
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ApplicationLifecycleObserver.getInstance().onEnterBackground();
        download(app, 101);
        // In the background the install waits in the queue; it goes to the system installer once the app is in front.
        assertEquals(1, AppService.getInstance().getDownloadQueue().size());
        ApplicationLifecycleObserver.getInstance().onEnterForeground();
        idle(1500);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertTrue(install.getData().toString(), install.getData().toString().contains("example.notes"));
    }
}
