/*
 * An edit text that always uses the app's sans typeface, in bold when android:textStyle in the
 * layout reads as 0x1, and passes its layout attributes to ViewAttributeHelper.
 */
package net.melsafen.jhub.tv.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.views.ViewAttributeHelper;

public class TvCustomEditText extends EditText {
  
  private String textStyleAttr;
  
  public TvCustomEditText(Context context) {
    super(context);
    applyTypeface();
  }
  
  public TvCustomEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs);
    applyTypeface();
  }
  
  public TvCustomEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs);
    applyTypeface();
  }

  private void applyTypeface() {
    // textStyleAttr stays null for the one-argument constructor or when the attribute is absent,
    // and either case selects the regular face.
    if (textStyleAttr != null && textStyleAttr.equals("0x1"))
      setTypeface(JHubApp.me.getSansTypeface(), Typeface.BOLD);
    else
      setTypeface(JHubApp.me.getSansTypeface());
  }

  private void readAttributes(Context context, AttributeSet attrs) {
    // Reads the raw XML value, so attrs must not be null here.
    textStyleAttr = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
    
    ViewAttributeHelper.applyAttributes(this, context, attrs);
  }
}
