/*
 * Global search list: reuses BoughtFragment unchanged except for the list type it reports, plus a
 * factory that stores only the position title.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import common.core.annotation.ScreenName;

@ScreenName("GlobalSearch")
public class GlobalSearchFragment extends BoughtFragment {

    public GlobalSearchFragment() {
    }

    /**
     * @return A new instance of fragment GlobalSearchFragment.
     */
    public static GlobalSearchFragment newInstance(int title) {
        GlobalSearchFragment fragment = new GlobalSearchFragment();
        Bundle args = createPositionArgs(title);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Package-private override that the BoughtFragment base can call to decide which list it
     * loads; here it is "GLOBAL".
     */
    @Override
    String getListType() {
        return "GLOBAL";
    }

}
