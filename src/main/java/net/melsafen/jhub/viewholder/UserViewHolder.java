/*
 * Shows a user row with a profile thumbnail, the username, an XP-based badge and an optional
 * follow button. One click listener per bind serves both the follow button and the card, and it
 * acts on which view was clicked. Follow clicks go to the action listener. Card clicks open the
 * signed-in user's own profile screen or another user's profile.
 */
package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class UserViewHolder extends BaseViewHolder {
	
    private TextView usernameText;
    private StoreThumbView thumb;
    private ImageView badge;
    public Button followButton;
	
	protected View cardView;
	
	protected UserActionListener listener;
	
	public UserViewHolder(View itemView, UserActionListener listener) {
		super(itemView);
		this.listener = listener;
		usernameText = (TextView) itemView.findViewById(R.id.textUsername);
		thumb = (StoreThumbView) itemView.findViewById(R.id.imgUserThumb);
		badge = (ImageView) itemView.findViewById(R.id.imgUserBadge);
		followButton = (Button) itemView.findViewById(R.id.btnFollow);
		cardView = itemView.findViewById(R.id.cardSelector);
	}
	
	public void bind(SonAccount account, boolean showFollowButton) {
		// The thumbnail is loaded by profile id, and the badge image is chosen from the account's
		// XP.
		ViewUtils.loadUserThumb(account.getProfileId(), thumb);
		
		usernameText.setText(account.getUserName());

		badge.setImageResource(ViewUtils.getBadgeResource(account.getXp()));
		
		followButton.setVisibility(showFollowButton ? View.VISIBLE : View.GONE);
		// A new listener is created per bind, so the account captured for clicks always matches
		// the current row.
		UserClickListener ucl = new UserClickListener(account);
		followButton.setOnClickListener(ucl);
		cardView.setOnClickListener(ucl);
	}

	/**
	 * These are the callbacks a host screen implements. This holder calls only onFollowClick;
	 * profile clicks start an activity directly.
	 */
	public interface UserActionListener {
		void onProfileClick(SonAccount account);

		void onFollowClick(SonAccount account);

		void onRefresh();
	}
	
	protected class UserClickListener implements View.OnClickListener {
		
		protected SonAccount account;
		
		public UserClickListener(SonAccount account) {
			this.account = account;
		}

		@Override
		public void onClick(View v) {
			// The two cases are told apart by comparing the clicked view with the holder's follow
			// button and card views. Clicks on any other view do nothing.
			if(v.equals(followButton)) {
				listener.onFollowClick(account);
			} else if (v.equals(cardView)) {
                Intent intent;
				// When an account is signed in and its trimmed name equals the clicked username,
				// ignoring case, the own-profile tabs screen opens. Otherwise a profile intent is
				// built from the profile id.
				if (AccountUtil.getAccount() != null && (AccountUtil.getAccount() == null || account.getUserName().equalsIgnoreCase(AccountUtil.getAccount().name.trim())))
					intent = new Intent(context, ProfileSlidingTabsActivity.class);
				else
					intent = ViewUtils.createProfileIntent(context, account.getProfileId());

				ViewUtils.startWithTransition(context, intent, rootView);
			}
		}
		
	}

}
