/*
 * Lists special-offer contents from the MOVIE, MUSIC and ABOOK categories the user is not
 * subscribed to, under a collapsing app bar with a banner. `onCreate` calls `finish` when an
 * account exists and the main subscription is active. Every `onResume` runs `refresh3`, which
 * fetches a token for a signed-in user or loads directly otherwise. `ContentLoadTask` refreshes
 * subscriptions, queries each unsubscribed category, and merges the results with duplicates
 * removed by id. An empty result closes the screen; otherwise the rows fill `ContentAdapter`, and
 * tapping one opens a buy URI. `offsetListener` fades in the title background as the bar
 * collapses.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.ContentHolder;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonContentList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.PagingScrollListener;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.DisableAbleCoordinatorLayout;
import net.melsafen.jhub.views.StoreThumbView;
import app.download.logging.LoggerFactory;

public class ChooseSubscribersActivity extends TaskRootActivity implements TextCallback, ReconnectListener, ContentHolder.ContentClickListener {

    protected AuthTokenFetcher loginHelper;
    protected PlayerDecorator pageTracker;
    private SonContentList contentList;
    private RelativeLayout titleBackground;
    private TextView titleView;
    private DisableAbleCoordinatorLayout coordinator;
    private AppBarLayout appBar;
    private ConnectivityWatcher lifecycleHelper;

    private ResultTask<Void, Void, ? extends SonSuccess> loadTask;

    public ChooseSubscribersActivity() {
        LoggerFactory.getInstance().getLogger("ChooseSubscribersActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // `finish` only marks the activity as finishing. The rest of `onCreate` still runs and
        // builds the views.
        if (AccountUtil.getAccount() != null && ContentSyncTask.isMainSubscribed())
            finish();


        loginHelper = new AuthTokenFetcher(this);
        lifecycleHelper = new ConnectivityWatcher(this);


        // The helpers are created before `super.onCreate`, so they exist before the first
        // `onResume` uses them.
        super.onCreate(savedInstanceState);

        setTheme(R.style.global);
        ActivityThemeHelper.applyTranslucentStatus(this);
        setContentView(R.layout.choose_subscribe);

        pageTracker = new PlayerDecorator(this);

        initViews();

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        // Two separate back controls in the layout both just close the screen.
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.pageTracker = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycleHelper.unregister(this);
        pageTracker.unregisterReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleHelper.register(this);
        pageTracker.registerReceivers();
        refresh3();
    }

    private void showRetry(SonSuccess sonSuccess) {
        setRetryStrip(true, sonSuccess);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRetryStrip(false, null);
                loadContents();
            }
        });
    }

    private void setRetryStrip(boolean show, SonSuccess sonSuccess) {
        ViewUtils.showRetryStrip(this, findViewById(R.id.linRetryStrip), show, sonSuccess);
    }

    /**
     * Expanding is skipped while the scroll listener reports it is down. Collapsing always
     * applies. Coordinator scrolling is allowed only when `expand` is true.
     */
    private void setAppBarExpanded(boolean expand) {
        if (expand) {
            if (!scrollListener.isDown())
                appBar.setExpanded(true);
        } else {
            appBar.setExpanded(false);
        }
        coordinator.setAllowForScroll(expand);
    }

    private void initViews() {
        coordinator = (DisableAbleCoordinatorLayout) findViewById(R.id.coordinator);

        appBar = (AppBarLayout) findViewById(R.id.appBarLayout);
        appBar.addOnOffsetChangedListener(offsetListener);

        titleBackground = (RelativeLayout) findViewById(R.id.contentTitlebg);
        titleView = (TextView) findViewById(R.id.textTitle);
        titleView.setText(R.string.special_offer);

        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new ContentAdapter(this, new ArrayList<SonContent>()));

        StoreThumbView listCover = (StoreThumbView) findViewById(R.id.listCover);
        listCover.setType(3);

        LazyPictureDrawable lazyPicture = listCover.getLazyPicture();
        // Reuses the drawable already on the cover view when there is one, and creates a new one
        // otherwise.
        if (lazyPicture == null)
            lazyPicture = new LazyPictureDrawable();

        // The banner id is a numeric string resource. `Long.parseLong` throws if that resource is
        // not a number.
        lazyPicture.loadByIdAndType(
                Long.parseLong(getString(R.string.subscribersBannerId)),
                4);

        listCover.setImageDrawable(lazyPicture);

        // Starts with the app bar open and coordinator scrolling enabled.
        setAppBarExpanded(true);
    }

    @Override
    public void onContentClick(View v, SonContent item) {
        // Builds a purchase URI for the item's uuid, using this app's package name. The activity
        // stays open behind the purchase screen.
        Uri uri = ViewUtils.createBuyUri(this, item.getUuid(), "net.melsafen.jhub.charkhune", null,
                null, true);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void setLoading(boolean loading) {
        findViewById(R.id.progressOnscreen).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onTextReceived(String hour) {
        // Loads only while no list has arrived, because `addContents` appends and a second load
        // would duplicate rows.
        if (contentList == null)
            loadContents();
    }

    @Override
    public void refresh() {
        setRetryStrip(false, null);
        refresh3();
    }

    public void refresh3() {
        // A signed-in user goes through a token fetch first. Without an account, contents load
        // directly, and only once.
        if (AccountUtil.getAccount() != null) {
            loginHelper.fetchToken();
        } else {
            if (contentList == null)
                loadContents();
        }
    }

    protected ChooseSubscribersActivity.ContentAdapter getContentAdapter() {
        return (ChooseSubscribersActivity.ContentAdapter) getRecyclerView().getAdapter();
    }

    protected AutofitGridRecyclerView getRecyclerView() {
        return (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
    }

    protected void loadContents() {
        // Hides the error strip and cancels any running load, so results from only one
        // `ContentLoadTask` reach the adapter.
        setRetryStrip(false, null);

        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new ContentLoadTask();
        loadTask.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the login helper; it does not check the request code.
        loginHelper.onSignInResult(requestCode, resultCode);
    }


    @Override
    public void onBackPressed() {
        if (loadTask != null) {
            // Cancels the load so a late result does not update a closing screen.
            loadTask.cancel(true);
        }
        super.onBackPressed();
    }

    private class ContentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        /**
         * The constructor replaces this initial list with the one passed in, which `addContents`
         * then appends to.
         */
        protected List<SonContent> items = new ArrayList<SonContent>();

        public ContentAdapter(Context c, ArrayList<SonContent> contents) {
            this.items = contents;
        }

        public void addContents(List<SonContent> list) {
            this.items.addAll(list);
            getContentAdapter().notifyDataSetChanged();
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
            // Every row uses one fixed view type, which `RowFactory` receives in
            // `onCreateViewHolder` to build the holder.
            return 824;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return RowFactory.createViewHolder(ChooseSubscribersActivity.this,
                    ChooseSubscribersActivity.this, parent, viewType, null);
        }

    }

    private class ContentLoadTask extends ResultTask<Void, Void, SonContentList> {

        @Override
        protected SonContentList doInBackground(Void... voids) {
            List<SonContent> contents = new ArrayList<SonContent>();
            // Subscriptions are refreshed first so that the `isSubscribedTo` checks below see
            // current state.
            ContentSyncTask.refreshSubscriptions();
            net.melsafen.jhub.service.JHubApi serviceClient;
            SonContentList response;

            // Each category is queried only when the user lacks its subscription. A null error
            // code counts as success.
            if (!ContentSyncTask.isSubscribedTo("MOVIE")) {
                serviceClient = JHubServiceClient.parsePublicKey();
                response = serviceClient.listContentsBy(AccountUtil.getTicket(), "MOVIE");

                // A nonzero error code returns that category's response as is, dropping items
                // gathered so far. For example, if MUSIC fails, any MOVIE items already collected
                // are discarded.
                if (response.getErrorCode() != null && response.getErrorCode() != 0)
                    return response;

                if (response.getContents() != null)
                    contents.addAll(response.getContents());
            }

            if (!ContentSyncTask.isSubscribedTo("MUSIC")) {
                serviceClient = JHubServiceClient.parsePublicKey();
                response = serviceClient.listContentsBy(AccountUtil.getTicket(), "MUSIC");

                if (response.getErrorCode() != null && response.getErrorCode() != 0)
                    return response;

                if (response.getContents() != null)
                    contents.addAll(response.getContents());
            }

            if (!ContentSyncTask.isSubscribedTo("ABOOK")) {
                serviceClient = JHubServiceClient.parsePublicKey();
                response = serviceClient.listContentsBy(AccountUtil.getTicket(), "ABOOK");

                if (response.getErrorCode() != null && response.getErrorCode() != 0)
                    return response;

                if (response.getContents() != null)
                    contents.addAll(response.getContents());
            }

            // drop contents that appear in more than one list
            List<SonContent> newList = new ArrayList<>();

            // Keeps the first occurrence of each id in order. Contents with ids [7, 9, 7] become
            // [7, 9]. Each check scans the kept list, so the cost grows with the square of the
            // count.
            for (SonContent f : contents)
                if (!containsContent(newList, f))
                    newList.add(f);

            // A fresh response with error code 0 carries the merged list, so partial results never
            // reach `onSuccess` with an error.
            response = new SonContentList();
            response.setContents(newList);
            response.setErrorCode(0);
            return response;
        }

        @Override
        protected void showWarnings(List<String> warnings) {

        }

        @Override
        protected void onFailure(SonContentList response) {
            if (isFinishing())
                return;

            setLoading(false);
            showRetry(response);
        }

        public boolean containsContent(List<SonContent> newList, SonContent f) {
            for (SonContent son : newList)
                if (son == null ? f == null : son.getId().equals(f.getId()))
                    return true;

            return false;
        }

        @Override
        protected void onSuccess(SonContentList response) {
            if (isFinishing())
                return;

            // Nothing left to offer, for example when every category is subscribed, so the screen
            // closes instead of showing an empty grid.
            if (response.getContents().isEmpty()) {
                finish();
                return;
            }


            setLoading(false);
            // Storing the list stops `onTextReceived` and the anonymous branch of `refresh3` from
            // loading again.
            contentList = response;
            getContentAdapter().addContents(contentList.getContents());
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

    }

    private AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // The title background's alpha follows the collapse fraction. With a total scroll
            // range of 300 and an offset of -150, alpha is 150*255/300 = 127. A range of 0 keeps
            // the alpha at 255, which avoids division by zero.
            int maxScroll = appBarLayout.getTotalScrollRange();
            int appLogoAlpha = 255;
            if (maxScroll != 0) {
                appLogoAlpha = Math.abs(verticalOffset) * 255 / maxScroll;
            }

            int color = ViewUtils.withAlpha(
                    ViewUtils.textColor(ChooseSubscribersActivity.this, "GLOBAL"),
                    appLogoAlpha);

            titleBackground.setBackgroundColor(color);
            // The title text shows only when the bar is fully collapsed, that is, when the offset
            // equals the whole scroll range.
            ViewUtils
                    .setVisibility(titleView, Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange() ?
                            View.VISIBLE : View.INVISIBLE);
        }
    };

    /**
     * `setAppBarExpanded` only reads `isDown` from this listener; its `onScrolled` does nothing.
     */
    private PagingScrollListener scrollListener = new PagingScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {

        }
    };

}
