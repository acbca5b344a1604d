/*
 * Binds a contact to a reused list row and reports each tap on the row's check box to the
 * listener. The holder keeps the last bound contact, so a tap always refers to the contact the row
 * shows at that moment.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.entities.DisplayContact;

/**
 * A phone-book contact with a check box; ticking it tells the listener.
 */
public class ContactChooserRowHolder extends BaseViewHolder implements View.OnClickListener {

    public interface ContactActionListener {
        void onContactChecked(DisplayContact contact, boolean checked);
    }

    private final ContactActionListener listener;
    private final TextView nameView;
    private final TextView phoneView;
    private final CheckBox checkBox;
    private DisplayContact contact;

    public ContactChooserRowHolder(View itemView, ContactActionListener listener) {
        super(itemView);
        this.listener = listener;
        nameView = itemView.findViewById(R.id.textUsername);
        phoneView = itemView.findViewById(R.id.textComment);
        checkBox = itemView.findViewById(R.id.checkbox);
        checkBox.setOnClickListener(this);
    }

    /**
     * A null checked value shows as unchecked, so callers may pass a map lookup for a contact that
     * has no entry yet.
     */
    public void bind(DisplayContact contact, Boolean checked) {
        this.contact = contact;
        nameView.setText(contact.getName());
        phoneView.setText(contact.getPhone());
        checkBox.setChecked(checked != null && checked);
    }

    /**
     * CheckBox toggles its own state before it calls its click listener, so isChecked() here is
     * the new state after the tap.
     */
    @Override
    public void onClick(View v) {
        listener.onContactChecked(contact, checkBox.isChecked());
    }
}
