/*
 * A button that always uses the app's sans typeface, made bold when the layout's android:textStyle
 * attribute reads as 0x1.
 */
package net.melsafen.jhub.tv.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.views.ViewAttributeHelper;

public class TvButton extends Button {
  
  private String textStyleAttr;
  
  public TvButton(Context context) {
    super(context);
    applyTypeface();
  }
  
  public TvButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs);
    applyTypeface();
  }
  
  public TvButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs);
    applyTypeface();
  }

  private void applyTypeface() {
    // The raw attribute string is compared, so only a plain bold value matches; the one-argument
    // constructor never reads attributes and stays regular.
    if (textStyleAttr != null && textStyleAttr.equals("0x1"))
      setTypeface(JHubApp.me.getSansTypeface(), Typeface.BOLD);
    else
      setTypeface(JHubApp.me.getSansTypeface());
  }

  private void readAttributes(Context context, AttributeSet attrs) {
    textStyleAttr = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
    
    // Runs after the super constructor, so the helper works on a fully built button.
    ViewAttributeHelper.applyAttributes(this, context, attrs);
  }
}
