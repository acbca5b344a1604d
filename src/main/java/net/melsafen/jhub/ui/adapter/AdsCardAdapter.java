/*
 * Lays out an ad block as cards. View type 1 inflates an empty placeholder row, 2 an ad image row
 * and 805 an item card, and binding follows the class of the holder created. An item card gets its
 * SonItem and the theme, placeholders get nothing, and the image row is bound with the whole
 * SonAds once the row has a measured width.
 */
package net.melsafen.jhub.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.viewholder.AdsImageHolder;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.ItemViewHolder;
import net.melsafen.jhub.viewholder.PlaceholderHolder;

public class AdsCardAdapter extends AdsAdapter {

	public AdsCardAdapter(Context context, String theme, SonAds ads) {
		super(context, theme, ads);
	}

	@Override
	public void onBindViewHolder(BaseViewHolder baseHolder, int position) {
		if (baseHolder instanceof ItemViewHolder) {
			SonItem sonItem = items.get(position);
			((ItemViewHolder) baseHolder).bind(sonItem, theme);
		} else if (baseHolder instanceof PlaceholderHolder) {
			// placeholders need no binding
		} else if (baseHolder instanceof AdsImageHolder) {
			final AdsImageHolder tagHolder = (AdsImageHolder) baseHolder;
			// Defers binding until after the next layout pass. A freshly created row would
			// otherwise report a measured width of 0.
			tagHolder.itemView.post(new Runnable() {

				@Override
				public void run() {
					tagHolder.bind(ads, baseHolder.itemView.getMeasuredWidth());
				}
			});
		}
	}

	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
		case 1: {
			// Passing the parent with attach set to false gives the row layout params from the
			// RecyclerView without adding it to the parent.
			View v = LayoutInflater.from(context).inflate(R.layout.row_empty_ads_wrap, parent, false);
			return new PlaceholderHolder(v);
		}
		case 2: {
			View v = LayoutInflater.from(context).inflate(R.layout.row_card_ads_image_wrap, parent, false);
			return new AdsImageHolder(v);
		}

		case 805: {
			View v = LayoutInflater.from(context).inflate(R.layout.row_card_ads_wrap, parent, false);
			return new ItemViewHolder(v);
		}
		}

		// Only types 1, 2 and 805 have layouts here.
		return null;
	}

}
