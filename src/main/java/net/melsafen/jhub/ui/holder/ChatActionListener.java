package net.melsafen.jhub.ui.holder;

import net.melsafen.jhub.util.ChatMessage;

/** Other members' chat rows: a message is removed and reported from its row. */
public class ChatActionListener {
    public interface Listener {
        void deleteMessage(ChatMessage message);
    }
}
