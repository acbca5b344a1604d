/*
 * Binds one content item as a card with a title, an optional description and, for a small fixed
 * set of uuids, a rounded thumbnail. Clicks on the card selector and on the buy button both reach
 * the listener given at construction. The card click passes the clicked view; the button click
 * passes the whole item view. Views are looked up once in the constructor. bind sets every
 * visibility it touches, so a reused holder shows nothing left over from an earlier item.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.views.StoreThumbView;
import lib.common.text.TextFormatter;

public class ContentHolder extends BaseViewHolder {

    private View cardSelector;
    private StoreThumbView thumb;
    private View thumbHolder;
    private Button buyButton;
    private TextView titleView;
    private TextView descView;
    private ContentClickListener listener;

    public ContentHolder(View view, ContentClickListener listener) {
        super(view);
        this.listener = listener;

        cardSelector = view.findViewById(R.id.cardSelector);

        this.rootView = view;
        thumbHolder = itemView.findViewById(R.id.imgThumbHolder);
        thumb = itemView.findViewById(R.id.imgThumb);
        buyButton = itemView.findViewById(R.id.btnBuy);
        titleView = itemView.findViewById(R.id.thumbTitle);
        descView = itemView.findViewById(R.id.thumbDesc);
    }

    // picture asset shown for a few fixed content uuids, null for all others
    private Long thumbAssetIdOf(Long key){
        if (930623648L == key){
            return 1973L;
        }
        if (930623743L == key){
            return 1974L;
        }
        if (930668161L == key){
            return 1989L;
        }
        if (931110698L == key){
            return 1991L;
        }
        if (931122232L == key){
            return 1993L;
        }
        if (930761332L == key){
            return 1975L;
        }
        return null;
    }

    public void bind(final SonContent content) {
        // Either click target may be absent from the layout, hence the null checks. The listeners
        // are replaced on each bind so they capture the current content.
        if (cardSelector != null) {
            cardSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onContentClick(v, content);
                }
            });
        }

        if (buyButton != null) {
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the whole card view rather than the button, so both click paths hand
                    // the listener the same kind of view.
                    listener.onContentClick(itemView, content);
                }
            });
        }

        thumbHolder.setVisibility(View.GONE);
        if (thumbAssetIdOf(content.getUuid()) != null) {
            thumbHolder.setVisibility(View.VISIBLE);
            // Reuses the drawable already on the thumb when there is one, and creates a rounded
            // picture only the first time.
            LazyPictureDrawable pictureDrawable = thumb.getLazyPicture();
            if (pictureDrawable == null) {
                pictureDrawable = new RoundedPicture();
            }
            pictureDrawable.loadByIdAndType(thumbAssetIdOf(content.getUuid()), 4);
            thumb.setImageAndBackground(pictureDrawable, R.drawable.bg_content);
        } else {
            thumbHolder.setVisibility(View.GONE);
        }
        titleView.setText(TextFormatter.format(content.getTitle()));
        // A null description hides the view, so a reused holder does not keep an older item's
        // text.
        if(content.getDescription() != null){
            descView.setText(TextFormatter.format(content.getDescription()));
            descView.setVisibility(View.VISIBLE);
        }else {
            descView.setVisibility(View.GONE);
        }

    }

    public interface ContentClickListener {
        void onContentClick(View view, SonContent content);
    }

}
