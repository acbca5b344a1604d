/*
 * Shows a row of ads as a reversed horizontal carousel that snaps to the end edge. The constructor
 * runs the parent setup and then initDecoration, which subclasses override to change the snap
 * gravity. applyRow sizes the recycler by row style and installs an adapter over the row's
 * filtered ads. That adapter hands holder creation and binding to RowFactory, keyed by each ad's
 * own view type.
 */
package net.melsafen.jhub.viewholder;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonAdsRow;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.snap.GravitySnapHelper;

class AdsRowHolder extends AdsRowHolder2 {

    public AdsRowHolder(View itemView, Object route) {
        super(itemView, route);
        // Runs last in the constructor, so an override in a subclass runs before that subclass's
        // own field initialisers have run.
        initDecoration();
    }

    @Override
    public void setupLayoutManager() {
        // The third argument reverses the layout, so the first ad sits at the far edge and the
        // list grows backwards from it.
        recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true));
    }

    public void initDecoration() {
        GravitySnapHelper snapHelper = new GravitySnapHelper(Gravity.END);
        snapHelper.attachToRecyclerView(recycler);
    }

    @Override
    public int computeMinHeight(SonAdsRow sonAdsRow) {
        // Both styles measure against the screen width less 12 dp and the row height in pixels.
        // HRZ passes 1 as the last factor and adds 69 px, while HRZPR passes 3. Any other style
        // returns 0, which sets no minimum.
        switch (sonAdsRow.getStyle()) {
            case "HRZ":
                return ViewUtils.calculateHeight(5f, 3f, context.getResources().getDisplayMetrics().widthPixels - ViewUtils.dpToPx(12), ViewUtils.dpToPx(sonAdsRow.getHeight()), 1f) + 69;
            case "HRZPR":
                return ViewUtils.calculateHeight(5f, 3f, context.getResources().getDisplayMetrics().widthPixels - ViewUtils.dpToPx(12), ViewUtils.dpToPx(sonAdsRow.getHeight()), 3f);
        }
        return 0;
    }

    @Override
    public void applyRow(SonAdsRow sonAdsRow) {
        recycler.setMinimumHeight(computeMinHeight(sonAdsRow));
        recycler.setAdapter(new AdsRowHolder.AdsRowAdapter(sonAdsRow.filterAdsStyle(), sonAdsRow.getHeight()));
    }

    protected class AdsRowAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private List<SonAds> ads;
        private Integer rowHeight;

        public AdsRowAdapter(List<SonAds> ads, Integer rowHeight) {
            this.ads = ads;
            this.rowHeight = rowHeight;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Every holder receives the same row height, so image holders can size themselves to
            // the row.
            RowFactory.bindAdsHolder(holder, ads.get(position), rowHeight);
        }

        @Override
        public int getItemCount() {
            return ads.size();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // context is the enclosing holder's, since this adapter is an inner class.
            return RowFactory.createAlternateAdsHolder(context, parent, viewType);
        }

        @Override
        public int getItemViewType(int position) {
            SonAds currentAds = ads.get(position);
            // Each ad supplies its own view type, which onCreateViewHolder passes on to
            // RowFactory.
            return currentAds.getItemViewType();
        }
    }
}
