/*
 * Shows one account in a reusable row and hands taps on the more button to a MenuListener together
 * with the holder itself. The listener reads the public account and rowView fields to see which
 * account and row the menu is for. The caller decides once, at construction, whether the menu can
 * be used.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

/**
 * One follower or followed account: picture, name and level badge. Where the list allows it, the
 * more button opens the follow menu for this account.
 */
public class FollowerFollowingRowHolder extends BaseViewHolder implements View.OnClickListener {

    public interface MenuListener {
        void showFollowMenu(View view, FollowerFollowingRowHolder holder);
    }

    /**
     * Replaced on each bind, so it always matches the row's current content when the menu callback
     * reads it.
     */
    public SonAccount account;
    public View rowView;

    private final MenuListener listener;
    private final TextView usernameView;
    private final StoreThumbView thumbView;
    private final ImageView badgeView;

    public FollowerFollowingRowHolder(View itemView, Boolean showMenu, MenuListener listener) {
        super(itemView);
        this.listener = listener;
        rowView = itemView;
        usernameView = itemView.findViewById(R.id.textUsername);
        thumbView = itemView.findViewById(R.id.imgUserThumb);
        badgeView = itemView.findViewById(R.id.imgUserBadge);
        View moreButton = itemView.findViewById(R.id.btn_row_more);
        // A null showMenu hides the button, the same as false.
        moreButton.setVisibility(showMenu != null && showMenu ? View.VISIBLE : View.GONE);
        moreButton.setOnClickListener(this);
    }

    public void bind(SonAccount account) {
        this.account = account;
        ViewUtils.loadUserThumb(account.getProfileId(), thumbView);
        usernameView.setText(account.getUserName());
        // The badge image depends only on the account's XP, so two accounts with equal XP show the
        // same badge.
        badgeView.setImageResource(ViewUtils.getBadgeResource(account.getXp()));
    }

    @Override
    public void onClick(View v) {
        listener.showFollowMenu(v, this);
    }
}
