/*
 * Replaces ItemViewHolder's thumbnail loading. When the item has a uuid, it sets the thumb type
 * and theme for the resolved content type and loads a rounded picture through the cached-name
 * path, keyed by uuid, type and version code.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.ImageView;

import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.util.ViewUtils;

public class ContentThumbHolder2 extends ItemViewHolder {

    public ContentThumbHolder2(View itemView) {
        super(itemView);
    }

    @Override
    public void loadThumb() {
        // An item with a null uuid leaves the thumb exactly as it was.
        if (item.getUuid() != null) {
            ViewUtils.setThumbType(thumb, resolveContentType());
            ViewUtils.applyTheme((ImageView) thumb, resolveContentType());

            LazyPictureDrawable picture = thumb.getLazyPicture();
            // Reuses the drawable already on the thumb and creates a RoundedPicture only when none
            // is attached.
            if (picture == null) {
                picture = new RoundedPicture();
            }
            picture.loadWithNameCached(item.getUuid(), resolveContentType(), item.getVersionCode());
            thumb.setImageDrawable(picture);
        }
    }
}
