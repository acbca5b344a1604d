/*
 * Checked exception holding just a message, outside the JHubException hierarchy.
 */
package net.melsafen.jhub.exception;

public class SimpleMessageException extends Exception {

	public SimpleMessageException(String message) {
		super(message);
	}

}
