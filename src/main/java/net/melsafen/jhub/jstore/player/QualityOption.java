/*
 * Pairs a selectable track, given as its group and track index, with the Format it plays, so that
 * lists of options can be sorted by height.
 */
package net.melsafen.jhub.jstore.player;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public class QualityOption implements Comparable {
	private DefaultTrackSelector.SelectionOverride override;
	private Format format;

	public QualityOption(DefaultTrackSelector.SelectionOverride override, Format format) {
		this.override = override;
		this.format = format;
	}

	public Format getFormat() {
		return format;
	}

	/**
	 * Options are ordered by ascending format height. For example, 480 against 720 gives -240.
	 */
	@Override
	public int compareTo(Object another) {
		// Throws ClassCastException when compared with anything other than a QualityOption.
		int anotherHeight = ((QualityOption) another).getFormat().height;
		return getFormat().height - anotherHeight;
	}

	public DefaultTrackSelector.SelectionOverride getOverride() {
		return override;
	}
	
}
