/*
 * Shows the bookmarks and the table of contents of one Content, taken from the "content" intent
 * extra, as tabbed pages. onCreate sets the theme and translucent status before super.onCreate,
 * reads the extras, builds the pager and tabs in setupViews, and then sets the title and back
 * button. The tab count depends on the content type: BOOK and EBOOK get two tabs, PBOOK gets one,
 * and other types get none.
 */
package net.melsafen.jhub.jbook.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import common.core.annotation.ScreenName;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.activity.ActivityThemeHelper;
import net.melsafen.jhub.jstore.activity.PagedActivity;
import net.melsafen.jhub.toc.BookmarksFragment;
import net.melsafen.jhub.toc.EpubTocFragment;
import net.melsafen.jhub.toc.TableOfContentsFragment;
import net.melsafen.jhub.util.ViewUtils;

@ScreenName("BookToc")
public class BookTocSlidingTabsActivity extends PagedActivity {

    private Content content;
    private int initialTab;
    private ViewPager viewPager;

    @Override
    protected ViewPager getPager() {
        return (ViewPager) findViewById(R.id.sliding_viewpager);
    }

    protected PagerAdapter createPagerAdapter() {
        return new TocPagerAdapter(getSupportFragmentManager());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.book);
        ActivityThemeHelper.applyTranslucentStatus(this);
        super.onCreate(savedInstanceState);
        content = (Content) getIntent().getSerializableExtra("content");
        // Defaults to 1, the table-of-contents tab when it exists.
        initialTab = getIntent().getIntExtra("tab", 1);
        setupViews();
        ((TextView) findViewById(R.id.textTitle)).setText(content.getName());
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void setupViews() {
        setContentView(R.layout.book_toc_slidingtabs_activity);
        viewPager = getPager();
        // The fragment area stays hidden while the adapter, tabs and current page are set, and it
        // is shown again at the end.
        findViewById(R.id.sample_content_fragment).setVisibility(View.GONE);
        viewPager.setAdapter(createPagerAdapter());
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(initialTab);
        TabLayout tabs = (TabLayout) findViewById(R.id.sliding_tabs);
        tabs.setupWithViewPager(viewPager);
        // Overrides the earlier initialTab choice, so the last tab always ends up selected. For
        // example, BOOK opens on the table of contents and PBOOK on bookmarks.
        viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
        findViewById(R.id.sample_content_fragment).setVisibility(View.VISIBLE);
        ViewUtils.styleTabs(tabs);
    }

    protected class TocPagerAdapter extends FragmentPagerAdapter {

        protected List<String> tabTitles = new ArrayList<>();

        TocPagerAdapter(FragmentManager fm) {
            super(fm);
            // Tab titles are added in page order. getCount reads their number, so the titles
            // decide how many pages exist.
            switch (content.getType()) {
                case "BOOK":
                case "EBOOK":
                    tabTitles.add(0, getString(R.string.bookmarks));
                    tabTitles.add(1, getString(R.string.toc));
                    break;

                case "PBOOK":
                    tabTitles.add(0, getString(R.string.bookmarks));
                    break;
            }

        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public Fragment getItem(int position) {
            Content content = BookTocSlidingTabsActivity.this.content;
            // Position 0 is always bookmarks. Position 1 exists only for BOOK and EBOOK: EBOOK
            // gets the EPUB contents fragment and BOOK the generic one. The null branch is outside
            // the page count.
            switch (position) {
                case 0:
                    return BookmarksFragment.newInstance(position, content);
                case 1:
                    switch (content.getType()) {
                        case "EBOOK":
                            return EpubTocFragment.newInstance(position, content);
                        default:
                            return TableOfContentsFragment.newInstance(position, content);
                    }
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

    }
}
