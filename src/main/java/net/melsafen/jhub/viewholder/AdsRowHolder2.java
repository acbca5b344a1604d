/*
 * Shows a titled row of ads side by side in a nested RecyclerView. bind shows or hides the title
 * and description, then applyRow sets the row's minimum height from the row data, installs a fresh
 * AdsAdapter and sets the span count to the number of ads. The adapter hands the creation and
 * binding of each ad to RowFactory, chosen by that ad's view type, and gives every ad the same
 * computed width.
 */
package net.melsafen.jhub.viewholder;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonAdsRow;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.RtlGridItemDecoration;
import net.melsafen.jhub.views.RtlGridLayoutManager;

class AdsRowHolder2 extends BaseViewHolder {

    protected RecyclerView recycler;
    private TextView titleView;
    private TextView subtitleView;
    private LinearLayout titleLine;
    private Object data;

    public AdsRowHolder2(View itemView, Object data) {
        super(itemView);
        this.data = data;
        titleView = this.itemView.findViewById(R.id.textTitle);
        subtitleView = this.itemView.findViewById(R.id.textSubTitle);
        titleLine = this.itemView.findViewById(R.id.titleLine);
        View btnView = this.itemView.findViewById(R.id.btnMore);
        // The more button is hidden for every row of this kind and nothing here shows it again.
        btnView.setVisibility(View.GONE);

        recycler = itemView.findViewById(R.id.horizontal_recycler);
        // setupLayoutManager is public and is called from the constructor, so an override runs
        // before the subclass's own fields are set. It must install an RtlGridLayoutManager,
        // because applyRow casts to that type.
        setupLayoutManager();
        recycler.setHasFixedSize(true);
        recycler.setNestedScrollingEnabled(false);

        // The decoration is added once here rather than in bind, so rebinding a recycled row does
        // not stack decorations.
        RtlGridItemDecoration itemDecoration = new RtlGridItemDecoration();

        recycler.addItemDecoration(itemDecoration);

    }

    public void setupLayoutManager() {
        recycler.setLayoutManager(new RtlGridLayoutManager(context, 1));
    }

    public void bind(SonAdsRow adsRow) {
        // The title line stays visible if either text is non-empty. For example, an empty title
        // with a description keeps the line and shows only the subtitle.
        if ((adsRow.getTitle() != null && !adsRow.getTitle().isEmpty())
                || (adsRow.getDesc() != null && !adsRow.getDesc().isEmpty())) {
            titleLine.setVisibility(View.VISIBLE);
        } else {
            titleLine.setVisibility(View.GONE);
        }

        if (adsRow.getTitle() != null && !adsRow.getTitle().isEmpty()) {
            titleView.setText(adsRow.getTitle());
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (adsRow.getDesc() != null && !adsRow.getDesc().isEmpty()) {
            subtitleView.setText(adsRow.getDesc());
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        applyRow(adsRow);
    }

    public int computeItemWidth(SonAdsRow adsRow) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Splits the screen width evenly among the ads and then subtracts 12dp; for example,
        // 1080px across 3 ads gives 360px less 12dp in pixels. The ad list must not be empty,
        // because its size is the divisor.
        return metrics.widthPixels / adsRow.getAds().size() - ViewUtils.dpToPx(12);
    }

    public int computeMinHeight(SonAdsRow adsRow) {
        return ViewUtils.dpToPx(adsRow.getHeight());
    }

    public void applyRow(SonAdsRow adsRow) {
        recycler.setMinimumHeight(computeMinHeight(adsRow));
        // The span count equals the number of ads, so all of them share a single line of equal
        // columns.
        recycler.setAdapter(new AdsAdapter(adsRow.filterAdsStyle(), computeItemWidth(adsRow)));
        ((RtlGridLayoutManager) recycler.getLayoutManager()).setSpanCount(adsRow.getAds().size());
    }

    /**
     * Delegates creation and binding to RowFactory by each ad's view type, and gives every item
     * the same width.
     */
    protected class AdsAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private List<SonAds> ads;
        private Integer itemWidth;

        public AdsAdapter(List<SonAds> ads, Integer itemWidth) {
            this.ads = ads;
            this.itemWidth = itemWidth;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            ApiResponse<Integer> response = new ApiResponse<>();
            // The item width reaches RowFactory.bindAdsRow through the response's count field.
            response.setCount(itemWidth);
            RowFactory.bindAdsRow(holder, ads.get(position), response);
        }

        @Override
        public int getItemCount() {
            return ads.size();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            // RecyclerView passes the value returned by getItemViewType as this second argument,
            // whatever its name here.
            return RowFactory.createAdsHolder(context, parent, position);
        }

        @Override
        public int getItemViewType(int position) {
            return ads.get(position).getItemViewType();
        }
    }
}
