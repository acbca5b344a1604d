/*
 * Shows a row of ads as a horizontal list that snaps items to the end edge. The constructor sets
 * up the layout manager and the snapping once per holder. Each bind hands the ads and the referrer
 * to a new slot adapter.
 */
package net.melsafen.jhub.viewholder;

import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.ui.adapter.AdsSlotAdapter;
import net.melsafen.jhub.views.snap.GravitySnapHelper;

public class AdsListViewHolder extends AdsGridHolder {

    public AdsListViewHolder(View itemView) {
        super(itemView);
        recyclerView.setHasFixedSize(true);

        // The third argument is reverseLayout, so whether the list runs reversed follows
        // isAutoSpan().
        LinearLayoutManager llm = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, isAutoSpan());
        recyclerView.setLayoutManager(llm);
        // Turning off nested scrolling lets the outer list keep vertical scroll gestures while
        // this one scrolls sideways.
        recyclerView.setNestedScrollingEnabled(false);

        GravitySnapHelper snapHelper = new GravitySnapHelper(Gravity.END);
        snapHelper.attachToRecyclerView(recyclerView);

    }

    @Override
    public void bind(SonAds thumb, final String referrer) {
        super.bind(thumb);

        // A new adapter is created on every bind, so nothing from an earlier ad row is carried
        // over.
        AdsSlotAdapter adapter = new AdsSlotAdapter(context, referrer, thumb);
        recyclerView.setAdapter(adapter);
    }

}
