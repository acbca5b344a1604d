/*
 * Tapping anywhere on the row opens the user search tabs screen with a plain startActivity,
 * without the transition that SearchFriendsHolder uses.
 */
package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.view.View;

import net.melsafen.jhub.jstore.activity.SearchUserSlidingTabsActivity;

public class SearchUserHolder extends BaseViewHolder implements View.OnClickListener {

    public SearchUserHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(context,SearchUserSlidingTabsActivity.class);
        context.startActivity(intent);
    }
}
