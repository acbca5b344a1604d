/*
 * Shows an author on a card: the name and description go into two text views, and the thumbnail
 * gets type 0, an equal margin on all four sides and a rounded picture. The picture is loaded by
 * the author's uuid under the "AUTHOR" kind, with a person icon on a gray background behind it.
 * bind relies on the constructor having found all three child views.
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

public class AuthorViewHolder extends BindableCardView<SonAuthor> {

	private TextView titleView;
	private TextView descriptionView;
	private StoreThumbView thumbView;
	private SonAuthor author;

	public AuthorViewHolder(Context context) {
		super(context);

		titleView = findViewById(R.id.thumbTitle);
		descriptionView = findViewById(R.id.textAuthorDesc);
		thumbView = findViewById(R.id.imgThumb);
	}

	public void bind(SonAuthor author) {
		this.author = author;
		titleView.setText(this.author.getName());
		descriptionView.setText(this.author.getDescription());
		thumbView.setType(0);
		int imageMargin = getContext().getResources().getDimensionPixelSize(R.dimen.app_imageThumb_margin);

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
		params.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
		thumbView.setLayoutParams(params);

		// Rebinding a recycled card reuses the drawable the thumb already holds. A RoundedPicture
		// is created only when the thumb has none yet.
		LazyPictureDrawable lazyPicture = thumbView.getLazyPicture();
		if (lazyPicture == null) {
			lazyPicture = new RoundedPicture();
		}
		// No version is passed here, whereas the item cards pass the item's version code.
		lazyPicture.loadWithName(this.author.getUuid(), "AUTHOR", null);
		thumbView.setImageAndBackground(lazyPicture, R.drawable.ic_person_black, R.color.gray_400);

	}

	@Override
	public int getLayoutResource() {
		return R.layout.tv_row_director;
	}

}
