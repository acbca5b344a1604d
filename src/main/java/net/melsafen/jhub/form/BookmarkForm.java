/*
 * Holds the bookmark title entered in a dialog; its single field carries annotations giving its
 * view id and marking it required with a label, and plain accessors expose it.
 */
package net.melsafen.jhub.form;

import android.app.Dialog;

import lib.core.binding.TextField;
import lib.core.form.DialogForm;
import lib.core.validation.Validate;

import net.melsafen.jhub.charkhune.R;

public class BookmarkForm extends DialogForm {
	@TextField(viewid = R.id.bookmark)
	@Validate(required = true, labelId = R.string.bookmark_title)
	private String bookmarkTitle;

	public BookmarkForm(Dialog view) {
		super(view);
	}

	public String getBookmarkTitle() {
		return bookmarkTitle;
	}

	public void setBookmarkTitle(String bookmarkTitle) {
		this.bookmarkTitle = bookmarkTitle;
	}

}
