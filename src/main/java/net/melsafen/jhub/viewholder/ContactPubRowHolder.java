package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonComment;

/**
 * One message sent to a publisher: its text and the title of the content it is about.
 */
public class ContactPubRowHolder extends BaseViewHolder {

    private final TextView titleView;
    private final TextView commentView;

    public ContactPubRowHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.thumbTitle);
        commentView = itemView.findViewById(R.id.textComment);
    }

    public void bind(SonComment comment) {
        titleView.setText(comment.getItem() != null ? comment.getItem().getTitle() : "");
        commentView.setText(comment.getComment());
    }
}
