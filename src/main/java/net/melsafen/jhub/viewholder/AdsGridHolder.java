/*
 * Shows a list of ads as a grid inside a card. bind creates a new card adapter and a grid layout
 * manager. The column count is the screen width divided by the store item width, rounded and at
 * least one. bind then installs the span lookup, which reads view types back from that adapter. A
 * tap anywhere in the grid opens the bound ads, through a touch listener registered once in the
 * constructor.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.ui.TapGestureListener;
import net.melsafen.jhub.ui.adapter.AdsCardAdapter;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.WrapAbleRtlGridLayoutManager;

public class AdsGridHolder extends BaseAdsHolder {

    // view types 1 and 2 take two spans (or all spans when the grid has fewer), 805 takes one
    protected GridLayoutManager.SpanSizeLookup gridSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            int viewType = getAdsAdapter().getItemViewType(position);
            switch (viewType) {
                case 1:
                case 2:
                    // Capping at the span count keeps a two-span item valid on a one-column grid,
                    // where two spans would exceed the row.
                    return Math.min(2, ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
                case 805:
                    return 1;
            }
            return 0;
        }
    };

    protected RecyclerView recyclerView;

    public AdsGridHolder(View itemView) {
        super(itemView);
        recyclerView = itemView.findViewById(R.id.ads_recycler);
        recyclerView.addOnItemTouchListener(new TapGestureListener(context, new TapGestureListener.TapListener() {
            @Override
            public void onTap() {
                // Reads the holder's ads field at tap time, so the single listener made here
                // follows every later bind.
                ViewUtils.openAds(context, ads, false);
            }
        }));
    }

    /**
     * The span lookup goes through this cast, so whatever adapter is set on the recycler must be
     * an AdsAdapter.
     */
    protected net.melsafen.jhub.ui.adapter.AdsAdapter getAdsAdapter() {
        return (net.melsafen.jhub.ui.adapter.AdsAdapter) recyclerView.getAdapter();
    }

    public boolean isAutoSpan() {
        return true;
    }

    public void bind(SonAds ads, String theme) {
        super.bind(ads);
        // Example: a 1080 px wide screen with 360 px items gives round(3.0) = 3 columns, and 300
        // px items give round(3.6) = 4. A screen narrower than half an item still gets 1.
        int spanCount = (int) Math.max(1, Math.round(context.getResources().getDisplayMetrics().widthPixels / (float) context.getResources().getDimensionPixelSize(R.dimen.store_recycler_items_width)));
        AdsCardAdapter adapter = new AdsCardAdapter(context, theme, ads);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new WrapAbleRtlGridLayoutManager(context, spanCount));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
        ((WrapAbleRtlGridLayoutManager) recyclerView.getLayoutManager()).setSpanSizeLookup(gridSpanSizeLookup);
    }
}
