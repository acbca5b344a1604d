/*
 * Binds one stored cloud message to a row: title, text, a thumbnail, and bold or normal text for
 * the unread or read state. Each bind wraps the message fields in a SonGcmData and gives both the
 * more button and the card selector one ClickHandler. That handler tells the two views apart and
 * reports to the ActionListener.
 */
package net.melsafen.jhub.viewholder;

import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.melsafen.jhub.Constants;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonGcmData;
import net.melsafen.jhub.jstore.model.CloudMessageData;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class CloudMessageViewHolder extends BaseViewHolder {

    private StoreThumbView thumb;
    private TextView titleView;
    private TextView messageView;
    private ImageView moreButton;
    private FrameLayout selectorLayout;
    private ActionListener listener;

    public CloudMessageViewHolder(View itemView, ActionListener listener) {
        super(itemView);
        this.listener = listener;

        thumb = (StoreThumbView) itemView.findViewById(R.id.imgThumb);
        titleView = (TextView) itemView.findViewById(R.id.thumbTitle);
        messageView = (TextView) itemView.findViewById(R.id.thumbMessage);
        moreButton = (ImageView) itemView.findViewById(R.id.btn_row_more);
        selectorLayout = (FrameLayout) itemView.findViewById(R.id.cardSelector);
    }

    public void bind(CloudMessageData data) {
        // A new SonGcmData is built from the stored fields on every bind; its uuid, content type
        // and version code choose the thumbnail below, and the same object reaches onCardClicked.
        SonGcmData info = new SonGcmData(data.getMessageId(),
                data.getReport(),
                data.getAction(),
                data.getText(),
                data.getNotificationMessage(),
                data.getNotificationTitle(),
                data.getPictureUrl(),
                data.getUrl(),
                data.getProduct());
        ClickHandler clickHandler = new ClickHandler(data, info);
        moreButton.setOnClickListener(clickHandler);
        selectorLayout.setOnClickListener(clickHandler);

        titleView.setText(data.getNotificationTitle());
        messageView.setText(data.getNotificationMessage());

        LazyPictureDrawable lazyPictureDrawable;
        Integer dwbcdFinal = R.drawable.bg_content;

        // Messages whose data yields a uuid show that content's picture with the matching thumb
        // type; the else branch resets the type to 0.
        if (info.getUuid() != null) {
            ViewUtils.setThumbType(thumb, info.getContentType());

            lazyPictureDrawable = thumb.getLazyPicture();
            if (lazyPictureDrawable == null)
                lazyPictureDrawable = new RoundedPicture();
            lazyPictureDrawable.loadWithName(info.getUuid(), info.getContentType(), info.getVersionCode());

        } else {
            thumb.setType(0);

            // messages without content show the store's own icon
            lazyPictureDrawable = thumb.getLazyPicture();
            if (lazyPictureDrawable == null)
                lazyPictureDrawable = new RoundedPicture();
            // Fixed arguments are used here, so every message without a uuid shows the same
            // picture.
            lazyPictureDrawable.loadWithName(Constants.TWO, "APP", 43401L);
        }

        thumb.setImageAndBackground(lazyPictureDrawable, dwbcdFinal);

        // Both branches set a style because rows are recycled, so a read message must clear the
        // bold left by an unread one. Typeface.create with NORMAL builds a non-bold face from the
        // current family, while the two-argument setTypeface applies BOLD. A null read flag counts
        // as unread.
        if (data.getRead() != null && data.getRead()) {
            titleView.setTypeface(Typeface.create(titleView.getTypeface(), Typeface.NORMAL));
            messageView.setTypeface(Typeface.create(messageView.getTypeface(), Typeface.NORMAL));

        } else {
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
            messageView.setTypeface(messageView.getTypeface(), Typeface.BOLD);
        }

    }

    private class ClickHandler implements View.OnClickListener {
        private CloudMessageData data;
        private SonGcmData info;

        public ClickHandler(CloudMessageData data, SonGcmData info) {
            this.data = data;
            this.info = info;
        }

        @Override
        public void onClick(View v) {
            // Views are matched against the two fields; any other view passed in is ignored.
            if (v.equals(moreButton)) {
                listener.onMoreClicked(v, data);

            } else if (v.equals(selectorLayout)) {
                listener.onCardClicked(v, data, info);

            }
        }
    }

    /**
     * Callbacks for the two clickable parts of the row; only the card click also receives the
     * parsed SonGcmData.
     */
    public interface ActionListener {

        void onMoreClicked(View v, final CloudMessageData data);

        void onCardClicked(View v, final CloudMessageData data, SonGcmData info);

    }
}
