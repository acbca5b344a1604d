/*
 * A BoughtFragment whose list type is "APP", which makes the shared list logic work on apps.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;

import common.core.annotation.ScreenName;

@ScreenName(value = "AppSearch")
public class AppSearchFragment extends BoughtFragment {

    public AppSearchFragment() {

    }

    public static AppSearchFragment newInstance(int pageNumber) {
        AppSearchFragment fragment = new AppSearchFragment();
        // Only the position argument is stored; the list type comes from getListType.
        Bundle args = createPositionArgs(pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    String getListType() {
        return "APP";
    }

}
