/*
 * Binds an ad as a card with an optional pre-title and subtitle. The one-argument bind runs the
 * inherited bind, sizes the card as the grid ad holder does, and then fills the two text lines.
 * The two-argument bind only stores a width override before doing the same. Clicks on the title
 * area go to this holder's inherited onClick.
 */
package net.melsafen.jhub.viewholder;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.util.ViewUtils;

class AdsTextCardHolder extends AdsHolder2 implements View.OnClickListener {
    private TextView pretitleView;
    private TextView subtitleView;
    private CardView card;

    public AdsTextCardHolder(View view) {
        super(view);
        card = view.findViewById(R.id.cardView);
        pretitleView = view.findViewById(R.id.ads_pretitle);
        subtitleView = view.findViewById(R.id.ads_subtitle);
        view.findViewById(R.id.title_linear).setOnClickListener(this);
    }

    private LinearLayout.LayoutParams buildLayoutParams () {
        boolean isTablet = ViewUtils.isTablet(context);
        // Tablets get the computed width and height, where a height of 0 means WRAP_CONTENT; other
        // devices keep the inherited params.
        if (isTablet) {
            return new LinearLayout.LayoutParams(getMaxWidthPx(),
                    getRowHeightPx() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : getRowHeightPx());
        }
        return super.createLayoutParams();
    }

    @Override
    public int getRowHeightPx() {
        return ViewUtils.dpToPx(computeRowHeight());
    }

    @Override
    public int getMaxWidthPx() {
        if (widthOverride != null) return widthOverride;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels - ViewUtils.dpToPx(24);
    }

    public int computeRowHeight() {
        // The result is in dp: the width is converted to dp for the call, and getRowHeightPx
        // converts the result to pixels.
        return ViewUtils.computeRowHeightPx(5f, 3f,
                ViewUtils.pxToDp(getMaxWidthPx()), ads.getRowHeight());
    }

    @Override
    public void bind(SonAds ads) {
        super.bind(ads);
        card.setLayoutParams(buildLayoutParams());

        // A non-null pre-title is shown even when it is empty. A missing one is made INVISIBLE
        // rather than GONE, so the line keeps its height.
        if (ads.getPreTitle() != null) {
            pretitleView.setVisibility(View.VISIBLE);
            pretitleView.setText(ads.getPreTitle());
            if (ads.getTextColor() != null) {
                // ORing with 0xAA000000 sets those alpha bits. A colour sent without alpha, such
                // as 0x336699, becomes 0xAA336699 and is drawn partly opaque instead of fully
                // transparent.
                pretitleView.setTextColor(ads.getTextColor() | 0xAA000000);
            }
        } else {
            pretitleView.setVisibility(View.INVISIBLE);
        }

        if (ads.getSubTitle() != null) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(ads.getSubTitle());
            if (ads.getTextColor() != null) {
                subtitleView.setTextColor(ads.getTextColor() | 0xAA000000);
            }
        } else {
            subtitleView.setVisibility(View.INVISIBLE);
        }
    }

    public void bind(SonAds ads, Integer widthOverride) {
        // The override stays in the field, so a later one-argument bind of this recycled holder
        // still uses it.
        this.widthOverride = widthOverride;
        bind(ads);
    }
}
