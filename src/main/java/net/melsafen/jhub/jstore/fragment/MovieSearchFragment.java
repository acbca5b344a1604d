/*
 * Search screen built on BoughtFragment whose list type is "MOVIE"; newInstance puts only the tab
 * position into its arguments.
 */
package net.melsafen.jhub.jstore.fragment;

import common.core.annotation.ScreenName;

@ScreenName("MovieSearch")
public class MovieSearchFragment extends BoughtFragment {

    public static MovieSearchFragment newInstance(int positionNumber) {
        MovieSearchFragment mf = new MovieSearchFragment();
        mf.setArguments(BaseFragment.createPositionArgs(positionNumber));
        return mf;
    }

    @Override
    String getListType() {
        return "MOVIE";
    }

}
