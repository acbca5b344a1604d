/*
 * Binds one store item to a small card with a thumbnail, a title, a price and an optional plus
 * badge, and opens the item's content screen when the card selector is tapped. The content type
 * used for the thumbnail, the theme tint, the price rule, the title lines and the intent comes
 * from resolveContentType. That method falls back to the theme given to bind. bind must run before
 * loadThumb or onClick, since both read the stored item.
 */
package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import net.melsafen.jhub.Constants;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;
import app.download.logging.LoggerFactory.Logger;
import app.download.logging.LoggerFactory;

public class ItemViewHolder extends BaseViewHolder implements View.OnClickListener {
    private Logger logger = LoggerFactory.getInstance().getLogger("AdsItemViewHolder");
    protected String theme;
    protected StoreThumbView thumb;
    protected ImageView badge;
    private TextView titleView;
    private TextView priceView;
    protected SonItem item;

    public ItemViewHolder(View itemView) {
        super(itemView);

        thumb = (StoreThumbView) itemView.findViewById(R.id.imgThumb);
        badge = (ImageView) itemView.findViewById(R.id.thumbBadge);
        titleView = (TextView) itemView.findViewById(R.id.thumbTitle);
        priceView = (TextView) itemView.findViewById(R.id.thumbPrice);

        itemView.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    /**
     * Returns the item's own content type when it has one, otherwise theme, which may itself be
     * null; a missing type is logged together with the theme used.
     */
    protected String resolveContentType() {
        if (item.getContentType() == null) {
            logger.warn(
                    "sonItem " + item.getTitle() + " doesn't have contentType. default theme: "
                            + (theme == null ? "null" : theme));
        }
        return item != null && item.getContentType() != null ? item.getContentType() : theme;
    }

    public void loadThumb() {
        // An item without a uuid leaves the thumbnail untouched, so a recycled card keeps the
        // picture of its previous item.
        if (item.getUuid() != null) {
            ViewUtils.setThumbType(thumb, resolveContentType());
            ViewUtils.applyTheme((ImageView) thumb, resolveContentType());

            LazyPictureDrawable lazyPictureDrawable = thumb.getLazyPicture();
            if (lazyPictureDrawable == null)
                lazyPictureDrawable = new RoundedPicture();

            lazyPictureDrawable.loadWithName(item.getUuid(), resolveContentType(), item.getVersionCode());
            thumb.setImageAndBackground(lazyPictureDrawable, R.drawable.bg_content);
        }
    }

    /**
     * item and theme are stored first because every later step reads them through
     * resolveContentType.
     */
    public void bind(SonItem item, String theme) {
        this.item = item;
        this.theme = theme;

        loadThumb();

        titleView.setText(item.getTitle());
        priceView.setText(ViewUtils.formatPrice(context, item));

        // A hidden price uses GONE and takes no layout space.
        priceView.setVisibility(ViewUtils.shouldShowPrice(resolveContentType(), item.getPlus()) ?
                View.VISIBLE :
                View.GONE);

        // The badge shows only for plus items with a cost above zero, and it is tinted for the
        // resolved type.
        if (item.getPlus() != null && item.getPlus() && item.getCost() != null && item.getCost() > 0L) {
            badge.setVisibility(View.VISIBLE);
            Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_corner_y_plus);
            badge.setImageDrawable(drawable);
            ViewUtils.applyTheme(badge, resolveContentType());

        } else {
            badge.setVisibility(View.GONE);
        }

        // the minimum line count is only fixed when STORE_ID is 1
        int lines = ContentCatalog.isAppType(resolveContentType()) ? 1 : 2;
        // App types allow one title line; all other types allow two.
        titleView.setMaxLines(lines);
        if (Constants.TWO == 1L) {
            titleView.setMinLines(lines);
        }
    }

    @Override
    public void onClick(View v) {
        // The intent carries the resolved type and the item's uuid, package name, banned flag,
        // counts, video, title and version code; the tapped view is passed for the transition.
        Intent intent = ViewUtils.createContentIntent(context, resolveContentType(), item.getUuid(), null, item.getPackageName(), item.getBanned(),
                item.getTcCount(), item.getVideo(), item.getTitle(), item.getVersionCode(), null, null, null);
        ViewUtils.startWithTransition(context, intent, v);
    }

}
