/*
 * Sizes account rows so that spanCount of them share the screen width, less a slice per row. The
 * width is computed once in the constructor and applied to each row's linItemHolder view after the
 * base class binds the account. Holder choice follows the account state: type 101 gets the
 * suggestion-more card, and type 805 gets a follow row when showFollow is on and AccountUtil
 * returns an account, otherwise a plain suggestion row.
 */
package net.melsafen.jhub.ui.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.viewholder.AccountHolder;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.SelectableCardHolder;
import net.melsafen.jhub.viewholder.UserViewHolder;

public class ScreenFitAccountAdapter extends AccountListAdapter {

	private int itemWidth = 0;

	public ScreenFitAccountAdapter(Context context, UserViewHolder.UserActionListener listener, boolean showFollow,
			List<SonAccount> accounts, int spanCount) {
		super(context, listener, showFollow, accounts);

		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		int screenWidth = displayMetrics.widthPixels;

		// For example, a 1080 px screen with spanCount 3 gives 360, and 360 − 360 / 2 / 3 = 300 px
		// per row.
		int minImageWidth = screenWidth / spanCount;
		int deduced = (int) (minImageWidth - (minImageWidth / 2.0f / spanCount));
		itemWidth = deduced;
	}

	@Override
	public void onBindViewHolder(final BaseViewHolder baseHolder, int position) {
		super.onBindViewHolder(baseHolder, position);

		View view = baseHolder.itemView.findViewById(R.id.linItemHolder);

		// Rows are inflated with a null root, so their XML width is lost. Setting params on every
		// bind restores a fixed width and a wrapped height.
		FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(itemWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(rlp);
	}

	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
		case 101: {
			// Inflating with a null root means the row has no layout params from a parent until
			// onBindViewHolder sets them.
			View v = LayoutInflater.from(context).inflate(R.layout.row_user_suggestion_wrap_more, null);
			return new SelectableCardHolder(v, listener);
		}

		case 805: {
			if (!showFollow || AccountUtil.getAccount() == null) {
				View v = LayoutInflater.from(context).inflate(R.layout.row_user_suggestion_wrap, null);
				return new UserViewHolder(v, listener);
			}
			View v = LayoutInflater.from(context).inflate(R.layout.row_user_follow_wrap, null);
			return new AccountHolder(v, listener);
		}
		}

		return null;
	}

}
