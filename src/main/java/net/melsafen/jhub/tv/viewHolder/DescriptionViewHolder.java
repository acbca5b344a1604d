/*
 * Fills the details pane with a content item's title, its English title as the subtitle, and its
 * description, and hides any of them whose text is empty. Each visible view gets a top margin that
 * places its baseline a fixed distance below the previous view's baseline. Dimensions and font
 * metrics are read once in the constructor. After every title layout change, a pre-draw listener
 * is registered; it lowers line limits and cancels frames until the layout settles, then removes
 * itself.
 */
package net.melsafen.jhub.tv.viewHolder;

import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonContent;

/**
 * Lays out the title, subtitle and description of a content item in the details view.
 * The number of description lines depends on how many lines the title takes.
 */
public class DescriptionViewHolder extends Presenter.ViewHolder {
	private TextView titleView;
	private TextView subtitleView;
	private TextView bodyView;

	private SonContent content;

	private int titleBaseline;
	private int titleBottomMargin;
	private int subtitleBottomMargin;
	private int titleLineSpacing;
	private int bodyLineSpacing;
	private int bodyMaxLinesSingle;
	private int bodyMaxLinesMulti;

	private int titleMaxLines;

	private Paint.FontMetricsInt titleMetrics;
	private Paint.FontMetricsInt subtitleMetrics;
	private Paint.FontMetricsInt bodyMetrics;

	private ViewTreeObserver.OnPreDrawListener preDrawListener;

	public DescriptionViewHolder(View view) {
		super(view);

		titleView = view.findViewById(R.id.lb_details_description_title);
		subtitleView = view.findViewById(R.id.lb_details_description_subtitle);
		bodyView = view.findViewById(R.id.lb_details_description_body);

		// Measure the baseline y-position.
		Paint.FontMetricsInt fmi = measureFontMetrics(titleView);
		// The ascent is negative, so the margin puts the first baseline at the dimension's
		// distance from the top. For example, a 60px dimension with an ascent of -40 gives a 20px
		// margin.
		titleBaseline = view.getResources().getDimensionPixelSize(R.dimen.lb_details_description_title_baseline)
				+ fmi.ascent;

		titleBottomMargin = view.getResources().getDimensionPixelSize(
				R.dimen.lb_details_description_under_title_baseline_margin);
		subtitleBottomMargin = view.getResources().getDimensionPixelSize(
				R.dimen.lb_details_description_under_subtitle_baseline_margin);
		titleLineSpacing = view.getResources().getDimensionPixelSize(R.dimen.lb_details_description_title_line_spacing);
		bodyLineSpacing = view.getResources().getDimensionPixelSize(R.dimen.lb_details_description_body_line_spacing);
		// The body may use 40 lines while the title fits on one line, but only 5 once the title
		// wraps.
		bodyMaxLinesSingle = 40;
		bodyMaxLinesMulti = 5;
		// Kept so that bind can restore the layout's limit after the pre-draw loop has lowered it
		// on an earlier item.
		titleMaxLines = titleView.getMaxLines();

		// The metrics use the text size and typeface as they are now, so later style changes to
		// these views do not reach the margin maths.
		titleMetrics = measureFontMetrics(titleView);
		subtitleMetrics = measureFontMetrics(subtitleView);
		bodyMetrics = measureFontMetrics(bodyView);

		titleView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				registerPreDrawListener();
			}
		});
	}

	private Paint.FontMetricsInt measureFontMetrics(TextView view) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(view.getTextSize());
		paint.setTypeface(view.getTypeface());
		return paint.getFontMetricsInt();
	}

	private void setTopMargin(TextView view, int topMargin) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		lp.topMargin = topMargin;
		view.setLayoutParams(lp);
	}

	/**
	 * Registers a pre-draw listener that adjusts the title and body line limits
	 * before the next draw.
	 */
	public void registerPreDrawListener() {
		// At most one listener is pending at a time, so repeated layout changes do not stack
		// listeners.
		if (preDrawListener != null) {
			return;
		}
		preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Returning false cancels this frame so the changed layout is measured again. The
				// loop stops once the title is down to one line or the subtitle's top is no lower
				// than the height of view.
				if (subtitleView.getVisibility() == View.VISIBLE
						&& subtitleView.getTop() > view.getHeight() && titleView.getLineCount() > 1) {
					// drop a title line while the subtitle is pushed out of view
					titleView.setMaxLines(titleView.getLineCount() - 1);
					return false;
				}
				// A title wrapped onto two or more lines leaves less room, so the body gets the
				// smaller limit.
				int bodyMaxLines = titleView.getLineCount() > 1 ? bodyMaxLinesMulti : bodyMaxLinesSingle;

				// Once the limit already matches, the frame is allowed to draw and the listener
				// removes itself below.
				if (bodyView.getMaxLines() != bodyMaxLines) {
					bodyView.setMaxLines(bodyMaxLines);
					return false;
				}
				unregisterPreDrawListener();

				return true;
			}
		};
		view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
	}

	public void bind(Object item) {
		boolean hasTitle = false;
		boolean hasSubtitle = false;
		boolean hasBody = false;

		// A non-SonContent item throws here. A null item leaves the previous text in place, and
		// visibility is then decided from that old text.
		content = (SonContent) item;
		if (content != null) {

			titleView.setText(content.getTitle());
			subtitleView.setText(content.getTitleEn());
			bodyView.setText(content.getDescription());
		}
		hasTitle = !TextUtils.isEmpty(titleView.getText());
		if (hasTitle) {
			titleView.setVisibility(View.VISIBLE);
			// The added spacing is the target minus the current height plus the current extra, so
			// the line height becomes the target. For example, a height of 50 with an extra of 4
			// and a target of 60 gives 14, and 46 + 14 = 60.
			titleView.setLineSpacing(titleLineSpacing - titleView.getLineHeight() + titleView.getLineSpacingExtra(),
					titleView.getLineSpacingMultiplier());
			// Undoes any line cut the pre-draw loop made for the previously bound item.
			titleView.setMaxLines(titleMaxLines);
		} else {
			titleView.setVisibility(View.GONE);
		}
		setTopMargin(titleView, titleBaseline);

		hasSubtitle = !TextUtils.isEmpty(subtitleView.getText());
		if (hasSubtitle) {
			subtitleView.setVisibility(View.VISIBLE);
			if (hasTitle) {
				// The gap from the title's baseline to the subtitle's baseline equals
				// titleBottomMargin. For example, 30 + (-20) - 8 = 2, and the title descent 8 plus
				// margin 2 plus subtitle ascent 20 makes 30.
				setTopMargin(subtitleView, titleBottomMargin + subtitleMetrics.ascent - titleMetrics.descent);
			} else {
				setTopMargin(subtitleView, 0);
			}
		} else {
			subtitleView.setVisibility(View.GONE);
		}

		hasBody = !TextUtils.isEmpty(bodyView.getText());

		if (hasBody) {
			bodyView.setVisibility(View.VISIBLE);
			bodyView.setLineSpacing(bodyLineSpacing - bodyView.getLineHeight() + bodyView.getLineSpacingExtra(),
					bodyView.getLineSpacingMultiplier());

			if (hasSubtitle) {
				// The body follows the nearest visible view above it, using the same
				// baseline-to-baseline arithmetic as the subtitle.
				setTopMargin(bodyView, bodyMetrics.ascent + subtitleBottomMargin - subtitleMetrics.descent);
			} else if (hasTitle) {
				setTopMargin(bodyView, bodyMetrics.ascent + titleBottomMargin - titleMetrics.descent);
			} else {
				setTopMargin(bodyView, 0);
			}
		} else {
			bodyView.setVisibility(View.GONE);
		}

	}

	/**
	 * Safe to call when nothing is registered, and it clears the field so that
	 * registerPreDrawListener can arm a new listener.
	 */
	public void unregisterPreDrawListener() {
		if (preDrawListener != null) {
			view.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
			preDrawListener = null;
		}
	}

}
