package net.melsafen.jhub.json;

/**
 * A chat message: a text or a shared item, with the sender's token that pairs it with the server's echo.
 */
public class SonMessageBody extends SonSuccess {

    private String regToken;
    private SonItem sonItem;
    private String text;

    public SonMessageBody(String text, String regToken) {
        this.text = text;
        this.regToken = regToken;
    }

    public SonMessageBody(SonItem sonItem, String regToken) {
        this.sonItem = sonItem;
        this.regToken = regToken;
    }

    public String getRegToken() {
        return regToken;
    }

    public SonItem getSonItem() {
        return sonItem;
    }

    public String getText() {
        return text;
    }
}
