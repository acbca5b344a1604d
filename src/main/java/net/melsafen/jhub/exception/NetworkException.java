/*
 * JHubException built from a message plus the underlying cause.
 */
package net.melsafen.jhub.exception;

public class NetworkException extends JHubException {

    public NetworkException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }

}
