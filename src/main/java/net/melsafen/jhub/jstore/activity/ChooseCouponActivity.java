/*
 * Shows a grid of redeemable coupons for one wallet type and sends the chosen coupon to a
 * `buycoupon` deep link. `onCreate` reads an optional 1-based coupon index from the second path
 * segment and a `walletTypeId` query parameter. Every `onResume` asks `AuthTokenFetcher` for a
 * token, and the `TextCallback` hook `onTextReceived` starts `CouponLoadTask` while no list has
 * arrived yet. A successful load either opens the indexed coupon and finishes, or fills
 * `CouponAdapter`. A failed load shows a retry strip that restarts it.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.RedeemViewHolder;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.json.SonRedeem;
import net.melsafen.jhub.json.SonRedeemList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.Toaster;
import app.download.logging.LoggerFactory;

public class ChooseCouponActivity extends TaskRootActivity implements TextCallback, ReconnectListener, RedeemViewHolder.RedeemClickListener {

    protected AuthTokenFetcher loginHelper;
    ConnectivityWatcher lifecycleHelper;
    protected PlayerDecorator pageTracker;
    private SonRedeemList redeemList;
    private Long walletTypeId;

    /**
     * 1-based position taken from the deep link. While it is set, a successful load opens that
     * coupon instead of showing the grid; null means show the grid.
     */
    private Integer redeemIndex;

    /**
     * Kept so that a new load or a back press can cancel the task still running.
     */
    private ResultTask<Void, Void, ? extends SonSuccess> loadTask;

    public ChooseCouponActivity() {
        LoggerFactory.getInstance().getLogger("ChooseCouponActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        loginHelper = new AuthTokenFetcher(this);
        lifecycleHelper = new ConnectivityWatcher(this);

        // Parsing happens before `super.onCreate`. A URI whose path is /coupons/3 gives the
        // segments ["coupons","3"], so `redeemIndex` becomes 3. A non-numeric second segment shows
        // a toast and finishes.
        Uri uri = ViewUtils.normalizeUri(getIntent().getData());
        if (uri != null) {
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments.size() > 1)
                try {
                    redeemIndex = Integer.parseInt(pathSegments.get(1));
                } catch (Exception ex) {
                    showInvalidParams();
                }

            // `Long.valueOf` throws on a missing or non-numeric parameter. That exception is
            // swallowed, so `walletTypeId` stays null and is passed to `listRedeems` as null.
            try {
                walletTypeId = Long.valueOf(uri.getQueryParameter("walletTypeId"));
            } catch (Exception ex) {
            }
        }

        super.onCreate(savedInstanceState);

        setTheme(R.style.global);
        ActivityThemeHelper.applyTranslucentStatus(this);
        setContentView(R.layout.choose_coupon);

        pageTracker = new PlayerDecorator(this);

        initViews();

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The index is 1-based: `redeemIndex` 2 picks `redeems.get(1)`. An index outside the list, or
     * a null list, throws. The catch then clears the index so later loads fill the grid, and calls
     * `refresh2` again.
     */
    private void openCoupon(List<SonRedeem> redeems) {
        try {
            SonRedeem son = redeems.get(redeemIndex - 1);
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.schemeName) + "://menu/buycoupon/" + son.getArticleId()));
            startActivity(intent);
            finish();
        } catch (Exception ex) {
            redeemIndex = null;
            refresh2();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.pageTracker = null;
    }

    @Override
    protected void onPause() {
        // Undoes the registrations made in `onResume`, so the watcher and receivers are only
        // active while the screen is in the foreground.
        super.onPause();
        lifecycleHelper.unregister(this);
        pageTracker.unregisterReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleHelper.register(this);
        pageTracker.registerReceivers();
        // Starts a token fetch on every resume, not only the first one.
        refresh2();
    }

    private void showRetry(SonSuccess sonSuccess) {
        setRetryStrip(true, sonSuccess);
        // The listener is set again each time the strip is shown. A tap hides the strip and
        // restarts the load.
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRetryStrip(false, null);
                loadCoupons();
            }
        });
    }

    private void setRetryStrip(boolean show, SonSuccess sonSuccess) {
        ViewUtils.showRetryStrip(this, findViewById(R.id.linRetryStrip), show, sonSuccess);
    }

    private void showInvalidParams() {
        Toaster.makeText(this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
        finish();
    }

    private void initViews() {

        ((TextView) findViewById(R.id.textTitle)).setText(R.string.buy_credit);

        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new CouponAdapter(this, new ArrayList<SonRedeem>()));

    }

    /**
     * Hides any earlier error strip and cancels a load still in flight, so at most one
     * `CouponLoadTask` delivers results.
     */
    private void loadCoupons() {
        setRetryStrip(false, null);

        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new CouponLoadTask();
        loadTask.execute();
    }

    @Override
    public void onRedeemClick(View v, SonRedeem item) {
        // Builds the same `buycoupon` URI that `openCoupon` uses, but launches it with a
        // transition from the tapped view. This screen then closes.
        ViewUtils.startWithTransition(this,
                new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.schemeName) + "://menu/buycoupon/" + item.getArticleId())), v);

        finish();
    }

    public void setLoading(boolean loading) {
        findViewById(R.id.progressOnscreen).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onTextReceived(String hour) {
        // Loads only while nothing has arrived. `addCoupons` appends, so reloading after a list is
        // present would duplicate rows.
        if (redeemList == null)
            loadCoupons();
    }

    @Override
    public void refresh() {
        setRetryStrip(false, null);
        refresh2();
    }

    public void refresh2() {
        // Only requests a token; this method never starts a coupon load itself.
        loginHelper.fetchToken();
    }

    protected ChooseCouponActivity.CouponAdapter getCouponAdapter() {
        return (ChooseCouponActivity.CouponAdapter) getRecyclerView().getAdapter();
    }

    protected AutofitGridRecyclerView getRecyclerView() {
        return (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The login helper sees every result before the request code 152 check closes the screen.
        loginHelper.onSignInResult(requestCode, resultCode);

        // close once the flow started with request code 152 returns
        if (requestCode == 152) {
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        if (loadTask != null) {
            // Cancelled before leaving, so a late result does not touch views of a closing
            // activity.
            loadTask.cancel(true);
        }
        super.onBackPressed();
    }

    private class CouponAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        protected List<SonRedeem> items = new ArrayList<SonRedeem>();

        public CouponAdapter(Context c, ArrayList<SonRedeem> contents) {
            // The list passed in replaces the field's initial empty list and is the one later
            // appended to.
            this.items = contents;
        }

        public void addCoupons(List<SonRedeem> list) {
            this.items.addAll(list);
            // `getCouponAdapter` returns this same adapter from the recycler view, so this
            // notifies this adapter of the appended rows.
            getCouponAdapter().notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            RowFactory.bindViewHolder(holder, items.get(position), null);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every row reports the same fixed view type. `onCreateViewHolder` passes it to
            // `RowFactory` to choose the row holder.
            return 818;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return RowFactory.createViewHolder(ChooseCouponActivity.this,
                    ChooseCouponActivity.this, parent, viewType, null);
        }

    }

    private class CouponLoadTask extends ResultTask<Void, Void, SonRedeemList> {

        @Override
        protected SonRedeemList doInBackground(Void... voids) {
            JHubApi serviceClient = JHubServiceClient.parsePublicKey();
            // Uses the token the login helper currently holds and the possibly null
            // `walletTypeId`.
            SonRedeemList response = serviceClient.listRedeems(loginHelper.getAuthToken(), walletTypeId);
            return response;
        }

        @Override
        protected void showWarnings(List<String> warnings) {

        }

        @Override
        protected void onFailure(SonRedeemList response) {
            // Skips UI updates once the activity is finishing.
            if (isFinishing())
                return;

            setLoading(false);
            showRetry(response);
        }

        @Override
        protected void onSuccess(SonRedeemList response) {
            if (isFinishing())
                return;

            setLoading(false);
            redeemList = response;
            // Deep-link path: open the indexed coupon directly instead of filling the grid.
            if (redeemIndex != null) {
                openCoupon(redeemList.getSonRedeems());
                return;
            }

            getCouponAdapter().addCoupons(redeemList.getSonRedeems());
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

    }
}
