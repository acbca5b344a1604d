/*
 * Base checked exception that the content, network, message and several other exceptions here
 * extend; each constructor passes straight through to Exception.
 */
package net.melsafen.jhub.exception;

public class JHubException extends Exception {

    public JHubException() {
        super();
    }

    public JHubException(String detailMessage) {
        super(detailMessage);
    }

    public JHubException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }

    public JHubException(Throwable cause) {
        super(cause);
    }

}
