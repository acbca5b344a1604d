/*
 * Image button that keeps a checked flag and shows a pause icon when checked and enabled, a play
 * icon when unchecked and enabled, and a separate play icon whenever disabled.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import net.melsafen.jhub.charkhune.R;

public class PlayStopSwitchButton extends androidx.appcompat.widget.AppCompatImageView implements Checkable {

	/**
	 * The constructors leave the drawable that the layout set; the icon first follows this flag on
	 * a setChecked or setEnabled call.
	 */
	boolean checked = false;
	
	public PlayStopSwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PlayStopSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlayStopSwitchButton(Context context) {
		super(context);
	}

	private void updateIcon(boolean enabled, boolean checked) {
		setImageDrawable(enabled ? AppCompatResources.getDrawable(getContext(), checked ? R.drawable.ic_pause_jm : R.drawable.ic_play_arrow_jm) : AppCompatResources.getDrawable(getContext(), R.drawable.ic_play_arrow_de));
	}
	
	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		updateIcon(isEnabled(), isChecked());
	}

	@Override
	public void toggle() {
		setChecked(!isChecked());
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// The icon is rebuilt after super, so isEnabled already returns the new value.
		super.setEnabled(enabled);
		updateIcon(isEnabled(), isChecked());
	}

}
