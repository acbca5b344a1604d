/*
 * JHubException whose only constructor takes a detail message.
 */
package net.melsafen.jhub.exception;

public class MessageException extends JHubException {

    public MessageException(String detailMessage) {
        super(detailMessage);
    }

}
