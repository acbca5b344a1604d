/*
 * Serves as the base for ad adapters, holding the SonAds whose items become the rows; each row's
 * view type is the item's own type, or 805 when that type is 0.
 */
package net.melsafen.jhub.ui.adapter;

import android.content.Context;

import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonSuccess;

public class AdsAdapter extends ItemListAdapter {

	protected SonAds ads;

	public AdsAdapter(Context context, String theme, SonAds ads) {
		super(context, 0, theme, ads.getItems());
		this.ads = ads;
	}

	@Override
	public int getItemViewType(int position) {
		SonSuccess bias = items.get(position);
		if (bias.getItemType() != 0)
			return bias.getItemType();
		return 805;
	}

}
