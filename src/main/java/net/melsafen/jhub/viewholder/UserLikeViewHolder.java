package net.melsafen.jhub.viewholder;

import android.view.View;

/**
 * A user row holder that behaves exactly like AccountScrollHolder with the given listener.
 */
public class UserLikeViewHolder extends AccountScrollHolder {

    public UserLikeViewHolder(View itemView, UserViewHolder.UserActionListener listener) {
        super(itemView, listener);
    }

}
