/*
 * Builds a drop-down popup with two lists of quality rows, video then audio, each led by a row for
 * a null option. show inflates the rows through createQualityItem and checks the rows whose option
 * matches the current selection via isSameQuality. It then positions the popup above the anchor
 * after a short delay. Each section tracks its checked row in a field, so a click moves the check
 * mark and reports the option, or null, to the listener from the latest show call. dismiss drops
 * the popup so the next show builds it anew.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.player.QualityOption;
import net.melsafen.jhub.util.ViewUtils;

public class VideoQualityPopup {
	private QualityListener		listener		= null;
	private LayoutInflater		inflater		= null;
	private PopupWindow			popup			= null;
	/**
	 * Set by show and cleared by dismiss; it becomes true before the delayed display actually
	 * happens.
	 */
	private boolean				showing			= false;
	/**
	 * Checked row of each section; both the click handlers and createQualityItem write these
	 * fields.
	 */
	private View				selectedVideoView;
	private View				selectedAudioView;

	public interface QualityListener {
		void onVideoQualitySelected(QualityOption info);

		void onAudioQualitySelected(QualityOption info);
	}

	public VideoQualityPopup(Context context, LayoutInflater inflater) {
		this.inflater = inflater;
	}

	/**
	 * Inflates one row into parent without attaching it, labels it, and wires a click handler
	 * chosen by section. When selected is true, the check is shown and the row is recorded as the
	 * section's checked row.
	 */
	private View createQualityItem(Context context, final QualityOption option, ViewGroup parent, final boolean isVideo,
			boolean selected) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(net.melsafen.jhub.charkhune.R.layout.row_quality, parent, false);
		final TextView textView = (TextView) view.findViewById(net.melsafen.jhub.charkhune.R.id.text1);
		if (option == null) {
			textView.setText("خودکار");
			view.setOnClickListener(isVideo ? new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The previous row's check is hidden before this row's is shown, so the mark
					// moves instead of piling up.
					if(selectedVideoView != null)
						selectedVideoView.findViewById(R.id.check).setVisibility(View.INVISIBLE);
					selectedVideoView = v;
					selectedVideoView.findViewById(R.id.check).setVisibility(View.VISIBLE);
					listener.onVideoQualitySelected(null);
				}
			}:new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(selectedAudioView != null)
						selectedAudioView.findViewById(R.id.check).setVisibility(View.INVISIBLE);
					selectedAudioView = v;
					selectedAudioView.findViewById(R.id.check).setVisibility(View.VISIBLE);
					listener.onAudioQualitySelected(null);
				}
			});
		} else {
			// The label is the format's height passed through formatSize.
			textView.setText(ViewUtils.formatSize((long) option.getFormat().height));
			view.setOnClickListener(isVideo ? new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(selectedVideoView != null)
						selectedVideoView.findViewById(R.id.check).setVisibility(View.INVISIBLE);
					selectedVideoView = v;
					selectedVideoView.findViewById(R.id.check).setVisibility(View.VISIBLE);
					listener.onVideoQualitySelected(option);
				}
			}:new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(selectedAudioView != null)
						selectedAudioView.findViewById(R.id.check).setVisibility(View.INVISIBLE);
					selectedAudioView = v;
					selectedAudioView.findViewById(R.id.check).setVisibility(View.VISIBLE);
					listener.onAudioQualitySelected(option);
				}
			});
		}
		
		View check = view.findViewById(R.id.check);
		if(selected) {
			check.setVisibility(View.VISIBLE);
			if(isVideo)selectedVideoView = view;else selectedAudioView=view;
		}else {
			check.setVisibility(View.INVISIBLE);
		}

		return view;
	}
	
	/**
	 * Two nulls match, so the first row is checked when no quality is selected. Otherwise only the
	 * format's heights are compared.
	 */
	private boolean isSameQuality(QualityOption one, QualityOption two) {
		if( one == null && two == null) {
			return true;
		} else if(one == null || two == null) {
			return false;
		} else if(one.getFormat().height != two.getFormat().height) {
				return false;
		}
		return true;
	}

	public synchronized void dismiss() {
		showing = false;
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}
	}

	public synchronized void show(final View anchor, List<QualityOption> videoQualities, QualityOption selectedVideoQuality,
			List<QualityOption> audioQualities, QualityOption selectedAudioQuality, final QualityListener listener) {
		// The listener and flag are replaced even when a popup already exists, but the rows are
		// not rebuilt, so new lists or selections passed at that point are ignored.
		this.listener = listener;
		this.showing = true;
		if (popup != null)
			return;

		final View content = inflater.inflate(net.melsafen.jhub.charkhune.R.layout.video_quality_drop_down, null);

		final float scale = anchor.getContext().getResources().getDisplayMetrics().density;
		// 150dp in pixels; at density 2 the popup is 300 px wide.
		int pixels = (int) (scale * 150);

		popup = new PopupWindow(content, pixels, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popup.setAnimationStyle(net.melsafen.jhub.charkhune.R.style.Animation_DropDownUp);
		
		LinearLayout linVideoQualities = (LinearLayout) content.findViewById(R.id.linVideoQualities);
		View qualityItem = createQualityItem(content.getContext(), null, linVideoQualities, true, isSameQuality(null, selectedVideoQuality));
		linVideoQualities.addView(qualityItem);
		for (QualityOption option : videoQualities) {
			qualityItem = createQualityItem(content.getContext(), option, linVideoQualities, true, isSameQuality(option, selectedVideoQuality));
			linVideoQualities.addView(qualityItem);
		}

		LinearLayout linAudioQualities = (LinearLayout) content.findViewById(R.id.linAudioQualities);
		qualityItem = createQualityItem(content.getContext(), null, linAudioQualities, false, isSameQuality(null, selectedAudioQuality));
		linAudioQualities.addView(qualityItem);
		for (QualityOption option : audioQualities) {
			qualityItem = createQualityItem(content.getContext(), option, linAudioQualities, false, isSameQuality(option, selectedAudioQuality));
			linAudioQualities.addView(qualityItem);
		}

		// Measuring at that exact width with unbounded height gives the content height used below
		// to place the popup above the anchor.
		content.measure(View.MeasureSpec.makeMeasureSpec(pixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		popup.setAnimationStyle(net.melsafen.jhub.charkhune.R.style.Animation_DropDownUp_vertical);
		// The runnable checks popup again because dismiss may run during the 10 ms delay.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (popup == null)
					return;
				// This lines up the right edges and sits the popup above the anchor. For a 100x48
				// px anchor, a 300 px popup and 400 px content, x = 100 - 300 = -200 and y = -48 -
				// 400 + 5 = -443.
				popup.showAsDropDown(anchor, anchor.getWidth() - popup.getWidth(), -anchor.getHeight() - content.getMeasuredHeight() + 5);
			}
		}, 10);
	}

	public boolean isShowing() {
		return showing;
	}

}
