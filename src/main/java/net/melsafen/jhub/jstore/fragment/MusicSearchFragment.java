/*
 * Search screen built on BoughtFragment whose list type is "MUSIC"; newInstance puts only the tab
 * position into its arguments.
 */
package net.melsafen.jhub.jstore.fragment;

import common.core.annotation.ScreenName;

@ScreenName("MusicSearch")
public class MusicSearchFragment extends BoughtFragment {

    public static MusicSearchFragment newInstance(int positionNumber) {
        MusicSearchFragment mf = new MusicSearchFragment();
        mf.setArguments(BaseFragment.createPositionArgs(positionNumber));
        return mf;
    }

    @Override
    String getListType() {
        return "MUSIC";
    }

}
