/*
 * Provides a RecyclerView adapter over SonAccount rows; subclasses supply onCreateViewHolder. An
 * account with a profile id gets view type 805, and one without gets 101. Binding dispatches on
 * the holder class the subclass created: an AccountHolder receives the account, and a
 * UserViewHolder receives it together with the showFollow flag.
 */
package net.melsafen.jhub.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.viewholder.AccountHolder;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.UserViewHolder;

public class AccountListAdapter extends RecyclerView.Adapter<BaseViewHolder> {

	protected Context context;
	protected List<SonAccount> accounts = new ArrayList<SonAccount>();
	protected UserViewHolder.UserActionListener listener;
	protected boolean showFollow;

	public AccountListAdapter(Context context, UserViewHolder.UserActionListener listener, Boolean showFollow,
			List<SonAccount> accounts) {
		// Keeps the caller's list itself, not a copy, so removeAccount also removes from the
		// caller's list.
		this.accounts = accounts;
		this.context = context;
		this.listener = listener;
		this.showFollow = showFollow;
	}

	public void removeAccount(SonAccount account) {
		// Takes the index before removal so that the removal notice names the old position. The
		// row that shifts into that position is then refreshed, with the new size as its payload.
		int index = accounts.indexOf(account);
		accounts.remove(account);
		notifyItemRemoved(index);
		notifyItemChanged(index, Integer.valueOf(accounts.size()));
	}

	@Override
	public void onBindViewHolder(BaseViewHolder baseHolder, int position) {
		SonAccount sonAccount = accounts.get(position);
		if (baseHolder instanceof AccountHolder) {
			((AccountHolder) baseHolder).bindAccount(sonAccount);
		} else if (baseHolder instanceof UserViewHolder) {
			((UserViewHolder) baseHolder).bind(sonAccount, showFollow);
		}
	}

	@Override
	public int getItemCount() {
		return accounts.size();
	}

	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Subclasses provide the holders; this base creates none.
		return null;
	}

	@Override
	public int getItemViewType(int position) {
		if (accounts.get(position).getProfileId() != null) {
			return 805;
		}
		return 101;
	}

	public List<SonAccount> getAccounts() {
		return accounts;
	}

}
