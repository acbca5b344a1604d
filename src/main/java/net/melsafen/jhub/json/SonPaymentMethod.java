/*
 * Pairs a method string with a caption. The empty constructor leaves both null for setting one
 * field at a time; the two-argument one sets both at once.
 */
package net.melsafen.jhub.json;

public class SonPaymentMethod {

	public SonPaymentMethod() {

	}

	public SonPaymentMethod(String method, String caption) {
		this.method = method;
		this.caption = caption;
	}

	private String method;
	private String caption;

	public String getCaption() {
		return caption;
	}

	public String getMethod() {
		return method;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setMethod(String method) {
		this.method = method;
	}

}
