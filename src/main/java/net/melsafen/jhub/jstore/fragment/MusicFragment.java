/*
 * Builds a ShopTabsFragment set to the MUSIC theme through its arguments, with an optional intent
 * path.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;

import common.core.annotation.ScreenName;

@ScreenName("MusicVitrin")
public class MusicFragment extends ShopTabsFragment {
    public static MusicFragment newInstance(int id, String intentPath) {
        MusicFragment fragment = new MusicFragment();
        Bundle args = BaseFragment.createPositionArgs(id);
        args.putSerializable("themeType", "MUSIC");
        // A null intentPath is not stored, so the key is absent instead of mapped to null.
        if (intentPath != null) {
            args.putString("intentPath", intentPath);
        }
        fragment.setArguments(args);
        return fragment;
    }
}
