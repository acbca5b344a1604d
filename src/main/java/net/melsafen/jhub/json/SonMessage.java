package net.melsafen.jhub.json;

public class SonMessage extends SonSuccess {

    private SonMessageBody body;
    private String userName;

    public SonMessageBody getBody() {
        return body;
    }

    public String getUserName() {
        return userName;
    }
}
