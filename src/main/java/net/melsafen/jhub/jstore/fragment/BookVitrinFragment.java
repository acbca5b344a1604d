/*
 * Book storefront tab built on ShopTabsFragment, created with its tab position, the theme type
 * "BOOK" and, when given, an intent path.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;

import common.core.annotation.ScreenName;

@ScreenName("BookVitrin")
public class BookVitrinFragment extends ShopTabsFragment {

    public static BookVitrinFragment newInstance(int positionNumber, String intentPath) {
        BookVitrinFragment listFragment = new BookVitrinFragment();

        Bundle bundle = BaseFragment.createPositionArgs(positionNumber);
        bundle.putSerializable("themeType", "BOOK");
        // A null intentPath leaves the "intentPath" key out of the arguments entirely rather than
        // storing null.
        if (intentPath != null)
            bundle.putString("intentPath", intentPath);

        listFragment.setArguments(bundle);
        return listFragment;
    }

}
