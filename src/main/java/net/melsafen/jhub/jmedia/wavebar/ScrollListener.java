/*
 * Callback taking a ScrollViewExt along with its new and old x and y scroll offsets.
 */
package net.melsafen.jhub.jmedia.wavebar;

public interface ScrollListener {
    void onScrollChanged(ScrollViewExt scrollView,
            int x, int y, int oldx, int oldy);

}
