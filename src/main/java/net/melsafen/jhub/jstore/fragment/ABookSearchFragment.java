/*
 * Supplies the BoughtFragment variant that reports the list type "ABOOK", built by a factory that
 * stores only the tab position in its arguments.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import common.core.annotation.ScreenName;

@ScreenName("ABookSearch")
public class ABookSearchFragment extends BoughtFragment {

    public static ABookSearchFragment newInstance(
            int positionIndex) {
        ABookSearchFragment fragment = new ABookSearchFragment();
        Bundle args = createPositionArgs(positionIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    String getListType() {
        return "ABOOK";
    }

}
