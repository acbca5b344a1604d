/*
 * Ad holder that adds nothing to AdsHolder2 and only passes its view through.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

public class AdsBaseHolder extends AdsHolder2 {

    public AdsBaseHolder(View view) {
        super(view);
    }
}
