/*
 * Card for one author in a TV row: the constructor looks up the title and thumbnail views, and
 * bind shows the author's name and loads a rounded picture into the thumbnail by the author's
 * uuid.
 */
package net.melsafen.jhub.tv.viewHolder;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAuthor;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.views.StoreThumbView;

public class AuthorCardView extends BindableCardView<SonAuthor> {

    private TextView titleView;
    private StoreThumbView thumbView;
    private SonAuthor author;

    public AuthorCardView(Context context) {
        super(context);

        titleView = (TextView) findViewById(R.id.thumbTitle);
        thumbView = (StoreThumbView) findViewById(R.id.imgThumb);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.tv_row_author;
    }

    public void bind(SonAuthor author) {
        this.author = author;

        titleView.setText(author.getName());

        thumbView.setType(0);

        // Margins are reset from a dimension resource on each bind, equal on all four sides.
        int margin = getContext().getResources().getDimensionPixelSize(R.dimen.app_imageThumb_margin);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
        params.setMargins(margin, margin, margin, margin);
        thumbView.setLayoutParams(params);

        // Reuses the thumbnail's existing lazy picture when it has one; otherwise a new
        // RoundedPicture is created.
        LazyPictureDrawable pictureDrawable = thumbView.getLazyPicture();
        if (pictureDrawable == null) {
            pictureDrawable = new RoundedPicture();
        }

        pictureDrawable.loadWithName(this.author.getUuid(), "AUTHOR", null);

        // The person icon and the gray background are passed along with the picture.
        thumbView.setImageAndBackground(pictureDrawable, R.drawable.ic_person_black,
                R.color.gray_400);

    }
}
