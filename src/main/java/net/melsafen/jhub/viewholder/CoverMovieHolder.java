/*
 * Movie thumbnail with a cover strip whose height is computed from the screen width before the
 * inherited bind fills the card.
 */
package net.melsafen.jhub.viewholder;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.util.ViewUtils;

public class CoverMovieHolder extends MovieThumbHolder {
    private LinearLayout coverLayout;

    public CoverMovieHolder(View view) {
        super(view);
        coverLayout = itemView.findViewById(R.id.linear_cover);
    }

    public int computeCoverHeight() {
        // The height depends only on the screen width and fixed values, so every item gets the
        // same cover height.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return ViewUtils.calculateHeight(2f, 1f, metrics.widthPixels,
                ViewUtils.dpToPx(200), 0.2f);
    }


    @Override
    public void bind(SonItem item, String contentType) {
        // The cover takes WRAP_CONTENT width and is sized before super.bind runs.
        coverLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                computeCoverHeight()));
        super.bind(item, contentType);
    }
}
