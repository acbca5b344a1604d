package net.melsafen.jhub.json;

public class SonMessage extends SonSuccess {

    private SonMessageBody body;
    private Long id;
    private String userName;

    public SonMessageBody getBody() {
        return body;
    }

    /** The server's id of the message; -1 a member joined, -2 a member left. */
    public Long getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }
}
