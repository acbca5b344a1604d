/*
 * Shows the stored playlists of one media type as swipeable tabs, and lets the user save the
 * current playlist's items under a new name, rename it or delete it. setupViews wires the buttons,
 * creates the pager adapter and tabs, then calls refreshAndShow, which reloads the shared
 * playlists list from PlaylistService and re-renders every page. Pages run in reverse list order:
 * page p shows playlist index size - p - 1, and every dialog converts the current page this way
 * before asking the service for the playlist. setupViews needs the fragment's view, so it runs
 * from onViewCreated and again from reload.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.service.PlayList;
import net.melsafen.jhub.service.PlaylistService;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;

@ScreenName(value = "SlidingPlayList")
public class SlidingPlayListFragment extends BaseFragment {

    protected ViewPager viewPager;
    protected TabLayout tabLayout;
    /**
     * Kept as one instance for the fragment's lifetime because the adapter reads it directly;
     * reloadPlaylists refills it in place.
     */
    protected List<PlayList> playlists = new ArrayList<PlayList>();

    private void setupViews() {

        ((TextView) getView().findViewById(R.id.textTitle)).setText(R.string.playlist_title);
        getView().findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        getView().findViewById(R.id.btnSaveList).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btnSaveList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSaveDialog();
            }
        });
        getView().findViewById(R.id.btnDeleteList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog();
            }
        });

        getView().findViewById(R.id.btnEditList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditDialog();
            }
        });

        // Must be assigned before setupPagerAdapter, which sets the adapter on it, and before the
        // tabs are bound to it.
        viewPager = (ViewPager) getView().findViewById(R.id.sliding_viewpager);

        setupPagerAdapter();

        tabLayout = (TabLayout) getView().findViewById(R.id.sliding_tabs);
        // Binding after the adapter is set lets the tabs take their titles from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        ViewUtils.styleTabs(tabLayout);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                updateButtonVisibility(i);
            }
        });

        // Passing null selects a paused playlist, if any, instead of a fixed page.
        refreshAndShow(null);
    }


    private void showEditDialog() {
        final PlaylistService service = PlaylistService.getInstance();
        // Converts the page to a list index, e.g. with 4 playlists page 0 gives 3.
        final int position = playlists.size() - viewPager.getCurrentItem() - 1;

        final int playlistIndex = service.getTypeIndex(getMediaType(), position);

        DialogHelper.showStringInput(getContext(), getString(R.string.edit), service.getPlaylistName(playlistIndex), new DialogHelper.StringInputListener() {
            @Override
            public void onInput(String input) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                input = input.trim();

                // Refreshes only when the service reports the trimmed input for this playlist;
                // otherwise a toast tells the user the rename failed.
                if (service.isInPlaylist(playlistIndex, input)) {
                    refreshAndShow(null);
                } else {
                    Toaster.makeText(getContext(), getText(R.string.cant_rename), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    private void showDeleteDialog() {
        PlaylistService service = PlaylistService.getInstance();
        final int position = playlists.size() - viewPager.getCurrentItem() - 1;
        Log.i("LOG2", "tabs: " + playlists.size() + " viewPager: " + viewPager.getCurrentItem() + " tabsname: " + playlists.get(viewPager.getCurrentItem()).getFileName());
        final int playlistIndex = service.getTypeIndex(getMediaType(), position);

        DialogHelper.showMessageWithTexts(getContext(), getString(R.string.delete),
                getString(R.string.are_you_want_to) + " " + getString(R.string.playlist_title) + " \"" + PlaylistService.getInstance().getPlaylistName(playlistIndex) + "\" " + getString(R.string.remove),
                getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        PlaylistService.getInstance().deletePlaylist(playlistIndex);
                        // findNextPosition is evaluated before refreshAndShow reloads, so it still
                        // counts the list as it was before the deletion.
                        refreshAndShow(findNextPosition(position));
                    }
                }, null);

    }

    private void showSaveDialog() {
        final PlaylistService service = PlaylistService.getInstance();
        final int position = playlists.size() - viewPager.getCurrentItem() - 1;
        final int playlistIndex = service.getTypeIndex(getMediaType(), position);
        // An absent or empty item list cannot be saved, so the user gets a toast instead of the
        // name dialog.
        if (service.getItems(playlistIndex) != null && service.getItems(playlistIndex).size() != 0) {
            DialogHelper.showStringInput(getContext(), getString(R.string.save_as), null, new DialogHelper.StringInputListener() {
                @Override
                public void onInput(String input) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Copies the current playlist's items into a new playlist of the same media
                    // type, named by the raw input.
                    PlaylistService.getInstance().createPlaylist(service.getItems(playlistIndex), getMediaType(), input);
                    // Page 0 shows the last entry of the reloaded list.
                    refreshAndShow(0);
                }
            });
        } else {
            Toaster.makeText(getContext(), getString(R.string.empty_playlist_for_save), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateButtonVisibility(int i) {
        // The last page maps to playlist index 0, which cannot be deleted or renamed, so its
        // buttons are hidden; e.g. with 3 playlists, page 2 hides them.
        if (i == playlists.size() - 1 || playlists.size() == 0) {
            getView().findViewById(R.id.btnDeleteList).setVisibility(View.GONE);
            getView().findViewById(R.id.btnEditList).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.btnDeleteList).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btnEditList).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lists the pages that remain after removing the entry at position, and picks the one matching
     * the service's current index. With 4 playlists and position 1: [0,2,3] reversed gives
     * [3,2,0]; a current index of 1 picks 2, and an index of 3 or more is clamped to the last
     * entry, 0.
     */
    private int findNextPosition(int position) {
        List<Integer> numbers = new ArrayList<>();
        PlaylistService playlistService = PlaylistService.getInstance();
        int activePosition = playlistService.getCurrentIndex();
        try {

            for (int i = 0; i < playlists.size(); i++)
                numbers.add(i);

            // remove(int) removes by index, which equals the value here because the list starts as
            // 0..n-1.
            numbers.remove(position);
            Collections.reverse(numbers);

            int returnPosition = numbers.get(activePosition >= numbers.size() ? (numbers.size() - 1) : activePosition);
            return returnPosition;
        } catch (Exception e) {
            // Any failure, such as a negative current index, falls back to the first remaining
            // entry.
            return numbers.get(0);
        }

    }

    public static SlidingPlayListFragment newInstance(int position) {
        SlidingPlayListFragment fragment = new SlidingPlayListFragment();
        fragment.setArguments(createPositionArgs(position));
        return fragment;
    }

    @Override
    public boolean isRefreshable() {
        boolean refreshable = false;
        // Reports true only if a PlayListFragment shown for the current playlist index says it can
        // refresh.
        for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
            if (!(fragment instanceof PlayListFragment))
                continue;

            int position = playlists.size() - viewPager.getCurrentItem() - 1;

            if (position == ((PlayListFragment) fragment).getPosition())
                refreshable |= ((PlayListFragment) fragment).isRefreshable();
        }

        return refreshable;
    }

    @Override
    public void reload() {
        // Rebuilds everything, including a new adapter and fresh listeners.
        setupViews();
    }

    public void reloadPlaylists() {
        playlists.clear();
        List<PlayList> playLists = PlaylistService.getInstance().getPlaylistsOfType(getMediaType());
        playlists.addAll(playLists);
    }

    public String getMediaType() {
        // Every service lookup in this class passes this type.
        return "MUSIC";
    }

    protected void setupPagerAdapter() {
        PlaylistPagerAdapter pagerAdapter = new PlaylistPagerAdapter(getActivity().getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sliding_playlis_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupViews();
    }

    public void refreshAndShow(final Integer position) {
        reloadPlaylists();

        // getItemPosition always returns POSITION_NONE, so every page fragment is recreated
        // against the new list.
        viewPager.getAdapter().notifyDataSetChanged();

        ViewUtils.styleTabs(tabLayout);
        // Uses the page shown before any delayed jump; the page-change listener updates the
        // buttons again once the jump selects a new page.
        updateButtonVisibility(viewPager.getCurrentItem());
        if (position != null) {
            // The 200 ms delay lets the pager settle after notifyDataSetChanged before it changes
            // page.
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(position);
                }
            }, 200);
        } else {
            selectActiveItem(playlists);
        }


    }

    /**
     * Reversing the copy makes its indices equal page numbers. If several playlists are paused,
     * the highest such page is selected because later matches overwrite earlier ones.
     */
    public void selectActiveItem(List<PlayList> playlists) {
        List<PlayList> reverseLists = new ArrayList<>();
        reverseLists.addAll(playlists);
        Collections.reverse(reverseLists);
        for (int i = 0; i < reverseLists.size(); i++) {
            if (reverseLists.get(i).isPaused()) {
                viewPager.setCurrentItem(i);
            }
        }
    }

    // Pages are laid out in reverse playlist order.
    protected class PlaylistPagerAdapter extends FragmentStatePagerAdapter {


        PlaylistPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return playlists.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int index = playlists.size() - position - 1;
            return playlists.get(index).getFileName();
        }

        @Override
        public Fragment getItem(int position) {
            return PlayListFragment.newInstance(playlists.size() - position - 1);
        }

        @Override
        public int getItemPosition(Object object) {
            // -2 is PagerAdapter.POSITION_NONE.
            return -2;
        }
    }
}
