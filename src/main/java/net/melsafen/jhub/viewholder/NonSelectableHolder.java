/*
 * A grid holder that turns off the inherited selectable flag right after the parent constructor
 * runs.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

public class NonSelectableHolder extends AdsGridHolder {
    public NonSelectableHolder(View rootView) {
        super(rootView);
        this.selectable = false;
    }
}
