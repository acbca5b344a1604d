package net.melsafen.jhub.json;

/** A chat message sent to the room, with the registration (cloud connection) it goes out on. */
public class ReqChat extends ReqGeneric {

    private String regId;
    private SonMessageBody body;

    public ReqChat(String regId, SonMessageBody body) {
        this.regId = regId;
        this.body = body;
    }
}
