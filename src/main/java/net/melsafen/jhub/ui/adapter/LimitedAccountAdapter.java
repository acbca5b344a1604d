/*
 * Shows at most spanCount accounts from the list; for example, with spanCount 3 and ten accounts,
 * three rows appear. Rows without a profile id (type 101) use the suggestion-more card. Rows with
 * a profile id (type 805) use a follow row only when showFollow is on and AccountUtil returns an
 * account; otherwise they use a plain suggestion row.
 */
package net.melsafen.jhub.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.viewholder.AccountHolder;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.SelectableCardHolder;
import net.melsafen.jhub.viewholder.UserViewHolder;

public class LimitedAccountAdapter extends AccountListAdapter {

    private int spanCount;

	public LimitedAccountAdapter(Context context, UserViewHolder.UserActionListener listener, boolean showFollow,
                                 List<SonAccount> accounts, int spanCount) {
		super(context, listener, showFollow, accounts);
		this.spanCount = spanCount;
	}

	@Override
	public int getItemCount() {
		// removeAccount still edits the full list, so a hidden account can move into the visible
		// rows.
		return Math.min(spanCount, accounts.size());
	}

	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
		case 101: {
			View v = LayoutInflater.from(context).inflate(R.layout.row_user_suggestion_wrap_more, parent, false);
			return new SelectableCardHolder(v, listener);
		}

		case 805: {
			// The holder class is chosen when the holder is created. Recycled 805 holders keep
			// that class even if the account state changes later.
			if (!showFollow || AccountUtil.getAccount() == null) {
				View v = LayoutInflater.from(context).inflate(R.layout.row_user_suggestion_wrap, parent, false);
				return new UserViewHolder(v, listener);
			}
			View v = LayoutInflater.from(context).inflate(R.layout.row_user_follow_wrap, parent, false);
			return new AccountHolder(v, listener);
		}
		}

		return null;
	}

}
