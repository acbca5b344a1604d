/*
 * Shows a vitrin screen opened from a link. The shop id comes from the third path segment of the
 * normalized intent URI, and that id is also the screen id of the single row wrapping the screen.
 */
package net.melsafen.jhub.jstore.activity;

import android.net.Uri;
import android.widget.TextView;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonComplexScreen;
import net.melsafen.jhub.json.SonVitrinRow;
import net.melsafen.jhub.util.ViewUtils;

@ScreenName("VitrinShop")
public class VitrinShopActivity extends VitrinActivity {

    private String ident;

    @Override
    public void applyThemeFromIntent() {
        Uri data = ViewUtils.normalizeUri(getIntent().getData());
        if (data != null) {
            getIntent().putExtra("PARAM_THEME", "GLOBAL");
            // Index 2 is the third path segment; for example, a path /a/b/shop1 gives "shop1". A
            // link also forces the GLOBAL theme.
            ident = data.getPathSegments().get(2).trim();
        }
    }

    @Override
    public SonComplexRow createScreenRow(SonComplexScreen screen) {
        SonComplexRow ent = new SonComplexRow();

        SonVitrinRow vitrinRow = new SonVitrinRow();
        vitrinRow.setTitle(getString(R.string.app_name));
        // The row carries the id read from the link.
        vitrinRow.setIdent(getScreenId());
        vitrinRow.setSonComplexScreen(screen);

        ent.setVitrinRow(vitrinRow);

        return ent;
    }

    @Override
    public SonComplexRow createDefaultRow() {
        // No default row is offered.
        return null;
    }

    @Override
    public String getScreenId() {
        return ident;
    }

    @Override
    public void setupToolbar() {
        // The toolbar title is cleared after the base setup.
        super.setupToolbar();
        ((TextView) findViewById(R.id.textTitle)).setText("");
    }
}
