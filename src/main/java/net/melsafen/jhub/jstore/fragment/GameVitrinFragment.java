/*
 * A ShopTabsFragment fixed to theme type "GAME".
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;

import common.core.annotation.ScreenName;

@ScreenName(value = "GameVitrin")
public class GameVitrinFragment extends ShopTabsFragment {

    public static GameVitrinFragment newInstance(int pageNumber, String intentPath) {
        GameVitrinFragment fragment = new GameVitrinFragment();

        Bundle args = createPositionArgs(pageNumber);
        args.putSerializable("themeType", "GAME");
        // The optional intent path is what selectPageFromIntent reads to choose the first tab;
        // without it, the last page is shown.
        if (intentPath != null)
            args.putString("intentPath", intentPath);

        fragment.setArguments(args);
        return fragment;
    }

}
