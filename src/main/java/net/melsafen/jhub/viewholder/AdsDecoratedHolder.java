/*
 * A variant of the ads row holder whose carousel snaps items to the centre instead of the end, by
 * overriding the decoration hook that the parent constructor calls.
 */
package net.melsafen.jhub.viewholder;

import android.view.Gravity;
import android.view.View;

import net.melsafen.jhub.views.snap.GravitySnapHelper;

class AdsDecoratedHolder extends AdsRowHolder {

    public AdsDecoratedHolder(View itemView, Object route) {
        super(itemView, route);
    }

    @Override
    public void initDecoration() {
        GravitySnapHelper snapHelper = new GravitySnapHelper(Gravity.CENTER);
        snapHelper.attachToRecyclerView(recycler);
    }
}
