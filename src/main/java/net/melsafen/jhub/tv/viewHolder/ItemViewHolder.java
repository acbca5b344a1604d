/*
 * Binds an item to a card with two modes: bind shows the content part (thumbnail, title, price),
 * while showMore hides it and shows the "more" part instead. Both calls set the visibility of both
 * layouts, so a recycled card switches cleanly from one mode to the other. Pictures load by uuid,
 * the fixed "MOVIE" kind and the item's version code.
 */
package net.melsafen.jhub.tv.viewHolder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class ItemViewHolder extends BindableCardView<SonItem> {

	private StoreThumbView thumbView;
	private TextView titleView;
	private TextView priceView;
	private LinearLayout contentLayout;
	private LinearLayout moreLayout;
	private SonItem item;

	public ItemViewHolder(Context context) {
		super(context);

		thumbView = findViewById(R.id.imgThumb);
		titleView = findViewById(R.id.thumbTitle);
		priceView = findViewById(R.id.thumbPrice);

		contentLayout = findViewById(R.id.linear_content);
		moreLayout = findViewById(R.id.linear_more);

	}

	/**
	 * Always "MOVIE". It feeds both the picture request and the rule that decides whether the
	 * price is shown.
	 */
	private String getItemType() {
		return "MOVIE";
	}

	public void bind(SonItem item) {
		this.item = item;
		contentLayout.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.GONE);
		thumbView.setType(1);
		// The thumb margin dimension is read here and applied equally to all four sides.
		int thumbSize = getContext().getResources().getDimensionPixelSize(R.dimen.app_imageThumb_margin);

		ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
		contentParams.setMargins(thumbSize, thumbSize, thumbSize, thumbSize);
		thumbView.setLayoutParams(contentParams);

		// Reuses the thumb's existing drawable when the card is recycled, and creates a
		// RoundedPicture only when the thumb has none.
		LazyPictureDrawable lazyPicture = thumbView.getLazyPicture();
		if (lazyPicture == null) {
			lazyPicture = new RoundedPicture();
		}
		lazyPicture.loadWithName(this.item.getUuid(), getItemType(), this.item.getVersionCode());
		thumbView.setImageAndBackground(lazyPicture, R.drawable.bg_content);
		titleView.setText(this.item.getTitle());
		priceView.setText(ViewUtils.formatPrice(getContext(), this.item));
		
		// The price text is always formatted and set, even when ViewUtils decides to hide it for
		// this kind and plus flag.
		priceView.setVisibility(ViewUtils.shouldShowPrice(getItemType(), this.item.getPlus()) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only the item and the two visibilities change; the hidden thumbnail and title keep whatever
	 * was bound earlier.
	 */
	public void showMore(SonItem item) {
		this.item = item;
		contentLayout.setVisibility(View.GONE);
		moreLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public int getLayoutResource() {
		return R.layout.tv_row_item;
	}

}
