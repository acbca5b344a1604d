/*
 * Lays out an ad block with row widths fixed from the screen size, computed once in the
 * constructor. An item card takes one itemWidth, while placeholder and image rows take two. The
 * image holder is bound with that doubled width directly instead of waiting for a measurement.
 * View types map to layouts as in the card variant: 1 is the placeholder, 2 the image and 805 the
 * item card.
 */
package net.melsafen.jhub.ui.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.viewholder.AdsImageHolder;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.ItemViewHolder;
import net.melsafen.jhub.viewholder.PlaceholderHolder;

public class AdsSlotAdapter extends AdsAdapter {

	protected int itemWidth = 0;

	public AdsSlotAdapter(Context context, String theme, SonAds ads) {
		super(context, theme, ads);

		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		int screenWidth = displayMetrics.widthPixels;
		// Estimates how many items fit across the screen, with a minimum of 1. For example, a 1080
		// px screen with a 300 px item dimension gives round(3.6) = 4.
		int spanCount = Math.max(1, Math.round(
				screenWidth / (float) context.getResources().getDimensionPixelSize(R.dimen.store_recycler_items_width)));

		int minImageWidth = screenWidth / spanCount;
		// Removes a slice of width / (2 × spanCount) from each item. Continuing the example, 1080
		// / 4 = 270, and 270 − 270 / 2 / 4 = 236.25, which truncates to 236.
		int deduced = (int) (minImageWidth - (minImageWidth / 2.0f / spanCount));
		itemWidth = deduced;
	}

	@Override
	public void onBindViewHolder(BaseViewHolder baseHolder, int position) {
		if (baseHolder instanceof ItemViewHolder) {
			SonItem sonItem = items.get(position);
			((ItemViewHolder) baseHolder).bind(sonItem, theme);
			View view = baseHolder.itemView.findViewById(R.id.linItemHolder);
			// The width is fixed and the height wraps its content. The params are rebuilt on every
			// bind, so a recycled row always gets the current width.
			FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(itemWidth,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(rlp);
		} else if (baseHolder instanceof PlaceholderHolder) {
			View view = baseHolder.itemView.findViewById(R.id.linItemHolder);
			FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(2 * itemWidth,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(rlp);
		} else if (baseHolder instanceof AdsImageHolder) {
			((AdsImageHolder) baseHolder).bind(ads, 2 * itemWidth);
			View view = baseHolder.itemView.findViewById(R.id.linItemHolder);
			FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(2 * itemWidth,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(rlp);
		}
	}

	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
		case 1: {
			// Inflating with a null root drops the layout params from the XML root, which is why
			// each bind sets the width explicitly.
			View v = LayoutInflater.from(context).inflate(R.layout.row_empty_ads_wrap, null);
			return new PlaceholderHolder(v);
		}
		case 2: {
			View v = LayoutInflater.from(context).inflate(R.layout.row_card_ads_image_wrap, null);
			return new AdsImageHolder(v);
		}

		case 805: {
			View v = LayoutInflater.from(context).inflate(R.layout.row_card_ads_wrap, null);
			return new ItemViewHolder(v);
		}
		}

		return null;
	}

}
