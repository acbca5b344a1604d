/*
 * Base of the response objects in this package, carrying error details, warnings, a premium flag
 * and an item type next to each subclass's own payload. It implements Serializable, so subclasses
 * such as the quest types can be serialized along with it.
 */
package net.melsafen.jhub.json;

import java.io.Serializable;
import java.util.List;

public class SonSuccess implements Serializable {

	private String errorAction;
	private String errorAutoAction;
	private List<SonButton> errorButtons;
	/**
	 * Boxed, so it is null when no code was set; comparing it with == against an int literal
	 * unboxes it.
	 */
	private Integer errorCode;
	private String errorDetail;
	/**
	 * The only primitive field here, so it defaults to 0 rather than null; AccountListActivity
	 * sets it to 20 on a SonAccount to mark its loading placeholder row.
	 */
	private int itemType;
	private Boolean premium;
	/**
	 * Warnings travel separately from the error fields; the ResultTask subclasses in
	 * AccountListActivity override showWarnings with empty bodies.
	 */
	private List<String> warnings;

	public String getErrorAction() {
		return errorAction;
	}

	public String getErrorAutoAction() {
		return errorAutoAction;
	}

	public List<SonButton> getErrorButtons() {
		return errorButtons;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public String getErrorDetail() {
		return errorDetail;
	}

	public int getItemType() {
		return itemType;
	}

	public Boolean getPremium() {
		return premium;
	}

	public List<String> getWarnings() {
		return warnings;
	}

	public void setErrorAction(String errorAction) {
		this.errorAction = errorAction;
	}

	public void setErrorAutoAction(String errorAutoAction) {
		this.errorAutoAction = errorAutoAction;
	}

	public void setErrorButtons(List<SonButton> errorButtons) {
		this.errorButtons = errorButtons;
	}

	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorDetail(String errorDetail) {
		this.errorDetail = errorDetail;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public void setPremium(Boolean premium) {
		this.premium = premium;
	}

	public void setWarnings(List<String> warnings) {
		this.warnings = warnings;
	}

}
