/*
 * Creates the audiobook vitrin tab. newInstance stores the position title, a themeType of "ABOOK"
 * and an optional intentPath in the arguments handed to the ShopTabsFragment base.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import common.core.annotation.ScreenName;

@ScreenName("AudioBookVitrin")
public class AudioBookVitrinFragment extends ShopTabsFragment {

    public AudioBookVitrinFragment() {
    }

    /**
     * @return A new instance of fragment AudioBookVitrinFragment.
     */
    public static AudioBookVitrinFragment newInstance(int title, String path) {
        AudioBookVitrinFragment fragment = new AudioBookVitrinFragment();
        Bundle args = createPositionArgs(title);
        args.putSerializable("themeType", "ABOOK");
        // The intentPath key is only written when a path is supplied, so a missing path leaves the
        // bundle without it.
        if (path != null) {
            args.putString("intentPath", path);
        }

        fragment.setArguments(args);
        return fragment;
    }

}
