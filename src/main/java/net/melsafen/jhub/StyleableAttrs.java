package net.melsafen.jhub;

import net.melsafen.jhub.charkhune.R;

/**
 * The attribute sets of the app's own views, read by index (see res/values/attrs.xml for the order).
 */
public final class StyleableAttrs {

    public static final int[] XViewPager = R.styleable.XViewPager;
    public static final int[] CustomView = R.styleable.CustomView;
    public static final int[] CustomHorizontalProgresStyle = R.styleable.CustomHorizontalProgresStyle;

    private StyleableAttrs() {
    }

    public static final int[] PlayerAdsView = R.styleable.PlayerAdsView;
    public static final int[] PlayerNextItemView = R.styleable.PlayerNextItemView;
}
