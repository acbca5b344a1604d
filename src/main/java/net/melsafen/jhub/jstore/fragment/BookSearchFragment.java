/*
 * Search screen built on BoughtFragment whose list type is "BOOK"; newInstance puts only the tab
 * position into its arguments.
 */
package net.melsafen.jhub.jstore.fragment;

import common.core.annotation.ScreenName;

@ScreenName("BookSearch")
public class BookSearchFragment extends BoughtFragment {
    public static BookSearchFragment newInstance(int positionNumber) {
        BookSearchFragment mf = new BookSearchFragment();
        mf.setArguments(BaseFragment.createPositionArgs(positionNumber));
        return mf;
    }

    @Override
    String getListType() {
        return "BOOK";
    }

}
