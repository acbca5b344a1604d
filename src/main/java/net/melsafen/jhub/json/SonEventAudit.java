/*
 * Bundles a date with optional references to a SonAccountRow, SonAds, SonBought, SonReview,
 * SonItem and SonWiki, each set and read independently through plain accessors.
 */
package net.melsafen.jhub.json;

public class SonEventAudit extends SonSuccess {

	private SonAccountRow accountRow;
	private SonAds ads;
	private SonBought bought;
	/**
	 * Stored under the name comment though its type is SonReview; getComment and setComment use
	 * that name.
	 */
	private SonReview comment;
	/**
	 * A raw Long with no unit conversion; like the other fields it reads null until set.
	 */
	private Long date;
	private SonItem item;
	private SonWiki wiki;

	public SonAccountRow getAccountRow() {
		return accountRow;
	}

	public SonAds getAds() {
		return ads;
	}

	public SonBought getBought() {
		return bought;
	}

	public SonReview getComment() {
		return comment;
	}

	public Long getDate() {
		return date;
	}

	public SonItem getItem() {
		return item;
	}

	public SonWiki getWiki() {
		return wiki;
	}

	public void setAccountRow(SonAccountRow accountRow) {
		this.accountRow = accountRow;
	}

	public void setAds(SonAds ads) {
		this.ads = ads;
	}

	public void setBought(SonBought bought) {
		this.bought = bought;
	}

	public void setComment(SonReview comment) {
		this.comment = comment;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	public void setItem(SonItem item) {
		this.item = item;
	}

	public void setWiki(SonWiki wiki) {
		this.wiki = wiki;
	}

}
