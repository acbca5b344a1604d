/*
 * Builds every row on row_chat and fills it by the model's runtime type: a SonAccount gets its
 * name and a check, a SonItem its title and a tap handler, and anything else is taken as a
 * ChatMessage. Listeners reach the owner stored at creation by casting it to the interface the row
 * needs, so the owner must implement each one its rows use.
 */
package net.melsafen.jhub.ui.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonMessageBody;
import net.melsafen.jhub.util.ChatMessage;

/**
 * Rows of the chat room: 200 system line (its action on a tap), 201/203 own text/item (a failed
 * one is sent again on a tap), 202/204 other members' text/item (reported on a long tap), 205 the
 * warning, 206 a member with its check; a SonItem is a search result, picked on a tap.
 */
public class AccountViewBinder {

    public static AccountViewHolder create(Object owner, Context context, ViewGroup parent, int viewType, Object unused) {
        AccountViewHolder holder = new AccountViewHolder(LayoutInflater.from(context).inflate(R.layout.row_chat, parent, false));
        // The owner is kept on the holder because bind is static and the listeners have no other
        // way back to the screen.
        holder.owner = owner;
        return holder;
    }

    public static void bind(final AccountViewHolder holder, final Object model, Object unused) {
        // Holders are recycled, so listeners left by an earlier row are cleared first; the check's
        // listener goes before setChecked so restoring the state does not report a change for the
        // old row.
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnLongClickListener(null);
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setVisibility(model instanceof SonAccount ? View.VISIBLE : View.GONE);
        if (model instanceof SonAccount) {
            final SonAccount account = (SonAccount) model;
            holder.text.setText(account.getUserName());
            // An account with no checked value counts as checked, so its messages show.
            holder.check.setChecked(account.getChecked() == null || account.getChecked());
            holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    ((AccountRow.AccountCheckListener) holder.owner).onAccountChecked(account, checked);
                }
            });
        } else if (model instanceof SonItem) {
            holder.text.setText(((SonItem) model).getTitle());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.listener.onItemSelected((SonItem) model);
                }
            });
        } else {
            final ChatMessage message = (ChatMessage) model;
            final SonMessageBody body = message.getBody();
            // A system row has no body and shows its plain message; otherwise an attached item
            // shows its title and a text body its text.
            String text = body == null ? message.getMessage() : body.getSonItem() != null ? body.getSonItem().getTitle() : body.getText();
            final int type = message.getViewType();
            // Other members' rows (202, 204) are prefixed with the sender, as "name: text".
            holder.text.setText(type == 202 || type == 204 ? message.getUserName() + ": " + text : text);
            // A message still being sent is drawn at half opacity.
            holder.text.setAlpha(message.getState() == ChatMessage.MessageState.SEND ? 0.5f : 1f);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row's own action comes before resending, so a row with an action never
                    // resends.
                    if (message.getAction() != null)
                        message.getAction().run();
                    else if (message.getState() == ChatMessage.MessageState.ERROR)
                        ((ChatStateListener.Listener) holder.owner).resendMessage(body);
                }
            });
            if (type == 202 || type == 204)
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ((ChatActionListener.Listener) holder.owner).deleteMessage(message);
                        // Returning true consumes the long tap so it is not also handled as a tap.
                        return true;
                    }
                });
        }
    }
}
