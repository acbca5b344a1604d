package net.melsafen.jhub.util;

import net.melsafen.jhub.json.SonMessage;
import net.melsafen.jhub.json.SonMessageBody;

/** A row of the chat room: a member's message (its server id, body and state) or a system line. */
public class ChatMessage {

    public enum MessageState { SEND, SENT, ERROR, RECEIVED }

    private Long msgId;
    private String userName;
    private SonMessageBody body;
    private MessageState state;
    private int viewType;
    private long time;
    private String message;
    private Runnable action;

    public ChatMessage() {
    }

    public ChatMessage(SonMessage message) {
        msgId = message.getId();
        userName = message.getUserName();
        body = message.getBody();
        time = System.currentTimeMillis();
    }

    /** A system row has no body: it gets an empty one, so rows can be matched by reg token. */
    public void prepare() {
        if (body == null)
            body = new SonMessageBody((String) null, null);
    }

    public Long getMsgId() { return msgId; }
    public void setMsgId(Long msgId) { this.msgId = msgId; }
    public String getUserName() { return userName; }
    public SonMessageBody getBody() { return body; }
    public void setBody(SonMessageBody body) { this.body = body; }
    public MessageState getState() { return state; }
    public void setState(MessageState state) { this.state = state; }
    public int getViewType() { return viewType; }
    public void setViewType(int viewType) { this.viewType = viewType; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public Runnable getAction() { return action; }
    public void setAction(Runnable action) { this.action = action; }
}
