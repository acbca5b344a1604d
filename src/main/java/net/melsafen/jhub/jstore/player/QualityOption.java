package net.melsafen.jhub.jstore.player;

import d.b.a.b.b4.k;
import d.b.a.b.d2;

public class QualityOption implements Comparable {
	private k.f_2 override;
	private d2 format;

	public QualityOption(k.f_2 override, d2 format) {
		this.override = override;
		this.format = format;
	}

	public d2 getFormat() {
		return format;
	}

	/**
	 * Options are ordered by ascending format field i. For example, 480 against 720 gives -240.
	 */
	@Override
	public int compareTo(Object another) {
		int anotherHeight = ((QualityOption) another).getFormat().i;
		return getFormat().i - anotherHeight;
	}

	public k.f_2 getOverride() {
		return override;
	}
	
}
