/*
 * Unchecked exception for this app that carries only a message.
 */
package net.melsafen.jhub.exception;

public class JHubRuntimeException extends RuntimeException {

    public JHubRuntimeException(String detailMessage) {
        super(detailMessage);
    }

}
