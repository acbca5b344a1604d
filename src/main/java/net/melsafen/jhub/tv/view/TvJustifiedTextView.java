/*
 * A text view that justifies its text through JustifyTextHelper. On a measure it re-runs the
 * justification only when the font settings or the available width differ from the last justified
 * pass. It also re-runs it whenever the text changes once a layout exists. Links in the text stay
 * clickable through a LinkMovementMethod installed at construction.
 */
package net.melsafen.jhub.tv.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.views.justifytext.JustifyTextHelper;

public class TvJustifiedTextView extends TvTextView implements JustifyTextHelper.Justifiable {
  
  /**
   * True while justify runs, so a measure triggered during it returns right after the normal
   * measure instead of justifying again.
   */
  private boolean measuring = false;
  private Typeface lastTypeface = null;
  private float lastTextSize = 0;
  private float lastScaleX = 0;
  private boolean lastFakeBold = false;
  private int lastWidth = 0;
  /**
   * Fixed-size work buffers handed to every justify call and reused instead of being reallocated.
   */
  private int[] glyphWidths = new int[512];
  private int[] glyphOffsets = new int[512];
  private JustifyTextHelper.JustifySpan[] justifySpans = new JustifyTextHelper.JustifySpan[512];
  
  public TvJustifiedTextView(Context context) {
    super(context);
    super.setMovementMethod(new LinkMovementMethod());
  }
  
  public TvJustifiedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Keeps a movement method already given by the attributes or style; the one-argument
    // constructor always installs a new one.
    if (getMovementMethod() == null) {
      super.setMovementMethod(new LinkMovementMethod());
    }
  }
  
  public TvJustifiedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    if (getMovementMethod() == null) {
      super.setMovementMethod(new LinkMovementMethod());
    }
  }
  
  @Override
  public float getMaxProportion() {
    return 10;
  }
  
  @Override
  public TextView getTextView() {
    return this;
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    
    if (measuring) {
      return;
    }
    
    Typeface tf = getTypeface();
    float ts = getTextSize();
    float tsx = getTextScaleX();
    boolean fb = getPaint().isFakeBoldText();
    // When typeface, size, scale, fake-bold and width are all unchanged, nothing is re-justified.
    if (lastTypeface == tf &&
        lastTextSize == ts &&
        lastScaleX == tsx &&
        lastFakeBold == fb &&
        lastWidth == View.MeasureSpec.getSize(widthMeasureSpec)) {
      return;
    }
    
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    // A zero width skips justifying.
    if (width <= 0) {
      return;
    }
    
    // Stored only after the width check, so a zero-width pass leaves the cache untouched and the
    // next measure with a real width still justifies.
    lastTypeface = tf;
    lastTextSize = ts;
    lastScaleX = tsx;
    lastFakeBold = fb;
    lastWidth = width;
    measuring = true;
    try {
      JustifyTextHelper.justify(this, glyphWidths, glyphOffsets, justifySpans);
    } finally {
      measuring = false;
    }
  }
  
  @Override
  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
    
    Layout layout = getLayout();
    if (layout != null) {
      // The cached settings are left as they are, so a text change is justified here rather than
      // by the next measure.
      JustifyTextHelper.justify(this, glyphWidths, glyphOffsets, justifySpans);
    }
  }
}
