/*
 * Extends the content thumb row with a short description and an optional bar of review and comment
 * buttons. The buttons are wired once in the constructor and read the inherited item only at click
 * time, so they act on whatever item the holder holds when clicked.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.util.ViewUtils;

public class ShortDescHolder extends ContentThumbHolder {

    private TextView shortDescView;
    private LinearLayout buttonsLayout;

    public ShortDescHolder(View v) {
        super(v);

        shortDescView = rootView.findViewById(R.id.textShortDescription);
        buttonsLayout = rootView.findViewById(R.id.btns);

        Button commentButton = rootView.findViewById(R.id.btnComment);
        Button reviewButton = rootView.findViewById(R.id.btnReview);

        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.openReviews(context, item.getUuid(), item.getTitle(), item.getPackageName(), item.getContentType());
            }
        });

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.openComments(context, item.getUuid(), item.getTitle(), item.getPackageName(), item.getContentType());
            }
        });
    }

    /**
     * Calls the base bind with the item and parent UUID first. A null short description hides its
     * view, and a null or false showButtons hides the button bar.
     */
    public void bindDescription(SonItem item, String parentUuid, Boolean showButtons) {
        super.bind(item, parentUuid);
        String shortDesc = item.getShortDesc();
        if (shortDesc != null) {
            shortDescView.setText(item.getShortDesc());
            shortDescView.setVisibility(View.VISIBLE);
        }
        else {
            shortDescView.setVisibility(View.GONE);
        }

        buttonsLayout.setVisibility(showButtons != null && showButtons ? View.VISIBLE : View.GONE);
    }

}
