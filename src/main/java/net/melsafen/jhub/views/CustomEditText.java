/*
 * Edit text that takes its font the same way as CustomButton, and also reports itself as not
 * autofillable.
 */
package net.melsafen.jhub.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText whose font comes from XML attributes through ViewAttributeHelper. The code-only
 * constructor applies none.
 */
public class CustomEditText extends AppCompatEditText {

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context, attrs);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyFont(context, attrs);
	}

	private void applyFont(Context context, AttributeSet attrs) {
        ViewAttributeHelper.applyFont(this, context, attrs);
	}

    @Override
    @TargetApi(26)
    public int getAutofillType() {
        return View.AUTOFILL_TYPE_NONE;
    }
}
