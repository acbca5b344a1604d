/*
 * Signs in, builds download entries from the server's content 101, and queues them. Robolectric
 * does not run started services itself, so the test takes the app download service's intent from
 * the recorded starts and runs it. It then waits until the first entry is DONE and the apk for
 * example.notes version "3" has bytes. Next it opens the downloads list and expects the installed
 * apps tab and this app's name. Last, it expects the server to refuse content 102 with 402.
 */
package net.melsafen.jhub.jstore.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.List;

import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.jstore.activity.BuyContentTestAccess;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The content page's download: the queue starts the app download service, which fetches the server's apk and hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
public class AppDownloadTest {

    @Test
    public void freeAppIsDownloadedAndPaidAppRefused() throws Exception {
        BuyContentTestAccess.signIn("09120000007", "loader1");
        Application app = RuntimeEnvironment.getApplication();
        // Content 101 is turned into entries of type "APP"; the first entry's id is later used to
        // track the download's status.
        List<Dwn> downloads = ViewUtils.createDownloads(
                JHubServiceClient.parsePublicKey().getContent(null, 101L, null), "APP");
        DownloadManager.getInstance().enqueueAll(app, downloads);
        // Started services are recorded in order; this loop drops the other services the queue
        // started, unrun, until it reaches the AppDownloadService intent.
        Intent start;
        do
            start = shadowOf(app).getNextStartedService();
        while (!start.getComponent().getClassName().equals(AppDownloadService.class.getName()));
        // The service is created and started by hand with the queue's intent and start id 1.
        Robolectric.buildService(AppDownloadService.class, start).create().startCommand(0, 1);
        long id = downloads.get(0).getId();
        Wait.until(() -> AppService.getInstance().getDownload(id).getStatus() == Dwn.DownloadStatus.DONE);
        assertEquals(Dwn.DownloadStatus.DONE, AppService.getInstance().getDownload(id).getStatus());
        // The version goes to getApkFile as a string.
        File apk = FileStorage.getApkFile("example.notes", "3");
        assertTrue(apk.length() > 0);

        // The downloads screen the progress notification opens: its tabs and the installed apps.
        android.app.Activity list = Robolectric.buildActivity(net.melsafen.jhub.jstore.activity.DownloadListActivity.class).setup().get();
        StringBuilder shown = new StringBuilder();
        // The buffer is cleared on each poll so only the current screen's texts are matched; both
        // the tab label and the app name must show together.
        Wait.until(() -> {
            shown.setLength(0);
            BuyContentTestAccess.texts(list, shown);
            return shown.toString().contains("Installed apps") && shown.toString().contains("Charkhune");
        });
        assertTrue(shown.toString(), shown.toString().contains("Installed apps") && shown.toString().contains("Charkhune"));

        // A paid app is not handed out before it is bought.
        assertEquals(402, (int) JHubServiceClient.parsePublicKey().requestDownload(null, "app", "apk", 102L, 7L,
                null, null, null, null, true).getErrorCode());
    }
}
