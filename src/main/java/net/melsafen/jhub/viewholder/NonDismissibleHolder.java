/*
 * Ad list holder identical to AdsListViewHolder except that isAutoSpan returns false.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

public class NonDismissibleHolder extends AdsListViewHolder {
    public NonDismissibleHolder(View itemView) {
        super(itemView);
    }

    @Override
    public boolean isAutoSpan() {
        return false;
    }
}
