/*
 * Seek bar on a 0 to 100 scale that snaps progress down to steps of 10 and colors the track and
 * thumb by the band the value falls in.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import net.melsafen.jhub.charkhune.R;

public class ReviewCompatSeekBar extends CompatSeekBar {

	public ReviewCompatSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public ReviewCompatSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ReviewCompatSeekBar(Context context) {
		super(context);
		init();
	}

	private void init() {
		// This listener does the snapping; a listener set later with setOnSeekBarChangeListener
		// replaces it.
		setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Integer division floors the value, so 57 becomes 50. setProgress(50) calls back
				// once more, where 50 maps to itself, so the repeat stops there.
				int step = progress / 10;
				progress = step * 10;
				setProgress(progress);
				
				setProgressColor(progress);


			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}
	
	private void setProgressColor(int progress) {
		int defaultColor = ContextCompat.getColor(getContext(), R.color.gray_400);
		// Bands: above 80 green, above 60 lime, above 40 yellow, above 20 orange, otherwise red;
		// so 60 is yellow and 70 is lime.
		int progressColor = progress > 80 ? ContextCompat.getColor(getContext(), R.color.rating_green) :
				(progress > 60 ? ContextCompat.getColor(getContext(), R.color.rating_lime) :
						(progress > 40 ? ContextCompat.getColor(getContext(), R.color.rating_yellow) :
								(progress > 20 ? ContextCompat.getColor(getContext(), R.color.rating_orange) : ContextCompat.getColor(getContext(), R.color.rating_red))));
		
		getProgressDrawable().mutate().setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);

		// getThumb exists only from API 16.
		if (Build.VERSION.SDK_INT >= 16) {
			if (getThumb() != null)
				getThumb().mutate().setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);

		}

		// For a LayerDrawable, layer 0 is tinted gray, so only the later layers carry the band
		// color.
		if (!(getProgressDrawable().mutate() instanceof LayerDrawable)) return;

		LayerDrawable ld = (LayerDrawable) getProgressDrawable().mutate();
		try{
			Drawable gradientDrawable = ld.getDrawable(0);
			gradientDrawable.setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);
		} catch (Exception e){

		}

	}

	@Override
	public void applyTint(AttributeSet attrs) {
		super.applyTint(attrs);
		// The bar starts at 60, which is drawn yellow.
		incrementProgressBy(10);
		setMax(100);
		setProgress(60);
		setProgressColor(getProgress());
	}

}
