package net.melsafen.jhub.viewholder;

import android.view.View;

/**
 * A user row holder that behaves exactly like AccountGridHolder with the given action listener.
 */
public class UserListViewHolder extends AccountGridHolder {

    public UserListViewHolder(View itemView,
                              UserViewHolder.UserActionListener listener) {
        super(itemView, listener);
    }
}
