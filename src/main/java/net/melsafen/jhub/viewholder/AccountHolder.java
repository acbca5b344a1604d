/*
 * Binds an account row. The parent bind fills the shared user fields, then this code hides the
 * inline progress bar, shows the close and follow buttons, and shows a common users count when the
 * account has one. A click on the close button goes to the action listener's onProfileClick with
 * the bound account.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAccount;

public class AccountHolder extends UserViewHolder {
    private TextView commonNumberView;
    public ImageButton closeButton;
    public ProgressBar progressBar;

    public AccountHolder(View rootView, UserViewHolder.UserActionListener listener) {
        super(rootView, listener);
        commonNumberView = rootView.findViewById(R.id.textCommonNumber);
        closeButton = rootView.findViewById(R.id.btnClose);
        progressBar = rootView.findViewById(R.id.progressInline);
    }

    /**
     * Visibility is reset on every bind so a reused row does not keep state from a previous
     * account.
     */
    public void bindAccount(SonAccount account) {
        super.bind(account, true);
        progressBar.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        followButton.setVisibility(View.VISIBLE);
        if (account.getCommonUsers() != null) {
            commonNumberView.setVisibility(View.VISIBLE);
            // The count and the label string are joined first and then passed through digit
            // localization, so a count of 12 shows with localized digits before the label.
            commonNumberView.setText(TextFormatter.localizeDigits(account.getCommonUsers() +
                context.getString(R.string.commonUsers)));

        }
        else {
            // INVISIBLE rather than GONE keeps the row's layout space, so rows with and without a
            // count line up.
            commonNumberView.setVisibility(View.INVISIBLE);
        }

        // A new listener is made on each bind so a click reports the account now shown, not an
        // earlier one.
        CloseClickListener closeClickListener = new CloseClickListener(account);
        closeButton.setOnClickListener(closeClickListener);
    }

    private class CloseClickListener extends UserViewHolder.UserClickListener {
        public CloseClickListener(SonAccount account) {
            super(account);

        }

        @Override
        public void onClick(View view) {
            // Only the close button is handled here; a click on any other view falls back to the
            // parent listener's handling.
            if (view.equals(closeButton)) {
                listener.onProfileClick(account);
            }
            else
                super.onClick(view);
        }
    }

}
