/*
 * Shrinks a text view's text to a minimum size once it fills every allowed line, and restores the
 * default size otherwise. Each onMeasure first resets size, line spacing and vertical padding to
 * the values captured on the first measure, then measures and checks whether the layout is full.
 * It then applies either the shrunk or the default settings, and measures again only if something
 * changed.
 */
package net.melsafen.jhub.tv.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;

import androidx.core.widget.TextViewCompat;
import androidx.leanback.R;

class ResizingTextView extends TvTextView {
	
	/**
	 * Set on the first onMeasure; the default fields below are captured only then, so sizes
	 * applied here later never overwrite them.
	 */
	private boolean initialized = false;
	private int defaultTextSize;
	private float defaultLineSpacing;
	private boolean resizeLineSpacing;
	private int defaultPaddingTop;
	private int defaultPaddingBottom;
	private int extraPaddingTop;
	private int extraPaddingBottom;
	/**
	 * Bit 1 enables resizing; it defaults to 1 when the attribute is absent.
	 */
	private int resizeFlags;
	/**
	 * In pixels; -1 means no minimum was given, and then the text size is never changed.
	 */
	private int minTextSize;
	
	public ResizingTextView(Context context) {
		this(context, null);
	}
	
	public ResizingTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}
	
	public ResizingTextView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}
	
	public ResizingTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.lbResizingTextView, defStyle, defStyleRes);
		try {
			resizeFlags = typedArray.getInt(1, 1);
			minTextSize = typedArray.getDimensionPixelSize(4, -1);
			resizeLineSpacing = typedArray.getBoolean(0, false);
			extraPaddingTop = typedArray.getDimensionPixelOffset(3, 0);
			extraPaddingBottom = typedArray.getDimensionPixelOffset(2, 0);
		} finally {
			typedArray.recycle();
		}
	}
	
	/**
	 * Changes only top and bottom, keeping the start/end or left/right padding already set,
	 * depending on which form the view uses.
	 */
	private void setVerticalPadding(int paddingTop, int paddingBottom) {
		if (isPaddingRelative()) {
			setPaddingRelative(getPaddingStart(), paddingTop, getPaddingEnd(), paddingBottom);
		} else {
			setPadding(getPaddingLeft(), paddingTop, getPaddingRight(), paddingBottom);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!initialized) {
			defaultTextSize = (int) getTextSize();
			defaultLineSpacing = getLineSpacingExtra();
			defaultPaddingTop = getPaddingTop();
			defaultPaddingBottom = getPaddingBottom();
			initialized = true;
		}
		
		boolean needsInvalidate = false;
		boolean overflow = false;
		
		// Resetting before measuring makes the overflow test see the layout at default size;
		// otherwise a shrunk size would stick once applied.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
		setLineSpacing(defaultLineSpacing, getLineSpacingMultiplier());
		setVerticalPadding(defaultPaddingTop, defaultPaddingBottom);
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// The text is resized once it fills all of its max lines
		Layout layout = getLayout();
		if (layout != null && (resizeFlags & 1) > 0) {
			int lineCount = layout.getLineCount();
			int maxLines = getMaxLines();
			// Single-line views never count as overflowing. With maxLines 3, a layout of 3 lines
			// counts as full.
			overflow = maxLines > 1 && lineCount == maxLines;
		}
		
		int textSize = (int) getTextSize();
		
		if (overflow) {
			if (minTextSize != -1 && textSize != minTextSize) {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
				needsInvalidate = true;
			}
			
			// Adds back the height lost by shrinking: default size 40, minimum 30 and default
			// spacing 4 give 14 pixels of extra spacing.
			float extraLineSpacing = defaultLineSpacing + defaultTextSize - minTextSize;
			if (resizeLineSpacing && getLineSpacingExtra() != extraLineSpacing) {
				setLineSpacing(extraLineSpacing, getLineSpacingMultiplier());
				needsInvalidate = true;
				
			}
			
			int paddingTop = defaultPaddingTop + extraPaddingTop;
			int paddingBottom = defaultPaddingBottom + extraPaddingBottom;
			if (getPaddingTop() != paddingTop || getPaddingBottom() != paddingBottom) {
				setVerticalPadding(paddingTop, paddingBottom);
				needsInvalidate = true;
				
			}
		} else {
			if (minTextSize != -1 && textSize != defaultTextSize) {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
				needsInvalidate = true;
			}
			
			if (resizeLineSpacing && getLineSpacingExtra() != defaultLineSpacing) {
				setLineSpacing(defaultLineSpacing, getLineSpacingMultiplier());
				needsInvalidate = true;
			}
			
			if (getPaddingTop() != defaultPaddingTop || getPaddingBottom() != defaultPaddingBottom) {
				setVerticalPadding(defaultPaddingTop, defaultPaddingBottom);
				needsInvalidate = true;
				
			}
		}
		
		// Measures a second time only when some setting changed, so the reported size matches the
		// new text size, spacing or padding.
		if (needsInvalidate) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	public void setCustomSelectionActionModeCallback(ActionMode.Callback callback) {
		super.setCustomSelectionActionModeCallback(TextViewCompat.wrapCustomSelectionActionModeCallback(this, callback));
	}
}
