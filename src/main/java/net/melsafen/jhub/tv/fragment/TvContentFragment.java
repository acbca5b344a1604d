/*
 * Shows a content item's details screen in a Leanback TV details fragment. onActivityCreated reads
 * the uuid, theme, version and package from the launching intent or its data URI, sets up the
 * background and a row adapter whose presenters are chosen by row class, then starts loading. With
 * a signed-in account it first waits for an auth token from AuthTokenTask; otherwise it loads
 * directly. ContentLoadTask fetches the content in the background, and bindContent fills the
 * adapter with the overview row and its actions, author rows and related rows. Picture downloads
 * through LazyPictureDrawable update the row image and window background on the main thread.
 */
package net.melsafen.jhub.tv.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.DetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.melsafen.jhub.AppConfig;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonAuthor;
import net.melsafen.jhub.json.SonCategory;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonDownload;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.loader.status.DownloadStatus;
import net.melsafen.jhub.loader.status.DownloadStatusListener;
import net.melsafen.jhub.p.common.AuthTokenCallback;
import net.melsafen.jhub.p.presenters.AdsRowItem;
import net.melsafen.jhub.p.presenters.AuthTokenTask;
import net.melsafen.jhub.p.presenters.DetailsRow;
import net.melsafen.jhub.p.presenters.HomeRow;
import net.melsafen.jhub.p.presenters.ObjectRow;
import net.melsafen.jhub.p.rows.AuthorPresenter;
import net.melsafen.jhub.p.rows.DetailsDescriptionPresenter;
import net.melsafen.jhub.p.rows.DetailsListPresenter;
import net.melsafen.jhub.p.rows.FeaturedAuthorPresenter;
import net.melsafen.jhub.p.rows.ItemPresenter;
import net.melsafen.jhub.p.rows.ListRowItemPresenter;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.tv.activity.TvCategoryActivity;
import net.melsafen.jhub.tv.activity.TvListActivity;
import net.melsafen.jhub.tv.activity.TvSignInActivity;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;

public class TvContentFragment extends DetailsSupportFragment implements AuthTokenCallback {

    /**
     * Released and set to null in onDestroyView; the background polling callback checks for null
     * so a late bitmap after that is dropped.
     */
    private BackgroundManager backgroundManager;

    private String theme;
    /**
     * Version code of the locally installed package, or null when no package name is known or the
     * package is not installed.
     */
    private Long installedVersionCode;

    private String packageName;
    private SonContent content;
    private AuthTokenTask presenter;
    /**
     * Shared by ContentLoadTask and DownloadTicketTask, so starting either one cancels whichever
     * task is still running.
     */
    private ResultTask<Void, Void, ? extends SonSuccess> loadTask;
    private ArrayObjectAdapter rowsAdapter;
    /**
     * Stays -1 when neither the data URI nor the PARAM_UUID extra supplies one.
     */
    private long contentUuid = -1;
    /**
     * Stays null unless the intent carries PARAM_VERSION; ContentLoadTask may raise it to a newer
     * server version.
     */
    private Long contentVersion = null;
    /**
     * Only read when contentVersion is set; it stays null unless PARAM_VERSION and
     * PARAM_LOAD_LAST_VERSION are both present.
     */
    private Boolean loadLastVersion;
    /**
     * One-time value taken from the data URI's otp query parameter and passed through to the
     * content detail request.
     */
    private String otp;

    /**
     * Reset to null first so a failed lookup never leaves a value from an earlier package; an
     * exception such as the package not being found also leaves it null.
     */
    private void loadInstalledVersion() {
        installedVersionCode = null;
        if (packageName != null) {
            try {
                PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(packageName,
                        PackageManager.GET_META_DATA);
                if (packageInfo != null) {
                    installedVersionCode = Long.valueOf(packageInfo.versionCode);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The installed version is refreshed before each load because it is sent along with the
     * content detail request.
     */
    private void loadContent() {
        loadInstalledVersion();

        // Cancelling here keeps only one request alive, and it is the newest one.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new ContentLoadTask();
        loadTask.execute();
    }

    /**
     * Both the no-account path and the token callback come through here, so content already bound
     * is not loaded and bound a second time.
     */
    private void loadContentIfMissing() {
        if (content == null) {
            loadContent();
        }
    }

    private OnItemViewClickedListener createItemClickListener() {
        return new OnItemViewClickedListener() {
            // Falls back to the fragment's theme when the item or its content type is missing.
            private String contentTypeOf(SonItem item) {
                if (item == null || item.getContentType() == null)
                    return getTheme();
                return item.getContentType();
            }

            @Override
            public void onItemClicked(Presenter.ViewHolder action, Object object,
                        RowPresenter.ViewHolder rowViewHolder, Row rowObj) {
                if (object instanceof SonAds) {
                    SonAds sonAds = (SonAds) object;
                    ViewUtils.openAds(getContext(), sonAds, false);
                } else if (object instanceof SonCategory) {
                    SonCategory category = (SonCategory) object;
                    Intent intent;
                    // A null showPage counts as true, so only an explicit false opens the list
                    // screen instead of the category screen.
                    if (category.getShowPage() == null || category.getShowPage()) {
                        intent = new Intent(getContext(), TvCategoryActivity.class);
                    } else {
                        intent = new Intent(getContext(), TvListActivity.class);
                    }
                    intent.putExtra("PARAM_THEME", getTheme());
                    intent.putExtra("PARAM_CAT_ID", category.getId());
                    intent.putExtra("PARAM_CAT_TITLE", category.getTitle());
                    intent.putExtra("PARAM_FILTER_MASK", 30);
                    startActivity(intent);
                } else if (object instanceof SonItem) {
                    SonItem item = (SonItem) object;
                    // A uuid of -1 marks the placeholder item that bindContent appends to each
                    // related row.
                    if (item.getUuid() != -1) {
                        Intent intent = ViewUtils.createContentIntent(
                                getContext(),
                                contentTypeOf(item),
                                item.getUuid(),
                                null,
                                item.getPackageName(),
                                item.getBanned(),
                                item.getTcCount(),
                                item.getVideo(),
                                item.getTitle(),
                                item.getVersionCode(),
                                null, null, null);

                        startActivity(intent);
                    } else if (rowObj instanceof HomeRow) {
                        // the placeholder item at the end of a related row opens the row's ads
                        SonAds sonAds = ((HomeRow) rowObj).getAds();
                        ViewUtils.openAds(getContext(), sonAds, true);
                    }
                }
            }
        };
    }

    /**
     * Data URI values are copied into intent extras first, so one code path after the try reads
     * every parameter from the intent alone.
     */
    private void parseIntentArguments() {
        try {
            Uri dataUri = ViewUtils.normalizeUri(getActivity().getIntent().getData());
            if (dataUri != null) {
                String scheme = dataUri.getScheme();
                String themeParam = null;
                String action = null;
                String uuid = null;

                // The host is upper-cased and its first two characters are dropped, e.g. host
                // "abmovie" gives theme "MOVIE"; the uuidString parameter is preferred over uuid.
                if (scheme.equalsIgnoreCase("jhub")) {
                    themeParam = dataUri.getHost().toUpperCase().substring(2);
                    uuid = dataUri.getQueryParameter("uuidString");
                    if (uuid == null)
                        uuid = dataUri.getQueryParameter("uuid");
                } else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                    // Expects segments like /x/movie/123/play: index 1 gives the theme "MOVIE",
                    // index 2 the uuid "123" and an optional index 3 the action "play". With fewer
                    // than three segments, get throws and the outer catch reports invalid
                    // parameters.
                    List<String> paths = dataUri.getPathSegments();

                    themeParam = paths.get(1).toUpperCase();
                    uuid = paths.get(2);
                    if (paths.size() > 3)
                        action = paths.get(3);
                }
                otp = dataUri.getQueryParameter("otp");

                // A null theme, as from an unknown scheme, skips this check, but its uuid is also
                // null and fails the parse below.
                if (themeParam != null && !ViewUtils.isValidTheme(themeParam)) {
                    showInvalidParameters();
                    return;
                }
                long uuidNumber;
                // Long.valueOf throws on a null or non-numeric uuid, and both cases report invalid
                // parameters.
                try {
                    uuidNumber = Long.valueOf(uuid);
                } catch (Exception ex) {
                    showInvalidParameters();
                    return;
                }

                getActivity().getIntent().putExtra("PARAM_UUID", uuidNumber);
                getActivity().getIntent().putExtra("PARAM_THEME", themeParam);

                if ("install".equals(action) || "get".equals(action))
                    getActivity().getIntent().putExtra("PARAM_DWN_IMMEDIATELY", true);

                // Written after the action check, so an explicit downloadImmediately value
                // overrides what the install or get action set.
                String param = dataUri.getQueryParameter("downloadImmediately");
                if (param != null)
                    getActivity().getIntent().putExtra("PARAM_DWN_IMMEDIATELY", Boolean.valueOf(param));

                if ("play".equals(action))
                    getActivity().getIntent().putExtra("PARAM_PLAY_IMMEDIATELY", true);

                // As with downloading, an explicit playImmediately query value wins over the play
                // action.
                param = dataUri.getQueryParameter("playImmediately");
                if (param != null)
                    getActivity().getIntent().putExtra("PARAM_PLAY_IMMEDIATELY", Boolean.valueOf(param));

                // The whole query string, decoded, is stored as the referrer.
                String referrer = dataUri.getEncodedQuery();
                if (referrer != null) {
                    referrer = Uri.decode(referrer);
                    getActivity().getIntent().putExtra("PARAM_REFERRER", referrer);
                }
            }
        } catch (Exception e) {
            showInvalidParameters();
            return;
        }

        // Reached both after parsing a data URI and when the activity was started with plain
        // extras and no URI.
        theme = getActivity().getIntent().getStringExtra("PARAM_THEME");

        contentUuid = getActivity().getIntent().getLongExtra("PARAM_UUID", -1);
        System.out.println("uuid: " + contentUuid);

        if (getActivity().getIntent().hasExtra("PARAM_VERSION")) {
            // A present PARAM_VERSION extra without a usable long value falls back to 0.
            contentVersion = getActivity().getIntent().getLongExtra("PARAM_VERSION", 0);
            if (getActivity().getIntent().hasExtra("PARAM_LOAD_LAST_VERSION"))
                loadLastVersion = getActivity().getIntent().getBooleanExtra("PARAM_LOAD_LAST_VERSION", false);
        }

        packageName = null;
        if (getActivity().getIntent().hasExtra("PARAM_PACKAGE"))
            packageName = getActivity().getIntent().getStringExtra("PARAM_PACKAGE");
    }

    /**
     * The window background starts as a solid gray until startStatusPolling supplies a bitmap.
     */
    private void setupBackground() {
        backgroundManager = BackgroundManager.getInstance(getActivity());
        backgroundManager.attach(getActivity().getWindow());
        backgroundManager.setColor(ContextCompat.getColor(getContext(), R.color.gray_900));
    }

    private void setupRowsAdapter() {
        // Picks a presenter by the row object's class, so each row type added in bindContent needs
        // an entry here or it cannot be shown.
        ClassPresenterSelector selector = new ClassPresenterSelector();

        // Set detail background and style.
        FullWidthDetailsOverviewRowPresenter detailsPresenter =
                new FullWidthDetailsOverviewRowPresenter(new DetailsDescriptionPresenter(), new DetailsOverviewLogoPresenter());
        detailsPresenter.setOnActionClickedListener(new OnActionClickedListener() {
            @Override
            public void onActionClicked(Action action) {
                // action ids: 0 trailer, 1 play, 2 sign in
                Intent intent = null;
                // The trailer uses a version code of 0 when the content has none.
                if (action.getId() == 0) {
                    String bannerUrl = ServerUrls.bannerUrl(getTheme(), content.getUuid(),
                            content.getVersionCode() != null ? content.getVersionCode() : 0,
                            AppConfig.STREAM_VARIANT);
                    intent = ViewUtils.buildInstallIntent(getContext(), bannerUrl, content.getUuid(), getTheme());
                } else if (action.getId() == 2) {
                    intent = new Intent(getContext(), TvSignInActivity.class);
                } else if (action.getId() == 1) {
                    // Playing needs a download ticket first; DownloadTicketTask starts the stream
                    // activity itself on success, so this returns before startActivity.
                    startDownloadTicketTask();
                    return;
                } else {
                    // Unknown ids return here so startActivity is never called with a null intent.
                    return;
                }
                startActivity(intent);
            }
        });
        detailsPresenter.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        // Initial state 0 is passed to the Leanback details presenter unchanged.
        detailsPresenter.setInitialState(0);
        selector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);

        DetailsOverviewRowPresenter listRowAdapter =
                new DetailsOverviewRowPresenter(new DetailsListPresenter());
        listRowAdapter.setStyleLarge(true);
        listRowAdapter.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        selector.addClassPresenter(ObjectRow.class, listRowAdapter);

        // One ListRowPresenter instance is shared by the directors, actors and related rows, so
        // they all look alike.
        RowPresenter mGridPresenter = new ListRowPresenter(1);
        mGridPresenter.setHeaderPresenter(new ListRowItemPresenter());
        selector.addClassPresenter(DetailsRow.class, mGridPresenter);
        selector.addClassPresenter(AdsRowItem.class, mGridPresenter);
        selector.addClassPresenter(HomeRow.class, mGridPresenter);

        // Rows added later by bindContent go into this adapter, so it must exist before any
        // content loads.
        rowsAdapter = new ArrayObjectAdapter(selector);
        setAdapter(rowsAdapter);
    }

    private void setupEventListeners() {
        setOnItemViewClickedListener(createItemClickListener());
    }

    /**
     * Must run only after content is set; rows are appended in this order: overview with actions,
     * the content's object row, directors, actors, then one row per related ads group.
     */
    private void bindContent() {
        // Starts the background bitmap download now that content exists; onResume only starts it
        // once content is set.
        startStatusPolling();

        DetailsOverviewRow overViewRow = new DetailsOverviewRow(content);

        SparseArrayObjectAdapter actionPresenter = new SparseArrayObjectAdapter();
        // The trailer action is shown only when pvCount is above zero.
        if (content.getPvCount() != null && content.getPvCount() > 0)
            actionPresenter.set(0, new Action(0, getString(R.string.trailer)));

        // Paid content that is neither purchased nor covered by a subscription shows action 2
        // instead of play. E.g. streamSupport true, cost 5, paid false and not subscribed gives
        // only action 2, plus the trailer when pvCount is above zero.
        if (content.getStreamSupport() != null && content.getStreamSupport()) {
            if (content.getCost() != null && content.getCost() > 0) {
                if (content.getPaid() || ContentSyncTask.isSubscribedTo(getTheme())) {
                    actionPresenter.set(1, new Action(1, getString(R.string.play)));
                } else {
                    actionPresenter.set(2, new Action(2, getString(R.string.do_show)));
                }
            } else {
                actionPresenter.set(1, new Action(1, getString(R.string.play)));
            }
        }

        overViewRow.setActionsAdapter(actionPresenter);
        rowsAdapter.add(overViewRow);

        // The StatusCallback shows the downloaded picture as this overview row's image once its
        // status is ready.
        new LazyPictureDrawable().enqueueWithCallback(content.getUuid(), getTheme(),
                content.getVersionCode(), 7,
                new StatusCallback(TvContentFragment.this, overViewRow));

        // The theme is stored on the content before ObjectRow wraps it.
        content.setType(getTheme());
        ObjectRow listRow = new ObjectRow(content);
        rowsAdapter.add(listRow);

        List<SonAuthor> list;
        if (content.getAuthors() != null && !content.getAuthors().isEmpty()) {
            list = new ArrayList<>();
            for (SonAuthor row : content.getAuthors()) {
                //Loop through all the items in the Authors list and find those with actors.
                if (row.getTitle().equals(getResources().getStringArray(R.array.arr_list_movie)[1])) {
                    list.add(row);
                }
            }
            //Loop through all the items in the Authors list and find those with directors.
            List<SonAuthor> list2 = new ArrayList<>();
            for (SonAuthor row : content.getAuthors()) {
                // Directors must also have a short description or a description; actors above are
                // matched by title alone.
                if (row.getTitle().equals(getResources().getStringArray(R.array.arr_list_movie)[0]) && (row.getShortDesc() != null || row.getDescription() != null)) {
                    list2.add(row);
                }
            }
            if (!list2.isEmpty()) {
                //Create header for the directors row and cells
                HeaderItem header2 = new HeaderItem(
                        new Random().nextInt(), list2.size() > 1 ? getResources().getString(R.string.directors) : list2.get(0).getTitle());
                ArrayObjectAdapter listRowAdapter2 =
                        new ArrayObjectAdapter(new FeaturedAuthorPresenter());
                listRowAdapter2.addAll(0, list2);
                //Create and add the directors row to the adapter.
                DetailsRow rows2 = new DetailsRow(header2, listRowAdapter2);
                rowsAdapter.add(rows2);
            }
            if (!list.isEmpty()) {
                //Create header for the actors row and cells
                AdsRowItem rows;
                // The same header rule as for directors: plural label for several actors, else the
                // one actor's title.
                HeaderItem header = new HeaderItem(
                        new Random().nextInt(), list.size() > 1 ? getResources().getString(R.string.actors) : list.get(0).getTitle());
                ArrayObjectAdapter listRowAdapter1 = new ArrayObjectAdapter(new AuthorPresenter());
                listRowAdapter1.addAll(0, list);
                //Create and add the actors row to the adapter.
                rows = new AdsRowItem(header, listRowAdapter1);
                rowsAdapter.add(rows);
            }
        }

        // Each related group becomes its own row and gets a trailing placeholder item with uuid
        // -1. The click listener maps that placeholder to the group's ads stored on the HomeRow.
        if (content.getRelatedRows() != null && !content.getRelatedRows().isEmpty()) {
            ArrayObjectAdapter listRowAdapter;
            HomeRow rows;
            for (SonAds ads : content.getRelatedRows()) {
                // The header id is random and is not looked up anywhere in this class.
                HeaderItem header = new HeaderItem(new Random().nextInt(), ads.getTitle());
                listRowAdapter = new ArrayObjectAdapter(new ItemPresenter());
                listRowAdapter.addAll(0, ads.getItems());
                SonItem item = new SonItem();
                item.setUuid(-1L);
                listRowAdapter.add(item);
                rows = new HomeRow(header, listRowAdapter);
                rows.setAds(ads);
                rowsAdapter.add(rows);
            }

        }

    }

    /**
     * Requests a stream ticket for the current content and, on success, opens the stream player.
     */
    protected class DownloadTicketTask extends ResultTask<Void, Void, SonDownload> {

        @Override
        protected SonDownload doInBackground(Void... voids) {
            // A token is sent only when an account exists; presenter must already hold it.
            String token = AccountUtil.getAccount() != null ? presenter.getToken() : null;

            return JHubServiceClient.parsePublicKey()
                .requestDownload(token, "movie", "stream", contentUuid,
                        null, null, null, null, null, null);
        }

        @Override
        protected void showWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonDownload sonDownload) {
            if (!isActive())
                return;
        }

        @Override
        protected void onSuccess(SonDownload sonDownload) {
            if (!isActive())
                return;
            // The last argument is true only when canStreamPremium holds and the content has a
            // cost above zero.
            TvContentFragment.this.startActivity(ViewUtils.buildStreamIntent(getContext(), content.getUuid(),
                    sonDownload.getDownloadTicket(),
                    content.getVideoAds(), null, canStreamPremium() && content.getCost() != null && content.getCost() > 0));
        }
    }

    /**
     * Fetches the content detail in the background and binds it on success if the fragment is
     * still active.
     */
    private class ContentLoadTask extends ResultTask<Void, Void, SonContent> {

        @Override
        protected SonContent doInBackground(Void... voids) {

            // When asked for the latest version, a first request looks up the server's version
            // code and keeps whichever is higher. E.g. requested 3 and server 5 gives 5; server 2
            // keeps 3.
            if (contentVersion != null && loadLastVersion != null && loadLastVersion) {
                SonContent sonContent = JHubServiceClient.parsePublicKey()
                        .getContentOf(
                                AccountUtil.getAccount() != null ? presenter.getToken() : null,
                                contentUuid);
                if (sonContent.getVersionCode() != null &&
                        sonContent.getVersionCode() > contentVersion)
                    contentVersion = sonContent.getVersionCode();
            }

            // Refreshing subscriptions here means ContentSyncTask.isSubscribedTo reflects them
            // when bindContent picks the actions.
            ContentSyncTask.refreshSubscriptions();

            return JHubServiceClient.parsePublicKey()
                    .getContentDetail(
                            AccountUtil.getAccount() != null ? presenter.getToken() : null,
                            contentUuid, getTheme(), contentVersion, installedVersionCode, otp);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void showWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonContent content) {
            if (!isActive())
                return;
        }

        @Override
        protected void onSuccess(SonContent content) {
            if (!isActive())
                return;
            // The field is set before bindContent because bindContent reads content from the
            // field, not from this parameter.
            TvContentFragment.this.content = content;

            bindContent();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Parsing must come first so uuid and theme are set before loading. The rows adapter must
        // exist before loadData, because a completed load adds rows to it.
        parseIntentArguments();
        setupEventListeners();
        setupBackground();
        setupRowsAdapter();
        loadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onActivityCreated calls loadData, which may start it.
        presenter = new AuthTokenTask(getActivity(), this);
    }


    @Override
    public void onTokenReceived(String token) {
        loadContentIfMissing();
    }

    /**
     * Shows a short toast and finishes the hosting activity.
     */
    protected void showInvalidParameters() {
        Toaster.makeText(getContext(),
                getString(R.string.invalid_parameters), 0).show();
        getActivity().finish();
    }


    public void loadData() {
        // With an account, loading waits for the token callback; without one, content loads right
        // away with a null token.
        if (AccountUtil.getAccount() != null) {
            presenter.start();
        } else {
            loadContentIfMissing();
        }
    }

    public String getTheme() {
        return theme;
    }

    /**
     * Used by the background tasks' callbacks to skip UI work once the view is gone or the
     * activity is finishing.
     */
    public boolean isActive() {
        return getActivity() != null && getView() != null && !getActivity().isFinishing();
    }

    /**
     * True only with no account and content flagged both as stream-capable and premium; the caller
     * must ensure content is set.
     */
    protected boolean canStreamPremium() {
        return AccountUtil.getAccount() == null &&
                content.getStreamSupport() != null && content.getStreamSupport() &&
                content.getPremium() != null && content.getPremium();
    }

    /**
     * Reuses loadTask, so a content load still running is cancelled.
     */
    protected void startDownloadTicketTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new DownloadTicketTask();
        loadTask.execute();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops a running task from reaching bindContent or starting an activity
        // after the view is destroyed.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        backgroundManager.release();
        backgroundManager = null;

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing on the first resume before content loads; bindContent starts it then.
        startStatusPolling();
    }

    /**
     * Each call enqueues a new download; the listener keeps the latest status and, once its state
     * equals 8, posts to the main looper to set the window background bitmap.
     */
    private void startStatusPolling() {
        if (content != null)
            new LazyPictureDrawable().enqueueWithCallback(content.getUuid(), getTheme(),
                    content.getVersionCode(), 5,
                    new DownloadStatusListener() {
                        DownloadStatus status;

                        @Override
                        public void onStatus(DownloadStatus downloadStatus) {
                            status = downloadStatus;
                        }

                        @Override
                        public void onProgress(short maxProgress, short progress) {
                            // Any exception, including progress arriving before a status is set,
                            // skips this update.
                            try {
                                if (isReady())
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (backgroundManager != null)
                                                backgroundManager.setBitmap(status.getBitmap());
                                        }
                                    });
                            } catch (Exception ex) {
                            }
                        }

                        public boolean isReady() {
                            return status.getState() == 8;
                        }
                    });
    }

}
