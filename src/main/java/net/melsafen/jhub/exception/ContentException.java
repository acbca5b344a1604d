/*
 * JHubException carrying a message, optionally together with the cause that triggered it.
 */
package net.melsafen.jhub.exception;

public class ContentException extends JHubException {

    public ContentException(String detailMessage) {
        super(detailMessage);
    }

    public ContentException(String message, Throwable cause) {
        super(message, cause);
    }

}
