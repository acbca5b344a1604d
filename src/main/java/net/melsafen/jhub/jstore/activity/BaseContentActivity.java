/*
 * onCreate reads the intent's extras, wires the views and ContentAdapter, runs the
 * initContentFromIntent and setupViews hooks, then calls loadContent, whose background fetch fills
 * the content field and on success refreshes the adapter and calls data hooks. The adapter
 * recomputes rows from content on each query through getDefaultIds, so it shows nothing while
 * content is null. A receiver held between onResume and onPause rebinds the header on the two
 * change broadcasts. Sign-in returns through request code 9800 and reloads when signed in;
 * permission code 1246 resumes a pending action. Many protected methods are empty hooks or thin
 * defaults for subclasses.
 */
package net.melsafen.jhub.jstore.activity;

import android.accounts.Account;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonAuthor;
import net.melsafen.jhub.json.SonComment;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonDownload;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.RowBindingContext;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.CommentAdapter;
import net.melsafen.jhub.viewholder.ContentActionHelper;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.views.Toaster;

/**
 * The details screen of one content: loads it from the server, shows its header (ContentViewHolder,
 * item id 9001) and the sections its answer carries (getSectionRows) and lets the subclass bind the actions of its type. Install/open/download/buy of a
 * plain item go through ContentActionHelper from the paid state.
 */
public class BaseContentActivity extends BaseActivity {

    private LoggerFactory.Logger baseLog = LoggerFactory.getInstance().getLogger("BaseContentActivity");

    /** The page's content type ("APP", "BOOK", ...), from the intent's PARAM_THEME. */
    public static class ContentKind {
        /**
         * Written directly by onCreate from PARAM_THEME, which the outer class may do since a
         * nested class's private fields are visible to it; read everywhere else through getValue.
         */
        private String value;
        public String getValue() { return value; }
    }

    /**
     * The loaded content: null until loadContent succeeds, and again after ContentAdapter.clear.
     * The adapter shows no rows while it is null; isFree, isOwned, toItem, getSectionRows and the
     * purchase and comment paths read it without a null check, so they need a loaded page.
     */
    protected SonContent content;
    protected SonContent currentContent;
    protected final ContentKind contentType = new ContentKind();
    protected TextView titleView;
    /**
     * Any purchase task a subclass keeps here is cancelled in onDestroy.
     */
    protected AsyncTask<Void, Void, ?> purchaseTask;
    /**
     * Set from PARAM_PLAY_IMMEDIATELY, false when that extra is absent.
     */
    protected Boolean pendingPlayback;
    /**
     * Null unless the intent carries PARAM_VERSION; sent as is to getContentDetail and the
     * screenshot thumbs, and to ScreenShotActivity as 0 when null.
     */
    protected Long selectedVersion;
    protected Timer timer;
    protected Object listener;
    protected View pendingView;
    protected ContentAdapter adapter;
    /** The id of the shown content (the intent's PARAM_UUID). */
    protected Long contentId;
    /** Buys this content. */
    protected View.OnClickListener buyClickListener = v -> startPurchase();
    private RecyclerView recyclerView;
    private View progressView, retryStrip;
    private boolean contentLoaded;
    /**
     * Holds the running load so loadContent and onDestroy can cancel it.
     */
    private ResultTask<Void, Void, SonContent> loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout from the getLayoutId hook must contain every id looked up below, or
        // findViewById returns null and the calls on those views throw.
        setContentView(getLayoutId());
        titleView = findViewById(R.id.textToolbarTitle);
        progressView = findViewById(R.id.progressContent);
        retryStrip = findViewById(R.id.layoutRetry);
        recyclerView = findViewById(R.id.recyclerContent);
        // Without a layout manager the RecyclerView lays out no rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ContentAdapter();
        recyclerView.setAdapter(adapter);
        // Null when the extra is missing; that null then goes to the server, the favourite and the
        // purchase link.
        contentType.value = getIntent().getStringExtra("PARAM_THEME");
        // Checked with hasExtra so selectedVersion stays null, not 0, when no version was asked
        // for.
        if (getIntent().hasExtra("PARAM_VERSION"))
            selectedVersion = getIntent().getLongExtra("PARAM_VERSION", 0);
        pendingPlayback = getIntent().getBooleanExtra("PARAM_PLAY_IMMEDIATELY", false);
        // By default retryDownload just calls reloadContent, so a tap on the strip reloads the
        // page.
        retryStrip.setOnClickListener(v -> retryDownload());
        // The checked state is read from AppService once, here; toggleFav changes the stored
        // favourite but does not set the checked state again.
        findViewById(R.id.btnToggleFav).setOnClickListener(v -> toggleFav());
        ((android.widget.Checkable) findViewById(R.id.btnToggleFav)).setChecked(net.melsafen.jhub.jstore.service.AppService.getInstance().getFav(getIntent().getLongExtra("PARAM_UUID", 0)) != null);
        // Shares the loaded content, as the comments screen's same button does.
        findViewById(R.id.btnPropose).setOnClickListener(v -> {
            // Ignored until content has loaded.
            if (content != null)
                startActivity(new Intent(this, ShareContentActivity.class).putExtra("PARAM_CONTENT", content)
                        .putExtra("PARAM_CONTENT_TYPE", contentType.getValue()));
        });
        // These two hooks run after the extras and adapter are set and before the first load, so
        // they can rely on contentType and selectedVersion.
        initContentFromIntent();
        setupViews();
        loadContent();
    }

    /** A download or a package changed: the header's buttons follow (download, install, launch). */
    private final android.content.BroadcastReceiver stateReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            // Row 0 is always the header because 9001 is first in getDefaultIds; before content
            // exists the adapter has no rows, hence the check.
            if (content != null) adapter.notifyItemChanged(0);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // One filter listens for both change broadcasts.
        android.content.IntentFilter filter = new android.content.IntentFilter("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED");
        filter.addAction("net.melsafen.jhub.BROADCAST_PACKAGE_CHANGED");
        // Broadcasts arrive only from senders holding the permission getReceiverPermission
        // returns; registered on each resume and removed on each pause, so the screen listens only
        // while in front.
        registerReceiver(stateReceiver, filter, net.melsafen.jhub.JHubApp.me.getReceiverPermission(), null);
        // Back from the installer or the app: the buttons follow the package's state.
        if (content != null) adapter.notifyItemChanged(0);
    }

    @Override
    protected void onPause() {
        ViewUtils.unregisterReceiverSafely(this, stateReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops a load or purchase still running when the screen goes away; cancel(true) also asks
        // to interrupt a running background call.
        if (loadTask != null) loadTask.cancel(true);
        if (purchaseTask != null) purchaseTask.cancel(true);
        super.onDestroy();
    }

    /** Fetches the content (the selected version, if one was chosen) and shows it. */
    protected void loadContent() {
        // Cancels a load still in flight, so a reload never runs alongside an older one.
        if (loadTask != null) loadTask.cancel(true);
        // contentId is refreshed from PARAM_UUID on each load; a missing extra gives 0.
        final Long uuid = contentId = getIntent().getLongExtra("PARAM_UUID", 0);
        loadTask = new ResultTask<Void, Void, SonContent>() {
            @Override
            protected SonContent doInBackground(Void... params) {
                // Runs off the main thread and asks for this uuid in the page's type, with
                // selectedVersion (null for the default) and the current ticket.
                return JHubServiceClient.parsePublicKey().getContentDetail(AccountUtil.getTicket(), uuid,
                        contentType.getValue(), selectedVersion, null, null);
            }

            @Override
            protected void onPreExecute() {
                showProgress(true);
            }

            @Override
            protected void showWarnings(List<String> warnings) {
                // Only the first warning is toasted; the rest are dropped.
                if (warnings != null && !warnings.isEmpty())
                    Toaster.makeText(BaseContentActivity.this, warnings.get(0), android.widget.Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onFailure(SonContent result) {
                // On failure the retry strip appears, with the server's errorDetail toasted when
                // the result has one.
                showProgress(false);
                setRetryStripVisible(true, result);
            }

            @Override
            protected void onSuccess(SonContent result) {
                showProgress(false);
                // content must be set before notifyDataSetChanged, since the row count and every
                // row's type are computed from it.
                content = result;
                setContentLoaded(true);
                if (titleView != null) titleView.setText(result.getTitle());
                adapter.notifyDataSetChanged();
                // After the rows are rebuilt the hooks run in this order: onDataReady,
                // refreshContentUi, the optional immediate download, then resumePendingPlayback.
                onDataReady();
                refreshContentUi();
                if (getIntent().getBooleanExtra("PARAM_DWN_IMMEDIATELY", false)) {
                    // Removed before acting, so a later reload after sign-in or a retry does not
                    // start the download a second time.
                    getIntent().removeExtra("PARAM_DWN_IMMEDIATELY");
                    handleCompatibility();
                }
                resumePendingPlayback();
            }
        };
        loadTask.execute();
    }

    /** Marks this content as a favourite (the local favourites MarkActivity lists), or unmarks it. */
    protected void toggleFav() {
        // A missing PARAM_UUID gives 0, the same default loadContent uses.
        Long uuid = getIntent().getLongExtra("PARAM_UUID", 0);
        net.melsafen.jhub.jstore.model.Fav fav = net.melsafen.jhub.jstore.service.AppService.getInstance().getFav(uuid);
        // A stored Fav for this uuid decides the direction: it is removed, otherwise a new one
        // with the uuid and the page type is saved.
        if (fav != null) {
            net.melsafen.jhub.jstore.service.AppService.getInstance().removeFav(fav);
        } else {
            fav = new net.melsafen.jhub.jstore.model.Fav();
            fav.setUuid(uuid);
            fav.setType(contentType.getValue());
            net.melsafen.jhub.jstore.service.AppService.getInstance().saveFav(fav);
        }
    }

    protected void reloadContent() {
        loadContent();
    }

    protected void setContentLoaded(boolean loaded) {
        contentLoaded = loaded;
    }

    protected void resetContentViews() {
        // Passing null hides the strip without any toast.
        if (titleView != null) titleView.setText("");
        setRetryStripVisible(false, null);
    }

    protected void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        // onLoadingChanged follows every change: true before a load, false after either outcome.
        onLoadingChanged(show);
    }

    /** Shows the retry strip (with the server's message, if any) or hides it. */
    protected void setRetryStripVisible(boolean visible, SonSuccess result) {
        retryStrip.setVisibility(visible ? View.VISIBLE : View.GONE);
        // A toast shows only when the strip is being shown with a result that has an errorDetail;
        // hiding never toasts.
        if (visible && result != null && result.getErrorDetail() != null)
            Toaster.makeText(this, result.getErrorDetail(), android.widget.Toast.LENGTH_SHORT).show();
    }

    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    protected ContentAdapter getAdapter() {
        return adapter;
    }

    protected boolean isSignedIn() {
        return AccountUtil.getAccount() != null;
    }

    /** Opens sign-in; returns false, the caller goes on after onSignInChanged. */
    protected boolean requestSignIn() {
        openSignIn();
        return false;
    }

    protected void openSignIn() {
        // 9800 is the code onActivityResult checks to call onSignInChanged and reload.
        startActivityForResult(new Intent(this, SignInUpActivity.class), 9800);
    }

    protected boolean isFree() {
        // A null, zero or negative cost counts as free: cost 0 is free, cost 500 is not. It reads
        // content, so it needs a loaded page.
        return content.getCost() == null || content.getCost() <= 0;
    }

    protected boolean isOwned() {
        // A null paid flag counts as not owned.
        return content.getPaid() != null && content.getPaid();
    }

    protected boolean isDownloadAllowed() {
        // Cost 500 with paid false is not allowed; cost 500 with paid true, or cost 0, is.
        return isFree() || isOwned();
    }

    protected boolean isSyncAllowed() {
        // Needs both the content's plus flag, where null counts as false, and a ContentSyncTask
        // subscription for this page's type.
        return content.getPlus() != null && content.getPlus() && ContentSyncTask.isSubscribedTo(contentType.getValue());
    }

    /** Goes to the purchase screen of this content; sign-in first. */
    protected void startPurchase() {
        // Signed out: only sign-in opens; onActivityResult then reloads but does not come back
        // here, so the user taps buy again.
        if (!isSignedIn()) {
            openSignIn();
            return;
        }
        // Builds a link such as <scheme>://menu/buycontent/APP/123 from R.string.schemeName, the
        // page type and the uuid, and opens it with ACTION_VIEW.
        startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(getString(R.string.schemeName)
                + "://menu/buycontent/" + contentType.getValue() + "/" + content.getUuid())));
    }

    /**
     * Defaults to the plain purchase, as does showPurchaseDialog.
     */
    protected void startPlusPurchase() {
        startPurchase();
    }

    protected void showPurchaseDialog() {
        startPurchase();
    }

    /** Install, open or download through the shared helper, which checks the paid state. */
    protected void prepareDownload() {
        // toItem builds a fresh SonItem from content on each call, so the helper sees the paid
        // state of the latest load.
        ContentActionHelper.create(this, content, toItem(), this).processRequest();
    }

    /** Checks the user's sign-in with the server, then goes on with checkPointsAndLoad. */
    protected void verifyAndProceed(final boolean scheduled) {
        // Signed out: only sign-in opens and the scheduled flag is dropped, so the caller has to
        // start again after onSignInChanged.
        if (!isSignedIn()) {
            requestSignIn();
            return;
        }
        new ResultTask<Void, Void, SonSign>() {
            @Override
            protected SonSign doInBackground(Void... params) {
                return JHubServiceClient.parsePublicKey().getSignOf(AccountUtil.getTicket());
            }

            @Override
            protected void showWarnings(List<String> warnings) {
            }

            @Override
            protected void onFailure(SonSign result) {
                // A failure shows the retry strip, whose tap reloads the content rather than
                // repeating this check.
                setRetryStripVisible(true, result);
            }

            @Override
            protected void onSuccess(SonSign result) {
                // Skipped if the screen is finishing by the time the answer arrives.
                if (!isFinishing()) checkPointsAndLoad(result, scheduled);
            }
        }.execute();
    }

    protected void checkPointsAndLoad(SonSign sonSign, boolean startSchedule) {
        // The base goes straight to loadRelated, which calls prepareDownload, so verifyAndProceed
        // ends in ContentActionHelper unless a subclass overrides a step.
        loadRelated(startSchedule);
    }

    protected void loadRelated(boolean startSchedule) {
        prepareDownload();
    }

    protected void openNextItem(SonItem item) {
        if (item == null) return;
        // Opens the next item's page and finishes this one, so back does not return here.
        startActivity(ViewUtils.createContentIntent(this, item.getContentType(), item.getUuid(), null, null,
                null, null, null, item.getTitle(), null, null, true, null));
        finish();
    }

    /** Updates the track row (0 idle, 1 downloading, 2 playing) and the header's sample button. */
    protected void setTrackState(Long trackId, int state) {
        // Only forwards to updateSampleState, which is empty in this class.
        updateSampleState(trackId, state);
    }

    protected void updateSampleState(Long trackId, int state) {
    }

    /** Opens the content (false: the stored copy) in its viewer. */
    protected void showContent(boolean fromServer) {
        ContentActionHelper.create(this, content, toItem(), this).processRequest();
    }

    protected void setButtonIcon(TextView button, int res) {
        Drawable d = ContextCompat.getDrawable(this, res);
        // The drawable goes on the right side at its own size; the left, top and bottom drawables
        // are cleared.
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
    }

    protected void setDisabledIcon(TextView button, int res) {
        setButtonIcon(button, res);
    }

    /** One thumb per screenshot; a tap shows them full size from that one. */
    private void bindScreenshots(ViewGroup strip) {
        // Cleared first because a recycled strip still holds the thumbs of its last bind.
        strip.removeAllViews();
        // getScCount is unboxed here; getDefaultIds adds row 9002 only for a non-null count above
        // zero, so the strip is bound only with a positive count.
        for (int i = 0; i < content.getScCount(); i++) {
            net.melsafen.jhub.views.LoaderScreenShotThumb thumb = new net.melsafen.jhub.views.LoaderScreenShotThumb(this, null);
            thumb.setMaxHeight(200);
            strip.addView(thumb);
            // i is zero-based: a count of 3 loads thumbs 0, 1 and 2.
            thumb.load(contentType.getValue(), content.getUuid(), selectedVersion, i, "thumb");
            // A final copy, since the lambda cannot capture the changing loop variable.
            final int index = i;
            // ScreenShotActivity gets the type under both PARAM_THEME and contentType, the version
            // as 0 when none was chosen, the count and the tapped index.
            thumb.setOnClickListener(v -> startActivity(new Intent(this, ScreenShotActivity.class)
                    .putExtra("PARAM_THEME", contentType.getValue()).putExtra("contentType", contentType.getValue())
                    .putExtra("uuid", content.getUuid()).putExtra("version", selectedVersion == null ? 0L : selectedVersion)
                    .putExtra("count", content.getScCount()).putExtra("index", index)));
        }
    }

    private SonItem toItem() {
        // A new SonItem on each call; its contentType comes from the intent, not from content, and
        // publishDate goes in as the item's time.
        SonItem item = new SonItem();
        item.setUuid(content.getUuid());
        item.setContentType(contentType.getValue());
        item.setCost(content.getCost());
        item.setPaid(content.getPaid());
        item.setTitle(content.getTitle());
        item.setPackageName(content.getPackageName());
        item.setVersionCode(content.getVersionCode());
        item.setShortDesc(content.getShortDesc());
        item.setAuthor(content.getAuthor());
        item.setFrate(content.getFrate());
        item.setTime(content.getPublishDate());
        return item;
    }

    /** A comment row's buttons (vote, answer, report) go on in the content's comments screen. */
    private final CommentAdapter.CommentActionListener commentActions = new CommentAdapter.CommentActionListener() {
        public void onReport(SonComment comment) { openComments(); }
        public void onVote(SonComment comment, int vote, int position) { openComments(); }
        public void onAnswer(SonComment comment, int position, android.widget.EditText editAnswer) { openComments(); }
        public void onSubmit(SonComment comment, int position, android.widget.EditText editAnswer) { openComments(); }
    };

    private void openComments() {
        ViewUtils.openComments(this, content.getUuid(), content.getTitle(), content.getPackageName(), contentType.getValue());
    }

    /**
     * The rows of a section of the content's answer, each the data RowFactory binds into the holder of
     * getSectionType: 9011 related items, 9013 producer, 9014 authors, 9015 related rows, 9016 newest comments,
     * 9017 the content's card (rating, author, price, short description, its comments and reviews buttons),
     * 9018 the reviews' summary, 9019 posts.
     */
    protected List<Object> getSectionRows(int id) {
        // Built fresh on each call; getDefaultIds calls this for every section whenever the
        // adapter asks for ids or view types.
        List<Object> rows = new java.util.ArrayList<>();
        // An id with no case here gives an empty list.
        switch (id) {
            case 9011:
                if (content.getRelated() != null) rows.addAll(content.getRelated());
                break;
            case 9013:
                // The producer may be null; the null removal below then leaves this section empty.
                rows.add(content.getProducer());
                break;
            case 9014: // the author pages' items
                // A missing author list counts as empty; each author becomes an AUTHOR item
                // carrying its uuid and name.
                for (SonAuthor author : content.getAuthors() != null ? content.getAuthors() : new java.util.ArrayList<SonAuthor>()) {
                    SonItem item = new SonItem();
                    item.setUuid(author.getUuid());
                    item.setTitle(author.getName());
                    item.setContentType("AUTHOR");
                    rows.add(item);
                }
                break;
            case 9015: // each related row as the ads row of a complex row
                // A missing list counts as empty; each SonAds is wrapped in a new SonComplexRow as
                // its adsRow.
                for (SonAds ads : content.getRelatedRows() != null ? content.getRelatedRows() : new java.util.ArrayList<SonAds>()) {
                    SonComplexRow row = new SonComplexRow();
                    row.setAdsRow(ads);
                    rows.add(row);
                }
                break;
            case 9016:
                // Both the comment list and its comments must be present, or the section stays
                // empty.
                if (content.getCommentList() != null && content.getCommentList().getComments() != null)
                    rows.addAll(content.getCommentList().getComments());
                break;
            case 9017:
                // Always one row while content is loaded, so section 9017 always shows.
                rows.add(toItem());
                break;
            case 9018:
                rows.add(content.getSonReviewSummary());
                break;
            case 9019:
                if (content.getPosts() != null) rows.addAll(content.getPosts());
                break;
        }
        // Drops every null entry, such as a missing producer or review summary or a null inside a
        // related list, so an all-null section ends up empty and getDefaultIds leaves it out.
        rows.removeAll(java.util.Collections.singleton(null));
        return rows;
    }

    /** RowFactory's view type of a section's row. */
    protected int getSectionType(int id, Object row) {
        switch (id) {
            case 9013: return 808;
            // The view type comes from the ads row itself; the cast holds because rows of 9015 are
            // the SonComplexRow objects built in getSectionRows.
            case 9015: return ((SonComplexRow) row).getAdsRow().getItemViewType();
            case 9016: return 801;
            // pvCount above zero picks 103, null or zero picks 102: pvCount 4 gives 103.
            case 9017: return content.getPvCount() != null && content.getPvCount() > 0 ? 103 : 102;
            case 9018: return 18;
            case 9019: return 815;
            // Covers 9011 and 9014, whose rows are SonItem objects.
            default: return 811;
        }
    }

    /** Fills a section's column with its rows, each through RowFactory's holder; the reviews' summary opens the reviews. */
    private void bindSection(ViewGroup column, int id) {
        // Cleared first because a recycled column still holds the rows of its last bind.
        column.removeAllViews();
        // One RowBindingContext and one ApiResponse serve all rows of the section; the response
        // carries the page type as its message and is marked as cached.
        RowBindingContext rows = new RowBindingContext();
        rows.setInflater(getLayoutInflater());
        ApiResponse response = new ApiResponse();
        response.setMessage(contentType.getValue());
        response.setCached(true);
        for (Object row : getSectionRows(id)) {
            // commentActions sends any comment button to the comments screen.
            BaseViewHolder holder = RowFactory.createViewHolder(commentActions, this, column, getSectionType(id, row), rows);
            RowFactory.bindViewHolder(holder, row, response);
            // Only the review summary row is clickable, opening the reviews screen.
            if (id == 9018)
                holder.itemView.setOnClickListener(v -> ViewUtils.openReviews(this, content.getUuid(), content.getTitle(),
                        content.getPackageName(), contentType.getValue()));
            column.addView(holder.itemView);
        }
    }

    /** Buys the stream of this content: asks the server for its download, then plays it. */
    protected class StreamPurchaseTask extends ResultTask<Void, Void, SonDownload> {
        @Override
        protected SonDownload doInBackground(Void... params) {
            return JHubServiceClient.parsePublicKey().requestDownload(AccountUtil.getTicket(), content.getUuid(), false);
        }

        @Override
        protected void showWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonDownload result) {
            setRetryStripVisible(true, result);
        }

        @Override
        protected void onSuccess(SonDownload result) {
            prepareDownload();
        }
    }

    // Hooks of the subclasses.
    protected void bindCompatibilityNotice(ContentViewHolder holder) { }
    protected void bindActionButtons(ContentViewHolder holder) { }
    protected void updateEnableState(ContentViewHolder holder) { }
    protected void resetTitle(ContentViewHolder holder) { }
    protected void hideButtons(ContentViewHolder holder) { }
    protected void bindViewHolder(ContentViewHolder holder) { }
    protected void resetDescription(ContentViewHolder holder) { }
    /**
     * The layout must hold the view ids onCreate looks up.
     */
    protected int getLayoutId() { return R.layout.activity_n_content; }
    protected void onDataReady() { }
    protected void refreshContentUi() { }
    protected boolean isPaywalled() { return false; }
    /**
     * Defaults to buying this content.
     */
    protected View.OnClickListener getBannerClickListener() { return buyClickListener; }
    protected void applyToolbarTint(boolean dark) { }
    protected void onItemClick(ContentViewHolder holder) { }
    protected void onSampleChanged(boolean state) { }
    protected void onNothing() { }
    protected void startPreview(SonContent child) { }
    protected void onSignInChanged(boolean isSignedIn) { }
    protected void playContent(SonContent son, SonContent parentSon) { }
    protected void onLoadingChanged(boolean loading) { }
    protected void resumePendingPlayback() { }
    /**
     * Run by the retry strip; the default reloads the page.
     */
    protected void retryDownload() { reloadContent(); }
    protected void retryPendingAction() { }
    /**
     * Runs once after a load when PARAM_DWN_IMMEDIATELY was set; the default goes straight to
     * handleImmediateDownload, which is empty here.
     */
    protected void handleCompatibility() { handleImmediateDownload(); }
    protected void handleImmediateDownload() { }
    protected void onDownloadStarted() { }
    public void onDownloadRequested(boolean isScheduled) { }
    public void onDownloadClicked() { }
    public void showVersions() { }
    protected boolean initContentFromIntent() { return false; }
    protected void setupViews() { }
    /**
     * Text of the header's buy button.
     */
    protected String getPurchaseLabel() { return getString(R.string.do_buy); }
    /** The header, (9002) its screenshots, then the sections its answer has rows for (getSectionRows). */
    protected List<Integer> getDefaultIds() {
        // 9001 is always first, which is why the receiver and onResume refresh row 0 as the
        // header.
        List<Integer> ids = new java.util.ArrayList<>(Arrays.asList(9001));
        if (content != null && content.getScCount() != null && content.getScCount() > 0)
            ids.add(9002);
        // This array fixes the section order: with screenshots, a review summary, comments and
        // related items the ids are 9001, 9002, 9018, 9017, 9016, 9011; 9017 is always present
        // once content is loaded.
        for (int id : new int[]{9018, 9017, 9016, 9013, 9014, 9011, 9015, 9019})
            if (content != null && !getSectionRows(id).isEmpty())
                ids.add(id);
        return ids;
    }
    protected List<Integer> getAllIds() { return getDefaultIds(); }
    /**
     * Recomputed on each call from content, so the count follows a reload without extra
     * bookkeeping.
     */
    protected int getItemCount() { return getDefaultIds().size(); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sign-in state is read directly rather than from resultCode; a reload follows only
        // when signed in.
        if (requestCode == 9800) {
            onSignInChanged(isSignedIn());
            if (isSignedIn()) reloadContent();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1246 is the permission request code; a first result of 0,
        // PackageManager.PERMISSION_GRANTED, lets retryPendingAction run, while a denial or an
        // empty result does nothing.
        if (requestCode == 1246 && grantResults.length > 0 && grantResults[0] == 0)
            retryPendingAction();
    }

    /** The page's rows (getDefaultIds); 9001 is the header, bound through the hooks above once content is loaded. */
    protected class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ContentAdapter() {
            // Stable ids let RecyclerView match each section's holder across notifyDataSetChanged;
            // section ids are unique within getDefaultIds.
            setHasStableIds(true);
        }

        public void clear() {
            // Nulling content drops the row count to 0.
            content = null;
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            // A row's id is its section id; a section id asked for stands for itself.
            return position < getItemCount() ? getDefaultIds().get(position) : position;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the section id, so each section has its own holder pool and
            // onCreateViewHolder branches on it.
            return getDefaultIds().get(position);
        }

        @Override
        public int getItemCount() {
            // Zero rows while content is null, so no bind reaches the unguarded reads of content.
            return content == null ? 0 : BaseContentActivity.this.getItemCount();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 9001)
                return new ContentViewHolder(inflater.inflate(R.layout.row_content_header, parent, false));
            if (viewType == 9002) {
                // A HorizontalScrollView takes one child, this LinearLayout, which bindScreenshots
                // fills through getChildAt(0).
                android.widget.HorizontalScrollView strip = new android.widget.HorizontalScrollView(parent.getContext());
                strip.addView(new android.widget.LinearLayout(parent.getContext()));
                return new RecyclerView.ViewHolder(strip) { };
            }
            // A section of the answer: a column of its rows (bindSection).
            android.widget.LinearLayout column = new android.widget.LinearLayout(parent.getContext());
            column.setOrientation(android.widget.LinearLayout.VERTICAL);
            // Full width, with the height taken from its rows.
            column.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(column) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
            if (getItemViewType(position) == 9002)
                bindScreenshots((ViewGroup) ((ViewGroup) h.itemView).getChildAt(0));
            // Every id above 9002 is a section, 9011 to 9019, bound as a column.
            if (getItemViewType(position) > 9002)
                bindSection((ViewGroup) h.itemView, getItemViewType(position));
            // Only the header goes past here.
            if (!(h instanceof ContentViewHolder))
                return;
            final ContentViewHolder holder = (ContentViewHolder) h;
            // A null paid flag counts as unpaid.
            boolean paid = content.getPaid() != null && content.getPaid();
            // purchasable follows cost alone: any positive cost, paid or not.
            holder.purchasable = !isFree();
            holder.viewable = content.getSample() != null && content.getSample();
            // needsSignCheck is true only for a non-empty signature.
            holder.needsSignCheck = content.getSignature() != null && content.getSignature().length() > 0;
            holder.titleText.setText(content.getTitle());
            holder.infoText.setText(content.getDescription());
            // The version shown; a tap lists the content's other versions (showVersions).
            holder.versionText.setText(content.getVersionName());
            holder.versionText.setOnClickListener(v -> showVersions());
            resetDescription(holder);
            holder.priceLabel.setText(ViewUtils.formatPrice(BaseContentActivity.this, content.getCost()));
            holder.buyButton.setText(getPurchaseLabel());
            // Buy is hidden when paid or free: cost 500 unpaid shows it, cost 0 or paid hides it.
            holder.buyButton.setVisibility(paid || isFree() ? View.GONE : View.VISIBLE);
            // The content's wiki description, where the answer lets this user edit it.
            holder.wikiButton.setVisibility(content.getWikiAble() != null && content.getWikiAble() ? View.VISIBLE : View.GONE);
            holder.wikiButton.setOnClickListener(v -> startActivity(new Intent(BaseContentActivity.this, EditDescriptionActivity.class)
                    .putExtra("PARAM_SON_CONTENT", content).putExtra("PARAM_THEME", contentType.getValue())));
            holder.buyButton.setOnClickListener(v -> startPurchase());
            holder.sampleButton.setOnClickListener(v -> onSampleChanged(true));
            holder.itemView.setOnClickListener(v -> onItemClick(holder));
            // The subclass hooks run after the base binding and in this order, so each may
            // override what came before; bindViewHolder is last.
            resetTitle(holder);
            bindActionButtons(holder);
            bindCompatibilityNotice(holder);
            updateEnableState(holder);
            hideButtons(holder);
            BaseContentActivity.this.bindViewHolder(holder);
        }
    }
}
