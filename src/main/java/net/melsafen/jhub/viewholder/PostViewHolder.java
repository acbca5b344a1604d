/*
 * Binds a post row with a title and a thumbnail, and on click either hands the item to a callback
 * or opens the post. When requested and available, the thumbnail shows the content the post is
 * about; otherwise it shows the publisher's picture. Embedded posts open through the content
 * intent, and other posts open their URL in PostWebViewActivity.
 */
package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.jstore.activity.PostWebViewActivity;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class PostViewHolder extends BaseViewHolder
        implements View.OnClickListener {

    private TextView titleView;
    private StoreThumbView thumb;
    private FrameLayout container;
    private SonItem item;

    public PostViewHolder(View v) {
        super(v);
        titleView = (TextView) itemView.findViewById(R.id.textView);
        thumb = (StoreThumbView) itemView.findViewById(R.id.imgThumb);
        container = (FrameLayout) itemView.findViewById(R.id.frameContainer);
    }

    public void bind(SonItem sonItem) {
        // By default the thumbnail shows what the post is about, when it has an about uuid.
        bind(sonItem, true);
    }

    public void bind(SonItem sonItem, boolean about) {
        item = sonItem;

        // set the text
        titleView.setText(sonItem.getTitle());

        // set the image
        LazyPictureDrawable lazyPictureDrawable = thumb.getLazyPicture();
        if (lazyPictureDrawable == null) {
            lazyPictureDrawable = new RoundedPicture();
        }

        // The about thumbnail needs both the flag and a non-null about uuid. The fallback sets the
        // thumb type to 0, so a recycled view does not keep the type from an earlier about item.
        if (about && sonItem.getAboutUUID() != null) {
            ViewUtils.setThumbType(thumb, sonItem.getAboutType());
            lazyPictureDrawable.loadWithName(sonItem.getAboutUUID(), sonItem.getAboutType(), sonItem.getVersionCode());
        } else {
            thumb.setType(0);
            lazyPictureDrawable.loadById(sonItem.getPublisherId());
        }

        thumb.setImageAndBackground(lazyPictureDrawable,
                R.drawable.bg_content);

        // The listener is attached on every bind; onClick reads whatever item was bound last.
        container.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A non-null callback receives the item, and neither navigation path below runs.
        if (callback != null) {
            callback.onResult(item);
        } else {
            // Non-embedded posts open their URL in a web view activity with the title as an extra,
            // so getUrl must parse as a Uri.
            if (!item.getEmbed()) {
                Intent intent = new Intent(context, PostWebViewActivity.class);
                intent.setData(Uri.parse(item.getUrl()));
                intent.putExtra("title", item.getTitle());
                context.startActivity(intent);
            } else {
                // Embedded posts use the content intent with type "POST", passing only uuid, ban
                // state and title.
                Intent intent = ViewUtils.createContentIntent(context, "POST", item.getUuid(), null, null,
                        item.getBanned(), null, null, item.getTitle(), null, null, null, null);
                // No source view is passed here, unlike the comment row, which passes the clicked
                // view.
                ViewUtils.startWithTransition(context, intent, null);
            }
        }
    }
}
