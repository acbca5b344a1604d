/*
 * Shows a narrow vertical seek bar popup below an anchor, with an optional text label picked from
 * a list by the current progress. show builds the popup once. setVolume and setSeekListener then
 * act on its content, and do nothing while no popup exists. hide dismisses the popup and clears
 * the reference, so the next show inflates a new one.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.util.ViewUtils;
import app.download.logging.LoggerFactory;

public class VolumePopup {
	static LoggerFactory.Logger		logger		= LoggerFactory.getInstance().getLogger("VolumePopupWindow");
	private LayoutInflater				inflater	= null;
	private PopupWindow					popup		= null;
	private boolean						showing	= false;
	/**
	 * When present, this list is indexed by progress, so it needs an entry for every value from 0
	 * to max.
	 */
	private List<String>			labels		= null;

	public VolumePopup(Context context, LayoutInflater inflater) {
		this.inflater = inflater;
	}
	
	private void setIntervalText(int index) {
		if(labels != null) {
			getIntervalView().setText(labels.get(index));
		}
	}

	private TextView getIntervalView() {
		return (TextView) popup.getContentView().findViewById(R.id.interval);
	}

	private View getSeekBarView() {
		return popup.getContentView().findViewById(R.id.vol_seek_bar);
	}

	public synchronized void hide() {
		logger.debug("hide seek..");
		showing = false;
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}
	}
	
	public void setVolume(int progress, int max) {
		if (popup != null) {
			SeekBar volSeekBar = (SeekBar) getSeekBarView();
			// Max is set before progress so that a progress above the old max is not clamped.
			volSeekBar.setMax(max);
			volSeekBar.setProgress(progress);
			setIntervalText(progress);
		}
	}

	public synchronized void show(View anchor, int progress, int max, SeekBar.OnSeekBarChangeListener listener) {
		show(anchor, progress, max, listener, null);
	}

	public synchronized void show(View anchor, int progress, int max, SeekBar.OnSeekBarChangeListener listener, List<String> labels) {
		logger.debug("show seek..");
		this.labels = labels;
		showing = true;
		// A second show while the popup is open only swaps the labels and the flag; the progress,
		// max and listener passed then are not applied.
		if (popup != null)
			return;

		View content = inflater.inflate(R.layout.pw_seek, null, false);

		popup = new PopupWindow(content, ViewUtils.dpToPx(40), ViewUtils.dpToPx(250), false);
		popup.setAnimationStyle(R.style.Animation_DropDownUp_vertical);
		popup.showAsDropDown(anchor, 0, 5);
		
		// Without labels the label view stays hidden for the life of this popup, since later calls
		// only set its text when labels exist.
		if(labels == null) {
			getIntervalView().setVisibility(View.GONE);
		}

		setVolume(progress, max);
		
		setSeekListener(listener);
	}

	public void setSeekListener(final SeekBar.OnSeekBarChangeListener listener) {
		if (popup != null) {
			SeekBar volControl = (SeekBar) getSeekBarView();
			// The wrapper updates the label before forwarding each change to the caller's
			// listener.
			volControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
					setIntervalText(progress);
					listener.onProgressChanged(seekBar, progress, b);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					listener.onStartTrackingTouch(seekBar);
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					listener.onStopTrackingTouch(seekBar);
				}

			});
		}
	}

	public boolean isShowing() {
		return showing;
	}


}
