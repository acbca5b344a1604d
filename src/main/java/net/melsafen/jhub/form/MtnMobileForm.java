/*
 * Activity-backed form holding a single mobile number string; its annotations name the input view,
 * set the persian flag to false and mark the value required under the mtn_mobile_no label.
 */
package net.melsafen.jhub.form;

import android.app.Activity;

import lib.core.binding.PatternTextField;
import lib.core.form.ActivityForm;
import lib.core.validation.Validate;

import net.melsafen.jhub.charkhune.R;

public class MtnMobileForm extends ActivityForm {

	public MtnMobileForm(Activity view) {
		super(view);
	}

	@PatternTextField(viewid = R.id.editInputText, persian = false, pattern = "")
	@Validate(required = true, labelId = R.string.mtn_mobile_no)
	private String mobileNo;

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

}
