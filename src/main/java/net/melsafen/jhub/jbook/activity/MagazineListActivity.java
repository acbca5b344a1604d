/*
 * Works like the book list, except that the store-link entry opens the magazine intro shop for the
 * current theme.
 */
package net.melsafen.jhub.jbook.activity;

import android.content.Intent;
import android.view.View;

import net.melsafen.jhub.jstore.activity.MagazineIntroShopActivity;
import net.melsafen.jhub.util.ViewUtils;

public class MagazineListActivity extends BookListActivity {

    @Override
    protected void openIntroShop(View view) {
        Intent intent = new Intent(this, MagazineIntroShopActivity.class);
        intent.putExtra("PARAM_THEME", themeHelper.getTheme());
        ViewUtils.startWithTransition(this, intent, view);
    }
}
