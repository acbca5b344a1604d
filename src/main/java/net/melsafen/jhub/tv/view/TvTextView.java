/*
 * Text view extended by the resizing and justified views here; every constructor applies the app's
 * sans typeface, bold when the layout's android:textStyle value reads as 0x1.
 */
package net.melsafen.jhub.tv.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import net.melsafen.jhub.JHubApp;

public class TvTextView extends TextView {
  
  /**
   * Starts empty, but readAttributes replaces it with null when the attribute is absent, hence the
   * null check in applyTypeface.
   */
  private String textStyleAttr = "";
  
  public TvTextView(Context context) {
    super(context);
    applyTypeface();
  }
  
  public TvTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(attrs);
    applyTypeface();
  }
  
  public TvTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(attrs);
    applyTypeface();
  }

  private void applyTypeface() {
    if (textStyleAttr != null && textStyleAttr.equals("0x1"))
      setTypeface(JHubApp.me.getSansTypeface(), Typeface.BOLD);
    else
      setTypeface(JHubApp.me.getSansTypeface());
  }

  private void readAttributes(AttributeSet attrs) {
    textStyleAttr = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
  }
}
