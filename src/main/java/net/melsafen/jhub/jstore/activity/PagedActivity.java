/*
 * Base for fragment activities that show BaseFragment pages in a ViewPager supplied by subclasses
 * through getPager. It marks the top-level fragment of the current page to load on creation,
 * routes nested fragments to their parent page's fragment, and sends the user to the home intent
 * when back leaves a task root other than DashboardActivity.
 */
package net.melsafen.jhub.jstore.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.TitleSearchFragment;
import net.melsafen.jhub.tracking.EventTracker;
import net.melsafen.jhub.util.ViewUtils;

public abstract class PagedActivity extends FragmentActivity {

    protected ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            BaseFragment.removeAt(getSupportFragmentManager(), position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int position) {
        }

    };

    @Override
    public void onBackPressed() {
        // Home is started before the normal back handling finishes this activity, so a task rooted
        // here does not simply close; DashboardActivity is left out.
        if (isTaskRoot() && !(this instanceof DashboardActivity)) {
            startActivity(ViewUtils.getHomeIntent());
        }
        super.onBackPressed();
    }

    protected abstract ViewPager getPager();

    /*
     * A top-level fragment on the current page is marked to load on creation;
     * a nested one is passed on to the fragment of the current page.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof BaseFragment) {

            if (getPager() != null && ((BaseFragment) fragment).getParentPosition() == -1
                    && ((BaseFragment) fragment).getPosition() == getPager().getCurrentItem()) {

                // A TitleSearchFragment is tracked only while the manager holds no fragments yet.
                if (!(fragment instanceof TitleSearchFragment)
                        || getSupportFragmentManager().getFragments().size() == 0)
                    EventTracker.trackObject(fragment.getContext(), fragment);

                // The fragment's arguments must already be set, since the flag is written into
                // that bundle.
                fragment.getArguments().putBoolean(
                        "FRAGMENT_LOAD_ON_CREATION", true);
                return;
            }
            // instantiateItem returns the adapter's fragment for the current page, which then
            // receives the nested fragment.
            if (getPager() != null && ((BaseFragment) fragment).getParentPosition() == getPager().getCurrentItem()) {
                ((Fragment) getPager().getAdapter().instantiateItem(getPager(), getPager().getCurrentItem())).onAttachFragment(fragment);
            }
        }

    }
}
