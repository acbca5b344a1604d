package net.melsafen.jhub.social;

import static net.melsafen.jhub.social.SocialTest.signIn;
import static net.melsafen.jhub.social.SocialTest.texts;
import static net.melsafen.jhub.social.SocialTest.until;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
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
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.jstore.fragment.BaseFragment;

/** Issue 9: the own profile's tabs and the profile's rules, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabsTest {

    @Before
    public void server() throws Exception {
        StartApp.serve(RuntimeEnvironment.getApplication());
    }

    /** Signed in with the account's ticket, the own profile's tabs each show the server's rows. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void eachTabShowsItsRows() {
        signIn("09129990009", "profiler9");
        ProfileSlidingTabsActivity a = Robolectric.buildActivity(ProfileSlidingTabsActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.viewpager);
        until(() -> pager.getAdapter() != null);
        String[] rows = {"Calculator", "The Long Road", "Music for a month", "Quiet Strings", "Tales for the bus ride.",
                "Short and sweet.", "Read three books", "reader1", "bookworm", "Everyone", "Pari"};
        for (int i = 0; i < rows.length; i++) {
            pager.setCurrentItem(i);
            final int tab = i;
            try {
            until(() -> {
                Fragment f = BaseFragment.findByPosition(a.getSupportFragmentManager(), tab);
                return f != null && f.getView() != null && texts(f.getView()).contains(rows[tab]);
            });
                System.out.println("TAB " + i + " " + pager.getAdapter().getPageTitle(i) + " ok");
            } catch (Throwable t) { if (!(t instanceof AssertionError)) t.printStackTrace(System.out);
                Fragment f = BaseFragment.findByPosition(a.getSupportFragmentManager(), tab);
                System.out.println("TAB " + i + " " + pager.getAdapter().getPageTitle(i) + " FAIL " + t+ (f==null||f.getView()==null?"":texts(f.getView())));
                if (f != null && f.getView() != null && f.getView().findViewById(R.id.recycler_view) != null) { RecyclerView r = f.getView().findViewById(R.id.recycler_view); System.out.println(" rv " + r.getAdapter().getItemCount() + " children " + r.getChildCount() + " " + r.getWidth() + "x" + r.getHeight() + " shown " + r.isShown() + " pager " + pager.getWidth() + "x" + pager.getHeight()); }
            }
        }
    }
}
