/*
 * Extends the picture-and-title ad holder with one subtitle line, found once at construction and
 * refreshed on every bind after the base fields.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAds;

/**
 * A journal-style ad: the picture with its title and a subtitle below.
 */
public class AdsJournalHolder extends AdsHolder2 {

    private final TextView subtitleView;

    public AdsJournalHolder(View itemView) {
        super(itemView);
        subtitleView = itemView.findViewById(R.id.ads_subtitle);
    }

    @Override
    public void bind(SonAds ads) {
        super.bind(ads);
        subtitleView.setText(ads.getSubTitle());
        // A null subtitle uses GONE, so the row takes no space; an empty string still counts as
        // present and stays visible.
        subtitleView.setVisibility(ads.getSubTitle() != null ? View.VISIBLE : View.GONE);
    }
}
