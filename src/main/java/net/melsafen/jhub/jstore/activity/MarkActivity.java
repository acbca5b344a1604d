/*
 * Shows the user's marked items in a grid and keeps that grid in step with the favourite list held
 * by AppService. onCreate builds the views with an empty ContentItemAdapter. onResume then calls
 * refreshIfChanged or refreshAll, and either path reaches loadMarks whenever the list must be
 * rebuilt. loadMarks runs MarkLoadTask, which turns the favourite ids into a listByIds request off
 * the main thread and passes the result to showItems, or to the retry strip on failure. Because
 * showItems appends rather than replaces, the adapter's items are cleared before each reload that
 * follows a change.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.model.Fav;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.ContentItemAdapter;
import net.melsafen.jhub.ui.adapter.PagedAdapter;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.SVFloatingActionButton;

public class MarkActivity extends TaskRootActivity {

    /**
     * Holds the most recent load so that a later loadMarks can ask it to cancel before starting
     * another.
     */
    private ResultTask<Void, Void, ? extends SonSuccess> loadTask;
    private SVFloatingActionButton deleteAllButton;
    /**
     * Created in onCreate and used by onPause and onResume to unregister and register receivers;
     * it is set to null in onDestroy.
     */
    protected PlayerDecorator lifecycleHelper;

    private Activity asActivity() {
        return this;
    }

    private ContentItemAdapter getMarkAdapter() {
        return (ContentItemAdapter) getRecyclerView().getAdapter();
    }

    private void initViews() {
        setContentView(R.layout.mark_activity);

        TextView textTitle = (TextView) findViewById(R.id.textTitle);
        textTitle.setText(R.string.marked);

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RecyclerView recyclerView = getRecyclerView();

        recyclerView.setHasFixedSize(true);
        // The adapter starts with no rows, which later arrive through showItems.
        recyclerView.setAdapter(new ContentItemAdapter(this, this, "GLOBAL", new ArrayList<SonItem>(), null));

        deleteAllButton = (SVFloatingActionButton) findViewById(R.id.btnDeleteAll);
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every favourite, then refreshes. The adapter still holds rows, so
                // refreshMarks goes to refreshIfChanged, where 0 favourites against, say, 3 rows
                // differ in size, so the rows are cleared and loadMarks runs with no ids.
                AppService.getInstance().clearFavs();
                refreshMarks();
            }
        });

        // The button starts active; showItems turns it off when the list ends up empty.
        deleteAllButton.setActive(true);
        setProgressVisible(false);
    }

    /**
     * Appends the given items, where null adds nothing, then shows either the empty-state notice
     * or the list. The delete-all button stays active only while at least one row is present.
     */
    public void showItems(List<SonItem> items) {
        if (isFinishing()) {
            return;
        }

        if (items != null) {
            getMarkAdapter().appendItems(items);
        }
        boolean isDelAllActive = true;
        if (getMarkAdapter() != null && getMarkAdapter().getItemCount() == 0) {
            TextView noInterest = (TextView) findViewById(R.id.notification);
            noInterest.setText(getString(R.string.no_content_marked));

            View view = findViewById(R.id.notification_relative);
            view.setVisibility(View.VISIBLE);

            isDelAllActive = false;
        } else {
            findViewById(R.id.notification_relative).setVisibility(View.GONE);
        }

        deleteAllButton.setActive(isDelAllActive);
    }

    /**
     * Shows the failed result on the retry strip; a click on the strip hides it again and starts a
     * fresh load.
     */
    public void showSuccessWithRetry(SonSuccess sonSuccess) {
        showSuccessState(true, sonSuccess);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSuccessState(false, null);
                loadMarks();
            }
        });
    }

    protected void showSuccessState(boolean show, SonSuccess success) {
        if(isFinishing()) {
            return;
        }
        // The empty-state notice is hidden while the retry strip shows, so the two never appear
        // together.
        if (show && findViewById(R.id.notification_relative) != null) {
            findViewById(R.id.notification_relative).setVisibility(View.GONE);
        }
        ViewUtils.showRetryStrip(asActivity(), findViewById(R.id.linRetryStrip), show, success);
    }

    public void setProgressVisible(boolean visible) {
        if (isFinishing()) {
            return;
        }

        findViewById(R.id.progressOnscreen).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides any retry strip and asks a running load to cancel, then starts a new MarkLoadTask; its
     * onPreExecute turns on the progress view.
     */
    public void loadMarks() {
        showSuccessState(false, null);

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new MarkLoadTask();
        loadTask.execute();
    }

    private class MarkLoadTask extends ResultTask<Void, Void, SonList> {
        @Override
        protected SonList doInBackground(Void... args) {
            // The id list is built from every stored favourite in the background step, just before
            // the request is sent.
            List<String> markIds = new ArrayList<>();
            for (Fav fav : AppService.getInstance().getFavs()) {
                markIds.add(fav.getUuid().toString());
            }

            return JHubServiceClient.parsePublicKey().listByIds(markIds);
        }

        @Override
        protected void showWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonList result) {
            if (isFinishing()) {
                return;
            }
            // Progress is hidden and the failed result goes to the retry strip, whose click runs
            // loadMarks again.
            setProgressVisible(false);
            showSuccessWithRetry(result);
        }

        @Override
        protected void onSuccess(SonList result) {
            if (isFinishing()) {
                return;
            }
            setProgressVisible(false);
            showItems(result.getItems());
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }
    }

    protected AutofitGridRecyclerView getRecyclerView() {
        return (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
    }

    /**
     * With a missing or empty adapter there is nothing to compare, so it loads at once; otherwise
     * it reloads only when the favourites differ from the rows.
     */
    public void refreshMarks() {
        if (getMarkAdapter() == null || getMarkAdapter().getItemCount() == 0) {
            loadMarks();
        } else {
            refreshIfChanged();
        }
    }

    private void refreshIfChanged() {
        PagedAdapter adapter = getMarkAdapter();
        if (adapter == null) {
            return;
        }
        List<Fav> favs = AppService.getInstance().getFavs();
        List<SonItem> items = adapter.getItems();
        // With equal counts, each favourite's uuid must match some row's uuid by long value. For
        // example, favourites {4, 7} against rows {4, 9} fail on 7, so the rows are cleared and
        // reloaded, and the break stops a second load.
        if (favs.size() == items.size()) {
            // Some items may have been changed
            boolean found;
            for (Fav fav : favs) {
                found = false;
                for (SonItem item : items) {
                    if (fav.getUuid().longValue() == item.getUuid().longValue()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    adapter.getItems().clear();
                    loadMarks();
                    break;
                }
            }
            // With no favourites and no rows, nothing was loaded, so showItems(null) only brings
            // up the empty notice and disables delete-all.
            if (favs.size() == 0) {
                showItems(null);
            }
        } else {
            // A different count always means a change; the rows are cleared first because
            // showItems appends.
            adapter.getItems().clear();
            loadMarks();
        }
    }

    /**
     * Hides the retry strip before the refresh, so a stale error does not stay on screen.
     */
    public void refreshAll() {
        showSuccessState(false, null);
        refreshMarks();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and translucent status are applied before super.onCreate and before the layout
        // is inflated in initViews.
        setTheme(R.style.global);
        ActivityThemeHelper.applyTranslucentStatus(this);
        super.onCreate(savedInstanceState);

        initViews();
        lifecycleHelper = new PlayerDecorator(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifecycleHelper = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycleHelper.unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleHelper.registerReceivers();
        // With an account, only the change check runs; without one, the retry strip is also hidden
        // before refreshing.
        if (AccountUtil.getAccount() != null) {
            refreshIfChanged();
        } else {
            refreshAll();
        }
    }
}
