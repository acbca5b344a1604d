/*
 * Tapping anywhere on this row opens the user search tabs screen with a transition. showPrompt
 * reveals a notice asking the user to add friends.
 */
package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.activity.SearchUserSlidingTabsActivity;
import net.melsafen.jhub.util.ViewUtils;

public class SearchFriendsHolder extends BaseViewHolder implements View.OnClickListener {
    private View container;
    private TextView notificationText;

    public SearchFriendsHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        notificationText = itemView.findViewById(R.id.notification);
        container = itemView.findViewById(R.id.notification_relative);
    }


    /**
     * Nothing in this class hides the notice again, so once shown it stays visible on this view.
     */
    public void showPrompt() {
        this.container.setVisibility(View.VISIBLE);
        notificationText.setText(R.string.add_your_friends);
    }

    @Override
    public void onClick(View v) {
        ViewUtils.startWithTransition(context,
                new Intent(context, SearchUserSlidingTabsActivity.class), v);
    }
}
