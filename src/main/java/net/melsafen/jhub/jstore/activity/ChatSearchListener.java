package net.melsafen.jhub.jstore.activity;

/** Told of a query (the chat room: the room to join). */
public interface ChatSearchListener {
    void onSearchQuery(String query);
}
