/*
 * Creates the app vitrin tab. newInstance stores the position title, a themeType of "APP" and an
 * optional intentPath in the arguments consumed by the ShopTabsFragment base.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import common.core.annotation.ScreenName;

@ScreenName("AppVitrin")
public class AppVitrinFragment extends ShopTabsFragment {

    public AppVitrinFragment() {
    }

    /**
     * @return A new instance of fragment AppVitrinFragment.
     */
    public static AppVitrinFragment newInstance(int title, String path) {
        AppVitrinFragment fragment = new AppVitrinFragment();
        Bundle args = createPositionArgs(title);
        args.putSerializable("themeType", "APP");

        // With a null path the intentPath key is left out of the bundle entirely, rather than
        // stored as null.
        if (path != null) {
            args.putString("intentPath", path);
        }

        fragment.setArguments(args);
        return fragment;
    }

}
