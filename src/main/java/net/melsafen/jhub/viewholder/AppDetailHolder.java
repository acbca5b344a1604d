/*
 * Extends the thumbnail holder with a short description and an optional row of review and comment
 * buttons. Both button listeners are set once in the constructor and read the holder's current
 * item when clicked, so each click opens reviews or comments for whatever item was last bound.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.util.ViewUtils;

public class AppDetailHolder extends MovieThumbHolder {
    private TextView descriptionView;
    private LinearLayout buttonsLayout;

    public AppDetailHolder(View rootView) {
        super(rootView);
        descriptionView = rootView.findViewById(R.id.textShortDescription);
        buttonsLayout = rootView.findViewById(R.id.btns);
        Button commentButton = rootView.findViewById(R.id.btnComment);
        Button reviewButton = rootView.findViewById(R.id.btnReview);
        // The item is read at click time, not at construction, so a recycled holder opens the item
        // it now shows.
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ViewUtils.openReviews(context, item.getUuid(), item.getTitle(), item.getPackageName(), item
                    .getContentType());
            }
        });
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ViewUtils.openComments(context, item.getUuid(), item.getTitle(), item
                    .getPackageName(), item.getContentType());
            }
        });
    }

    public void bind(SonItem item, String theme, Boolean buttons) {
        super.bind(item, theme);
        descriptionView.setText(item.getShortDesc());
        // A null buttons flag counts as false and hides the row.
        buttonsLayout.setVisibility(buttons != null && buttons ? View.VISIBLE : View.GONE);
    }
}
