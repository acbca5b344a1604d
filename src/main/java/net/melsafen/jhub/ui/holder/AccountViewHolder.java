package net.melsafen.jhub.ui.holder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.viewholder.BaseViewHolder;

/** A row of the chat room, its drawer's member list or its content search (bound by AccountViewBinder). */
public class AccountViewHolder extends BaseViewHolder {

    /** Told of a search result picked to be sent to the room. */
    public interface Listener {
        void onItemSelected(SonSuccess item);
    }

    final TextView text;
    final CheckBox check;
    Object owner;
    Listener listener;

    public AccountViewHolder(View v) {
        super(v);
        text = v.findViewById(R.id.textChat);
        check = v.findViewById(R.id.checkChat);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
