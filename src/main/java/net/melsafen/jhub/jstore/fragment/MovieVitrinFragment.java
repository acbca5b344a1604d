/*
 * Movie storefront tab built on ShopTabsFragment, created with its tab position, the theme type
 * "MOVIE" and, when given, an intent path.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;

import common.core.annotation.ScreenName;

@ScreenName("MovieVitrin")
public class MovieVitrinFragment extends ShopTabsFragment {

    public static MovieVitrinFragment newInstance(int positionNumber, String intentPath) {
        MovieVitrinFragment listFragment = new MovieVitrinFragment();

        Bundle bundle = BaseFragment.createPositionArgs(positionNumber);
        bundle.putSerializable("themeType", "MOVIE");
        // A null intentPath leaves the "intentPath" key out of the arguments entirely rather than
        // storing null.
        if (intentPath != null)
            bundle.putString("intentPath", intentPath);

        listFragment.setArguments(bundle);
        return listFragment;
    }

}
