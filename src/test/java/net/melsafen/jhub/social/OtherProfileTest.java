/*
 * Robolectric tests of OtherProfileSlidingTabsActivity, opened for another profile id with the
 * intent ViewUtils.createProfileIntent builds. shows selects a ViewPager page and polls until that
 * page's fragment view holds a given text, so every check waits for the server's rows. The privacy
 * test changes the owner's access levels with the owner's ticket, then opens a new activity so the
 * tabs load under the new levels. The follow test signs in first as the requester, then as the
 * private profile's owner, whose wall accepts the request.
 */
package net.melsafen.jhub.social;

import static net.melsafen.jhub.social.ProfileTabsTest.dialog;
import static net.melsafen.jhub.social.SocialTest.signIn;
import static net.melsafen.jhub.social.SocialTest.text;
import static net.melsafen.jhub.social.SocialTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.json.ReqAccessLevel;
import net.melsafen.jhub.jstore.activity.OtherProfileSlidingTabsActivity;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.jstore.activity.DWallActivity;
import lib.common.text.TextFormatter;

import stubs.server.StubServer;

/** Another user's profile tabs, privacy levels and a follow request to a private profile. */
@RunWith(RobolectricTestRunner.class)
public class OtherProfileTest {

    @Before
    public void server() throws Exception {
        StartApp.serve(RuntimeEnvironment.getApplication());
    }

    /**
     * The view of the fragment at a pager position; null while that page's fragment does not exist
     * or has no view.
     */
    static View tab(FragmentActivity a, int position) {
        Fragment f = BaseFragment.findByPosition(a.getSupportFragmentManager(), position);
        return f == null ? null : f.getView();
    }

    static OtherProfileSlidingTabsActivity open(long profileId) {
        Intent intent = ViewUtils.createProfileIntent(RuntimeEnvironment.getApplication(), profileId);
        return Robolectric.buildActivity(OtherProfileSlidingTabsActivity.class, intent).setup().get();
    }

    /** Shows the tab and waits for the text in it. */
    static void shows(FragmentActivity a, int position, String text) {
        ViewPager pager = a.findViewById(R.id.viewpager);
        // Waits for the adapter so setCurrentItem has pages to move to; the text check then
        // retries until the page is created and filled.
        Wait.until(() -> pager.getAdapter() != null);
        pager.setCurrentItem(position);
        Wait.until(() -> tab(a, position) != null && texts(tab(a, position)).contains(text));
    }

    /** A follower sees each tab's rows; a list kept for followers or nobody says "no access" to others. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void tabsShowRowsByPrivacy() {
        signIn("09120000010", "bookworm");
        OtherProfileSlidingTabsActivity a = open(14L);
        // One expected text per tab, in pager order: page i must show rows[i].
        String[] rows = {"Calculator", "Quiet Strings", "Tales for the bus ride.", "Short and sweet.", "reader1", "bookworm"};
        for (int i = 0; i < rows.length; i++)
            shows(a, i, rows[i]);

        // New levels for the profile's owner, sent with the owner's ticket: bought 1, comment 0,
        // following 0, requests 2.
        ReqAccessLevel levels = new ReqAccessLevel();
        levels.setLevelBought(1);
        levels.setLevelComment(0);
        levels.setLevelFollowing(0);
        levels.setLevelRequests(2);
        JHubServiceClient.parsePublicKey().setAccessLevel(StubServer.ticketOf("profiler9"), levels);
        // A fresh activity, since the one already open loaded its rows under the old levels.
        OtherProfileSlidingTabsActivity b = open(14L);
        shows(b, 1, "Quiet Strings");
        shows(b, 0, b.getString(R.string.no_access));

        // As another user, tab 1 now says no access while tab 3 still shows its row.
        signIn("09120000013", "writer2");
        OtherProfileSlidingTabsActivity c = open(14L);
        shows(c, 1, c.getString(R.string.no_access));
        shows(c, 3, "Short and sweet.");
    }

    /** A follow to a profile that limits its followings waits for its answer; accepted on its wall, it counts. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void followRequestToPrivateProfileAccepted() {
        signIn("09120000013", "writer2");
        OtherProfileSlidingTabsActivity a = open(15L);
        Wait.until(() -> a.findViewById(R.id.btnOtherFollow).isShown());
        a.findViewById(R.id.btnOtherFollow).performClick();
        // The follow is not made at once: a dialog says the request waits for the owner's answer.
        Wait.until(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("Your follow request waits for"));
        OtherProfileSlidingTabsActivity again = open(15L);
        // Reopened, the profile shows its delete button instead of follow, and the follower count
        // stays 0 until the owner accepts.
        Wait.until(() -> "private12".equals(text(again, R.id.profileUserName)) && again.findViewById(R.id.btnOtherDelete).isShown() && !again.findViewById(R.id.btnOtherFollow).isShown());
        assertEquals(TextFormatter.formatNumber("0"), text(again, R.id.follower_num));

        // Signs in as the private profile's owner; the wall lists writer2 with an OK button that
        // accepts.
        signIn("09129990012", "private12");
        Activity wall = Robolectric.buildActivity(DWallActivity.class).setup().get();
        Wait.until(() -> wall.findViewById(R.id.btnOk) != null && wall.findViewById(R.id.btnOk).isShown());
        assertTrue(texts(wall.getWindow().getDecorView()).contains("writer2"));
        wall.findViewById(R.id.btnOk).performClick();
        // Accepting raises the owner's follower count to 1, and the follow request list is then
        // empty.
        Wait.until(() -> JHubServiceClient.parsePublicKey().getAccountById(AccountUtil.getTicket(), null).getFlwrCount() == 1);
        assertTrue(JHubServiceClient.parsePublicKey().getAccountById(AccountUtil.getTicket(), null).getFollowRequests().isEmpty());
    }
}
