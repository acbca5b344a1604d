/*
 * Robolectric tests of the app's background sync, each starting from a freshly served app and
 * driving one sync path. Results are checked through JHubServiceClient, MediaService, the shadow
 * application's started-service queue or the shadow log. The subscription test signs an account in
 * before ContentSyncTask runs, then waits on listContents after each clear or refresh. The
 * download test saves a queued Dwn and lets DownloadManager.loadPending start ScheduleService.
 * Robolectric only records that start, so the test then runs the service by hand.
 */
package net.melsafen.jhub.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;


import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.jstore.service.ScheduleService;
import net.melsafen.jhub.tv.activity.TvDashboardActivity;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ContentSyncer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import stubs.server.StubServer;

/** Background sync: the subscriptions cache, local copies of contents, scheduled downloads, tracking. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Set before every test; the download test reads this application's started-service queue
     * through shadowOf.
     */
    Application app;

    @Before
    public void server() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.serve(app);
    }

    @Test
    public void subscriptionsAreSyncedAndCleared() throws Exception {
        // Asks for a sign token for the number first; signRequest then passes StubServer.sms for
        // the same number to complete the sign-in.
        JHubServiceClient.parsePublicKey().getSignByToken("09120000012");
        SonSign sign = JHubServiceClient.parsePublicKey().signRequest("09120000012", StubServer.sms("09120000012"), "viewer2", null, null);
        AccountUtil.signIn(sign, null);
        // The cache of an earlier sync (the app's start) is cleared first.
        ContentSyncTask.start("ACTION_CLEAR");
        // Polls for the cleared cache (null) before refreshing, so the refresh cannot race the
        // clear.
        Wait.until(() -> JHubServiceClient.parsePublicKey().listContents() == null);
        ContentSyncTask.start("ACTION_REFRESH");
        Wait.until(() -> JHubServiceClient.parsePublicKey().listContents() != null);
        // The account holds a MOVIE subscription only: neither BOOK nor the main subscription is
        // set.
        assertTrue(ContentSyncTask.isSubscribedTo("MOVIE"));
        assertFalse(ContentSyncTask.isSubscribedTo("BOOK") || ContentSyncTask.isMainSubscribed());
        // Any other action clears the cache.
        ContentSyncTask.start("ACTION_CLEAR");
        Wait.until(() -> JHubServiceClient.parsePublicKey().listContents() == null);
        assertFalse(ContentSyncTask.isSubscribedTo("MOVIE"));
    }

    @Test
    public void movieIsKeptWithItsFreeVersionsOnly() {
        // Detail of movie 602 from the server; syncMovie stores a local copy that MediaService
        // then answers from.
        SonContent movie = JHubServiceClient.parsePublicKey().getContentDetail(null, 602L, "MOVIE", null, null, null);
        new ContentSyncer().syncMovie(movie);
        Content content = MediaService.getInstance().findMovie(602);
        assertEquals("Sample Studio", content.getPublisher());
        // Track 6021 is kept and 6022 is not, so only some of the movie's versions reach the local
        // copy.
        assertNotNull(MediaService.getInstance().findTrack(6021L));
        assertEquals(null, MediaService.getInstance().findTrack(6022L));
    }

    @Test
    public void scheduleServiceResumesPendingDownloads() {
        Dwn download = new Dwn();
        download.setUuid(302L);
        download.setType("BOOK");
        download.setTitle("Short Tales");
        // QUEUED makes the download pending, which is what loadPending reads back.
        download.setStatus(Dwn.DownloadStatus.QUEUED);
        AppService.getInstance().saveDownload(download);
        // As the app starts: it reads the pending downloads and starts ScheduleService.
        DownloadManager.getInstance().loadPending();
        // Drains the queue and keeps the ScheduleService intent, skipping any other services
        // started with it.
        Intent schedule = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            if (ScheduleService.class.getName().equals(started.getComponent().getClassName()))
                schedule = started;
        // The recorded start is replayed: the service is built with that intent and given one
        // start command with start id 1.
        ServiceController<ScheduleService> service = Robolectric.buildService(ScheduleService.class, schedule).create().startCommand(0, 1);
        // The first service ScheduleService starts is the download service, carrying the saved
        // download's uuid 302.
        Intent resumed = shadowOf(app).getNextStartedService();
        assertEquals("net.melsafen.jhub.jstore.service.JMusicDownloadService", resumed.getComponent().getClassName());
        assertEquals(302L, resumed.getLongExtra("uuid", 0));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void screensAreTracked() {
        // Drops earlier log entries so only this activity's screen event can match.
        ShadowLog.clear();
        Robolectric.buildActivity(TvDashboardActivity.class).setup();
        // The screen event is logged under the Analytics tag as "object " followed by the
        // activity's class name.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(l -> l.msg.equals("object " + TvDashboardActivity.class.getName())));
    }
}
