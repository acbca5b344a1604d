/*
 * Card for one category in a TV row: bind sets the title and loads into a rounded thumbnail either
 * the category's own icon by id or a named icon by uuid, hiding the thumbnail when neither exists.
 */
package net.melsafen.jhub.tv.viewHolder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonCategory;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class CategoryCardView extends BindableCardView<SonCategory> {

    private TextView titleView;
    private StoreThumbView thumbView;
    private SonCategory category;

    public CategoryCardView(Context context) {
        super(context);

        thumbView = (StoreThumbView) findViewById(R.id.imgThumb);
        titleView = (TextView) findViewById(R.id.thumbTitle);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.tv_row_category;
    }

    public void bind(SonCategory category) {
        this.category = category;

        titleView.setText(category.getTitle());

        thumbView.setVisibility(View.VISIBLE);
        // The thumb scale comes from the fixed item type, though the has-icon branch below
        // overrides it with 0.
        thumbView.setType(ViewUtils.thumbScale(getItemType()));

        LazyPictureDrawable pictureDrawable = thumbView.getLazyPicture();
        if (pictureDrawable == null) {
            pictureDrawable = new RoundedPicture();
        }

        // A null hasIcon counts as false.
        if ((this.category.getHasIcon() != null) && (this.category.getHasIcon())) {
            thumbView.setType(0);
            pictureDrawable.loadCategory(this.category.getId());
        } else {
            if (this.category.getIconUUID() == null) {
                // INVISIBLE keeps the thumbnail's space in the layout; returning here skips
                // setImageAndBackground.
                thumbView.setVisibility(View.INVISIBLE);
                return;
            }

            pictureDrawable.loadWithName(this.category.getIconUUID(), getItemType(),
                    this.category.getIconVersion());
        }

        thumbView.setImageAndBackground(pictureDrawable, R.drawable.bg_content);
    }

    /**
     * Always MOVIE, which drives both the thumb scale and the named icon lookup.
     */
    private String getItemType() {
        return "MOVIE";
    }
}
