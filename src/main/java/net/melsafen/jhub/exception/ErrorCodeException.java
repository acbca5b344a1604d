/*
 * Checked exception carrying an Integer code, possibly null, and no message.
 */
package net.melsafen.jhub.exception;

public class ErrorCodeException extends Exception {

	private Integer code;

	public ErrorCodeException(Integer code) {
		super();
		this.code = code;
	}
	
	public Integer getCode() {
		return code;
	}
}
