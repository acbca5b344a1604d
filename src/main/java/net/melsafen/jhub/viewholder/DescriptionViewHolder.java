/*
 * Shows an item's cover description as justified text beside a rounded thumbnail loaded by asset
 * id. The description is hidden when the item has none.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.views.StoreThumbView;
import net.melsafen.jhub.views.justifytext.JustifiedTextView;

public class DescriptionViewHolder extends BaseViewHolder {

    private StoreThumbView thumb;
    private JustifiedTextView descText;

    public DescriptionViewHolder(View itemView) {
        super(itemView);
        thumb = (StoreThumbView) itemView.findViewById(R.id.imgThumb);
        descText = (JustifiedTextView) itemView.findViewById(R.id.desc);
    }

    public void bind(SonItem item) {

        if (item.getCoverDesc() != null) {
            descText.setVisibility(View.VISIBLE);
            // The text is passed through TextFormatter.normalize before display.
            descText.setText(TextFormatter.normalize(item.getCoverDesc()));

            if (item.getCoverTextColor() != null)
                descText.setTextColor(0xff000000 | item.getCoverTextColor());
        } else {
            descText.setVisibility(View.GONE);
        }

        thumb.setType(3);
        LazyPictureDrawable lc = thumb.getLazyPicture();
        // An existing lazy picture on the thumb is reused; a new RoundedPicture is made only when
        // none is attached.
        if (lc == null)
            lc = new RoundedPicture();
        lc.loadByIdAndType(item.getAssetId(), 4);
        thumb.setImageAndBackground(lc, R.drawable.bg_content);
    }

}
