/*
 * Binds one content item into a thumbnail card: picture, title, plus badge and price, and,
 * depending on the content type's attribute flags, author, date and rating. bind stores the item
 * and the list's default type. resolveContentType then prefers the item's own type and falls back
 * to that default, and every later step uses it. A click either hands the item to the inherited
 * callback or opens the content screen. Subclasses extend bind and onClick and read the protected
 * item and views.
 */
package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;
import lib.common.text.TextFormatter;
import common.util.date.DateFormatter;

public class ContentThumbHolder extends BaseViewHolder implements View.OnClickListener {
    protected SonItem item;
    protected StoreThumbView thumb;
    private ImageView badge;

    protected TextView titleView;
    protected RatingBar rating;
    protected TextView priceView;
    protected TextView authorView;
    protected TextView dateView;
    private ImageView typeIcon;

    protected View selector;
    /**
     * This is the type of the list the holder sits in. Items without a type of their own use it,
     * and an item whose type differs from it gets a type icon.
     */
    protected String defaultContentType;

    public ContentThumbHolder(View itemView) {
        super(itemView);
        selector = this.itemView.findViewById(R.id.cardSelector);
        selector.setOnClickListener(this);
        thumb = this.itemView.findViewById(R.id.imgThumb);
        badge = this.itemView.findViewById(R.id.thumbBadge);
        rating = this.itemView.findViewById(R.id.thumbRate);
        titleView = this.itemView.findViewById(R.id.thumbTitle);
        authorView = this.itemView.findViewById(R.id.thumbAuthor);
        priceView = this.itemView.findViewById(R.id.thumbPrice);
        dateView = this.itemView.findViewById(R.id.thumbDate);
        typeIcon = this.itemView.findViewById(R.id.imgType);
    }

    /**
     * A null item or a null item type yields the default, so the result is null only when the
     * default is null as well.
     */
    protected String resolveContentType() {
        return item != null && item.getContentType() != null
                ? item.getContentType()
                : defaultContentType;
    }

    public void bind(SonItem item, String defaultContentType) {
        this.item = item;
        this.defaultContentType = defaultContentType;

        ViewUtils.setThumbType(thumb, resolveContentType());

        // A picture drawable already on the thumb is reused; a RoundedPicture is created only when
        // none is attached.
        LazyPictureDrawable lazyPictureDrawable = thumb.getLazyPicture();
        if (lazyPictureDrawable == null)
            lazyPictureDrawable = new RoundedPicture();

        // The picture is requested by uuid, resolved type and version code.
        lazyPictureDrawable.loadWithName(item.getUuid(), resolveContentType(), item.getVersionCode());

        thumb.setImageAndBackground(lazyPictureDrawable, R.drawable.bg_content);

        titleView.setText(item.getTitle());
        // The corner badge needs plus set and a positive cost, and a null in either counts as not
        // met. For example, a free plus item shows no badge.
        if (item.getPlus() != null && item.getPlus() && item.getCost() != null && item.getCost() > 0) {
            this.badge.setVisibility(View.VISIBLE);
            Drawable dr = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, R.drawable.ic_corner_y_plus);
            this.badge.setImageDrawable(dr);
        } else {
            this.badge.setVisibility(View.GONE);
        }

        // attribute flags of the content type: 4 author, 8 date, 16 rating
        if (authorView != null) {
            if (ContentTypeFlags.hasFlag(resolveContentType(), 4)) {
                authorView.setText(item.getAuthor());
                authorView.setVisibility(View.VISIBLE);
            } else {
                authorView.setVisibility(View.GONE);
            }
        }

        // Author and post types never show a price, and the view is made INVISIBLE rather than
        // GONE so it keeps its space. Other types show the formatted price only when
        // shouldShowPrice allows it.
        if (!ContentCatalog.isAuthorType(item.getContentType())
                && !ContentCatalog.isPostType(item.getContentType())) {
            this.priceView.setText(ViewUtils.formatPrice(context, item));
            this.priceView.setVisibility(ViewUtils.shouldShowPrice(item.getContentType(), item.getPlus())
                    ? View.VISIBLE : View.INVISIBLE);
        } else {
            this.priceView.setVisibility(View.INVISIBLE);
        }

        if (dateView != null) {
            if (ContentTypeFlags.hasFlag(resolveContentType(), 8)) {
                // Item time is read as milliseconds since the epoch and printed as year/month/day
                // before text formatting.
                SimpleDateFormat sdf = new DateFormatter("yyyy/MM/dd");
                dateView.setText(TextFormatter.format(sdf.format(new Date(item.getTime()))));
                dateView.setVisibility(View.VISIBLE);
            } else {
                dateView.setVisibility(View.GONE);
            }
        }

        if (rating != null) {
            if (ContentTypeFlags.hasFlag(resolveContentType(), 16)) {
                rating.setRating(ViewUtils.toRating(item.getFrate()));
                // A rating that converts to 0 hides the bar instead of showing empty stars.
                rating.setVisibility(ViewUtils.toRating(item.getFrate()) != 0 ? View.VISIBLE : View.GONE);
            } else {
                rating.setVisibility(View.GONE);
            }
        }

        if (typeIcon != null) {
            // The icon marks items whose resolved type differs from the list's default, as in a
            // mixed list; items that match show no icon.
            if (!resolveContentType().equals(defaultContentType)) {
                typeIcon.setImageResource(ViewUtils.getContentTypeIcon(resolveContentType()));
                typeIcon.setVisibility(View.VISIBLE);
            } else {
                typeIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // When a callback is set it takes every click on any view, and the content screen is not
        // opened.
        if (callback != null) {
            callback.onResult(item);
            return;
        }
        // Without a callback, only the card selector opens the content screen, with a transition
        // from the clicked view.
        if (v.equals(selector)) {
            Intent intent = ViewUtils.createContentIntent(context,
                    resolveContentType(), item.getUuid(), null, item.getPackageName(),
                    item.getBanned(), item.getTcCount(), item.getVideo(),
                    item.getTitle(), item.getVersionCode(), null, null, null);
            ViewUtils.startWithTransition(context, intent, v);
        }
    }
}
