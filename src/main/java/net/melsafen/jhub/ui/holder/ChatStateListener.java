package net.melsafen.jhub.ui.holder;

import net.melsafen.jhub.json.SonMessageBody;

/** Own chat rows: a message that failed to send is sent again from its row. */
public class ChatStateListener {
    public interface Listener {
        void resendMessage(SonMessageBody messageBody);
    }
}
