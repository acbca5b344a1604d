package net.melsafen.jhub.ui.holder;

import net.melsafen.jhub.json.SonAccount;

/** A member row of the chat drawer, whose check shows or hides that member's messages. */
public class AccountRow {
    public interface AccountCheckListener {
        void onAccountChecked(SonAccount account, Boolean checked);
    }
}
