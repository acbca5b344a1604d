/*
 * Activity-backed form holding one verification code string, read and written through plain
 * accessors.
 */
package net.melsafen.jhub.form;

import android.app.Activity;

import lib.core.binding.PatternTextField;
import lib.core.form.ActivityForm;
import lib.core.validation.Validate;

import net.melsafen.jhub.charkhune.R;

public class MtnVerifyForm extends ActivityForm {

	/**
	 * Uses the same input view id as the mobile form, but its validation also sets minlen to 4
	 * besides required.
	 */
	@PatternTextField(viewid = R.id.editInputText, persian = false, pattern = "")
	@Validate(required = true, labelId = R.string.mtn_verify_code, minlen = 4)
	private String mtnCode;

	public MtnVerifyForm(Activity view) {
		super(view);
	}

	public String getMtnCode() {
		return mtnCode;
	}

	public void setMtnCode(String mtnCode) {
		this.mtnCode = mtnCode;
	}


}
