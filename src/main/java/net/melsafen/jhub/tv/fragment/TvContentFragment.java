package net.melsafen.jhub.tv.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.leanback.app.b_2;
import androidx.leanback.app.g_2;
import androidx.leanback.widget.a;
import androidx.leanback.widget.a1;
import androidx.leanback.widget.c_2;
import androidx.leanback.widget.f0;
import androidx.leanback.widget.g1;
import androidx.leanback.widget.h_2;
import androidx.leanback.widget.i;
import androidx.leanback.widget.i1;
import androidx.leanback.widget.j;
import androidx.leanback.widget.k;
import androidx.leanback.widget.p0;
import androidx.leanback.widget.p1;
import androidx.leanback.widget.r0;
import androidx.leanback.widget.v;
import androidx.leanback.widget.v0;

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

public class TvContentFragment extends g_2 implements AuthTokenCallback {

    private b_2 backgroundManager;

    private String theme;
    private Long installedVersionCode;

    private String packageName;
    private SonContent content;
    private AuthTokenTask presenter;
    private ResultTask<Void, Void, ? extends SonSuccess> loadTask;
    private c_2 rowsAdapter;
    private long contentUuid = -1;
    private Long contentVersion = null;
    private Boolean loadLastVersion;
    private String otp;

    /**
     * Leaves installedVersionCode null when there is no package name or the lookup throws (for
     * example, when the package is not installed), and the detail request then receives null.
     */
    private void loadInstalledVersion() {
        installedVersionCode = null;
        if (packageName != null) {
            try {
                PackageInfo packageInfo = u().getPackageManager().getPackageInfo(packageName,
                        PackageManager.GET_META_DATA);
                if (packageInfo != null) {
                    installedVersionCode = Long.valueOf(packageInfo.versionCode);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only one load is in flight at a time. Starting a new load cancels the previous task, so a
     * stale result can't overwrite the new one.
     */
    private void loadContent() {
        loadInstalledVersion();

        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // loadTask is shared with DownloadTicketTask, so starting either task cancels the other.
        loadTask = new ContentLoadTask();
        loadTask.execute();
    }

    /**
     * Once content is set, later calls (such as repeated token callbacks) do nothing.
     */
    private void loadContentIfMissing() {
        if (content == null) {
            loadContent();
        }
    }

    private v0 createItemClickListener() {
        return new v0() {
            // Falls back to the fragment's theme when the item has no content type.
            private String contentTypeOf(SonItem item) {
                if (item == null || item.getContentType() == null)
                    return getTheme();
                return item.getContentType();
            }

            @Override
            public void a(a1.a action, Object object,
                        i1.b_2 rowViewHolder, g1 rowObj) {
                if (object instanceof SonAds) {
                    SonAds sonAds = (SonAds) object;
                    ViewUtils.openAds(u(), sonAds, false);
                } else if (object instanceof SonCategory) {
                    SonCategory category = (SonCategory) object;
                    Intent intent;
                    // A null showPage counts as true and opens the category page. Only an explicit
                    // false opens the list page.
                    if (category.getShowPage() == null || category.getShowPage()) {
                        intent = new Intent(u(), TvCategoryActivity.class);
                    } else {
                        intent = new Intent(u(), TvListActivity.class);
                    }
                    intent.putExtra("PARAM_THEME", getTheme());
                    intent.putExtra("PARAM_CAT_ID", category.getId());
                    intent.putExtra("PARAM_CAT_TITLE", category.getTitle());
                    intent.putExtra("PARAM_FILTER_MASK", 30);
                    a(intent);
                } else if (object instanceof SonItem) {
                    SonItem item = (SonItem) object;
                    // A uuid of -1 marks the placeholder appended to each related row in
                    // bindContent.
                    if (item.getUuid() != -1) {
                        Intent intent = ViewUtils.buildContentIntent(
                                u(),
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

                        a(intent);
                    } else if (rowObj instanceof HomeRow) {
                        // the placeholder item at the end of a related row opens the row's ads
                        SonAds sonAds = ((HomeRow) rowObj).getAds();
                        ViewUtils.openAds(u(), sonAds, true);
                    }
                }
            }
        };
    }

    /**
     * Deep-link values are written into the intent extras first and then read back below. Plain
     * extras and links therefore take the same path.
     */
    private void parseIntentArguments() {
        try {
            Uri dataUri = ViewUtils.normalizeUri(n().getIntent().getData());
            if (dataUri != null) {
                String scheme = dataUri.getScheme();
                String themeParam = null;
                String action = null;
                String uuid = null;

                // For jhub links, the theme is the upper-cased host without its first two
                // characters. For example, host "abmovie" gives "MOVIE".
                if (scheme.equalsIgnoreCase("jhub")) {
                    themeParam = dataUri.getHost().toUpperCase().substring(2);
                    uuid = dataUri.getQueryParameter("uuidString");
                    if (uuid == null)
                        uuid = dataUri.getQueryParameter("uuid");
                } else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                    // Expects /x/<theme>/<uuid>[/<action>]. Fewer than three segments throw, and
                    // the outer catch reports invalid parameters.
                    List<String> paths = dataUri.getPathSegments();

                    themeParam = paths.get(1).toUpperCase();
                    uuid = paths.get(2);
                    if (paths.size() > 3)
                        action = paths.get(3);
                }
                // Read for every scheme and passed to the detail request.
                otp = dataUri.getQueryParameter("otp");

                if (themeParam != null && !ViewUtils.isValidTheme(themeParam)) {
                    showInvalidParameters();
                    return;
                }
                // A null or non-numeric uuid, including any scheme other than jhub/http/https,
                // makes Long.valueOf throw. That rejects the link.
                long uuidNumber;
                try {
                    uuidNumber = Long.valueOf(uuid);
                } catch (Exception ex) {
                    showInvalidParameters();
                    return;
                }

                n().getIntent().putExtra("PARAM_UUID", uuidNumber);
                n().getIntent().putExtra("PARAM_THEME", themeParam);

                if ("install".equals(action) || "get".equals(action))
                    n().getIntent().putExtra("PARAM_DWN_IMMEDIATELY", true);

                // Written after the action flag, so an explicit downloadImmediately query value
                // overrides "install"/"get" in the path.
                String param = dataUri.getQueryParameter("downloadImmediately");
                if (param != null)
                    n().getIntent().putExtra("PARAM_DWN_IMMEDIATELY", Boolean.valueOf(param));

                if ("play".equals(action))
                    n().getIntent().putExtra("PARAM_PLAY_IMMEDIATELY", true);

                // Likewise, playImmediately overrides the "play" action.
                param = dataUri.getQueryParameter("playImmediately");
                if (param != null)
                    n().getIntent().putExtra("PARAM_PLAY_IMMEDIATELY", Boolean.valueOf(param));

                // The whole decoded query string, including uuid and otp, becomes the referrer.
                String referrer = dataUri.getEncodedQuery();
                if (referrer != null) {
                    referrer = Uri.decode(referrer);
                    n().getIntent().putExtra("PARAM_REFERRER", referrer);
                }
            }
        } catch (Exception e) {
            showInvalidParameters();
            return;
        }

        theme = n().getIntent().getStringExtra("PARAM_THEME");

        // -1 means no uuid was supplied.
        contentUuid = n().getIntent().getLongExtra("PARAM_UUID", -1);
        System.out.println("uuid: " + contentUuid);

        // PARAM_LOAD_LAST_VERSION is honoured only together with PARAM_VERSION. Otherwise,
        // loadLastVersion stays null and no latest-version lookup happens.
        if (n().getIntent().hasExtra("PARAM_VERSION")) {
            contentVersion = n().getIntent().getLongExtra("PARAM_VERSION", 0);
            if (n().getIntent().hasExtra("PARAM_LOAD_LAST_VERSION"))
                loadLastVersion = n().getIntent().getBooleanExtra("PARAM_LOAD_LAST_VERSION", false);
        }

        packageName = null;
        if (n().getIntent().hasExtra("PARAM_PACKAGE"))
            packageName = n().getIntent().getStringExtra("PARAM_PACKAGE");
    }

    private void setupBackground() {
        backgroundManager = b_2.b(n());
        backgroundManager.a(n().getWindow());
        backgroundManager.a(androidx.core.content.a.a(u(), R.color.gray_900));
    }

    private void setupRowsAdapter() {
        h_2 selector = new h_2();

        // Set detail background and style.
        v detailsPresenter =
                new v(new DetailsDescriptionPresenter(), new i());
        detailsPresenter.a(new r0() {
            @Override
            public void a(a action) {
                // action ids: 0 trailer, 1 play, 2 sign in
                Intent intent = null;
                if (action.b() == 0) {
                    // A missing version code is sent as 0.
                    String bannerUrl = ServerUrls.bannerUrl(getTheme(), content.getUuid(),
                            content.getVersionCode() != null ? content.getVersionCode() : 0,
                            AppConfig.STREAM_VARIANT);
                    intent = ViewUtils.buildInstallIntent(u(), bannerUrl, content.getUuid(), getTheme());
                } else if (action.b() == 2) {
                    intent = new Intent(u(), TvSignInActivity.class);
                } else if (action.b() == 1) {
                    startDownloadTicketTask();
                    return;
                } else {
                    return;
                }
                a(intent);
            }
        });
        detailsPresenter.a(androidx.core.content.a.a(u(), R.color.white));
        detailsPresenter.b(0);
        // Presenters are chosen by row class. The overview row, the object row and the three
        // list-row types each map to their own entry here.
        selector.a(j.class, detailsPresenter);

        k listRowAdapter =
                new k(new DetailsListPresenter());
        listRowAdapter.a(true);
        listRowAdapter.a(androidx.core.content.a.a(u(), R.color.white));
        selector.a(ObjectRow.class, listRowAdapter);

        i1 mGridPresenter = new p0(1);
        mGridPresenter.a(new ListRowItemPresenter());
        selector.a(DetailsRow.class, mGridPresenter);
        // DetailsRow, AdsRowItem and HomeRow share one presenter instance, so they render alike.
        selector.a(AdsRowItem.class, mGridPresenter);
        selector.a(HomeRow.class, mGridPresenter);

        rowsAdapter = new c_2(selector);
        a(rowsAdapter);
    }

    private void setupEventListeners() {
        a(createItemClickListener());
    }

    /**
     * Row order is fixed by insertion: overview, content details, directors, actors, then related
     * rows.
     */
    private void bindContent() {
        // Starts the background fetch now that content is known.
        startStatusPolling();

        j overViewRow = new j(content);

        p1 actionPresenter = new p1();
        if (content.getPvCount() != null && content.getPvCount() > 0)
            actionPresenter.a(0, new a(0, a(R.string.trailer)));

        // Play/sign-in actions appear only with stream support. Priced content needs a purchase or
        // a theme subscription; otherwise, action 2 (sign in) is offered instead of play.
        if (content.getStreamSupport() != null && content.getStreamSupport()) {
            if (content.getCost() != null && content.getCost() > 0) {
                if (content.getPaid() || ContentSyncTask.isSubscribedTo(getTheme())) {
                    actionPresenter.a(1, new a(1, a(R.string.play)));
                } else {
                    actionPresenter.a(2, new a(2, a(R.string.do_show)));
                }
            } else {
                actionPresenter.a(1, new a(1, a(R.string.play)));
            }
        }

        overViewRow.a(actionPresenter);
        rowsAdapter.a(overViewRow);

        new LazyPictureDrawable().enqueueWithCallback(content.getUuid(), getTheme(),
                content.getVersionCode(), 7,
                new StatusCallback(TvContentFragment.this, overViewRow));

        content.setType(getTheme());
        ObjectRow listRow = new ObjectRow(content);
        rowsAdapter.a(listRow);

        List<SonAuthor> list;
        if (content.getAuthors() != null && !content.getAuthors().isEmpty()) {
            list = new ArrayList<>();
            for (SonAuthor row : content.getAuthors()) {
                //Loop through all the items in the Authors list and find those with actors.
                if (row.getTitle().equals(N().getStringArray(R.array.arr_list_movie)[1])) {
                    list.add(row);
                }
            }
            //Loop through all the items in the Authors list and find those with directors.
            List<SonAuthor> list2 = new ArrayList<>();
            for (SonAuthor row : content.getAuthors()) {
                // Directors without any description are left out of the row.
                if (row.getTitle().equals(N().getStringArray(R.array.arr_list_movie)[0]) && (row.getShortDesc() != null || row.getDescription() != null)) {
                    list2.add(row);
                }
            }
            if (!list2.isEmpty()) {
                //Create header for the directors row and cells
                f0 header2 = new f0(
                        new Random().nextInt(), list2.size() > 1 ? N().getString(R.string.directors) : list2.get(0).getTitle());
                c_2 listRowAdapter2 =
                        new c_2(new FeaturedAuthorPresenter());
                listRowAdapter2.a(0, list2);
                //Create and add the directors row to the adapter.
                DetailsRow rows2 = new DetailsRow(header2, listRowAdapter2);
                rowsAdapter.a(rows2);
            }
            if (!list.isEmpty()) {
                //Create header for the actors row and cells
                AdsRowItem rows;
                f0 header = new f0(
                        new Random().nextInt(), list.size() > 1 ? N().getString(R.string.actors) : list.get(0).getTitle());
                c_2 listRowAdapter1 = new c_2(new AuthorPresenter());
                listRowAdapter1.a(0, list);
                //Create and add the actors row to the adapter.
                rows = new AdsRowItem(header, listRowAdapter1);
                rowsAdapter.a(rows);
            }
        }

        if (content.getRelatedRows() != null && !content.getRelatedRows().isEmpty()) {
            c_2 listRowAdapter;
            HomeRow rows;
            // Each related SonAds becomes its own row, keeping the ads so the trailing placeholder
            // can open them.
            for (SonAds ads : content.getRelatedRows()) {
                f0 header = new f0(new Random().nextInt(), ads.getTitle());
                listRowAdapter = new c_2(new ItemPresenter());
                listRowAdapter.a(0, ads.getItems());
                SonItem item = new SonItem();
                // Appended after the real items, so the placeholder is always the last cell.
                item.setUuid(-1L);
                listRowAdapter.a(item);
                rows = new HomeRow(header, listRowAdapter);
                rows.setAds(ads);
                rowsAdapter.a(rows);
            }

        }

    }

    protected class DownloadTicketTask extends ResultTask<Void, Void, SonDownload> {

        @Override
        protected SonDownload doInBackground(Void... voids) {
            // A token is sent only when an account exists.
            String token = AccountUtil.getAccount() != null ? presenter.getToken() : null;

            return JHubServiceClient.parsePublicKey()
                .requestDownload(token, "movie", "stream", contentUuid,
                        null, null, null, null, null, null);
        }

        @Override
        protected void showWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure2(SonDownload sonDownload) {
            if (!isActive())
                return;
        }

        @Override
        protected void onSuccess(SonDownload sonDownload) {
            if (!isActive())
                return;
            // The premium flag is passed only when canStreamPremium holds and the content has a
            // positive cost.
            TvContentFragment.this.a(ViewUtils.buildStreamIntent(u(), content.getUuid(),
                    sonDownload.getDownloadTicket(),
                    content.getVideoAds(), null, canStreamPremium() && content.getCost() != null && content.getCost() > 0));
        }
    }

    private class ContentLoadTask extends ResultTask<Void, Void, SonContent> {

        @Override
        protected SonContent doInBackground(Void... voids) {

            // Only raises the requested version, never lowers it. For example, a requested 5 with
            // latest 7 becomes 7, and with latest 3 it stays 5.
            if (contentVersion != null && loadLastVersion != null && loadLastVersion) {
                SonContent sonContent = JHubServiceClient.parsePublicKey()
                        .getContentOf(
                                AccountUtil.getAccount() != null ? presenter.getToken() : null,
                                contentUuid);
                if (sonContent.getVersionCode() != null &&
                        sonContent.getVersionCode() > contentVersion)
                    contentVersion = sonContent.getVersionCode();
            }

            // Done before the detail request, so the subscription check in bindContent runs after
            // the refresh.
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
        protected void onFailure2(SonContent content) {
            if (!isActive())
                return;
        }

        @Override
        protected void onSuccess(SonContent content) {
            // The task can finish after the screen is gone, so results are dropped when inactive.
            if (!isActive())
                return;
            TvContentFragment.this.content = content;

            bindContent();
        }

    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        // Arguments must be parsed before loadData, which relies on contentUuid and theme.
        parseIntentArguments();
        setupEventListeners();
        setupBackground();
        setupRowsAdapter();
        // Runs last so rowsAdapter exists before bindContent can add rows.
        loadData();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        presenter = new AuthTokenTask(n(), this);
    }


    @Override
    public void onTokenReceived(String token) {
        loadContentIfMissing();
    }

    protected void showInvalidParameters() {
        Toaster.makeText(u(),
                a(R.string.invalid_parameters), 0).show();
        n().finish();
    }


    /**
     * With an account, loading waits for onTokenReceived. Without one, it starts immediately with
     * a null token.
     */
    public void loadData() {
        if (AccountUtil.getAccount() != null) {
            presenter.requestToken();
        } else {
            loadContentIfMissing();
        }
    }

    public String getTheme() {
        return theme;
    }

    /**
     * False once the host is finishing, so late task callbacks don't touch the UI.
     */
    public boolean isActive() {
        return n() != null && U() != null && !n().isFinishing();
    }

    /**
     * True only when no account is signed in and the content supports streaming and is premium.
     */
    protected boolean canStreamPremium() {
        return AccountUtil.getAccount() == null &&
                content.getStreamSupport() != null && content.getStreamSupport() &&
                content.getPremium() != null && content.getPremium();
    }

    /**
     * Cancels any pending content load, since both tasks share loadTask.
     */
    protected void startDownloadTicketTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new DownloadTicketTask();
        loadTask.execute();
    }

    @Override
    public void k0() {
        // Prevents a running load or ticket task from delivering after teardown.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        backgroundManager.i();
        backgroundManager = null;

        super.k0();
    }

    @Override
    public void n0() {
        super.n0();
        // Polling runs again here as well as after each bind. It does nothing while content is
        // still null.
        startStatusPolling();
    }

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
                            try {
                                // The background is updated only when the reported state equals 8.
                                // The Handler posts the change to the main thread.
                                if (isReady())
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            backgroundManager.a(status.getImage());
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
