package net.melsafen.jhub.jstore.fragment;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.ui.adapter.PagedAdapter;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

/**
 * Paging rules: loading blocks overlapping fetches, and exhausted blocks any further fetch until a
 * subclass clears it.
 */
public abstract class PagedGridFragment extends BaseFragment {

    protected LoadTask<Void, Void, ? extends SonSuccess> loadTask2;

    protected boolean loading = false;
    protected boolean exhausted = false;

    /**
     * Span size lookup that delegates to RowFactory with the adapter and the recycler view.
     */
    protected GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return RowFactory.getSpanSize(position, getPagedAdapter(), getRecyclerView());
        }
    };

    /**
     * A specialized AsyncTask for loading paged data and handling the UI updates.
     *
     * @param <Params> the type of the parameters sent to the task upon execution
     * @param <Progress> the type of the progress units published during the background computation
     * @param <Result> the type of the result of the background computation (must extend SonSuccess)
     */
    protected abstract class LoadTask<Params, Progress, Result extends SonSuccess> extends AsyncTask<Params, Progress, Result> {
        /**
         * A null or zero error code counts as success; any other code goes to onError. Final so
         * every subclass goes through this split.
         */
        @Override
        protected final void onPostExecute(Result result) {
            super.onPostExecute(result);

            /* if it comes back with an error, handle it */
            if (result.getErrorCode() != null && result.getErrorCode() != 0) {
                onError(result);
            } else {
                /* on success, finish the load cycle */
                finishLoad(result);
            }
        }

        protected void onError(Result result) {
            if (!isActive()) {
                return;
            }

            // Cleared before showError so that a retry click can get past loadMore's guard and
            // reach fetchPage.
            loading = false;

            /* remove the progress indicator */
            showProgress(false);

            /* error 120 is shown as no access and stops further paging */
            if (result.getErrorCode() == 120) {
                // Once exhausted, loadMore returns at once. The no-access notice appears only
                // while the adapter holds no items.
                exhausted = true;
                showItems(new ArrayList<SonSuccess>(), 120);
            } else {
                /* show the retry mechanism on other errors */
                showError(result);
            }
        }

        /**
         * Implementation of the logic to process successful result data.
         *
         * @param result the data returned from the background computation
         */
        protected abstract void onSuccess(Result result);

        /**
         * Default cycle completion logic for paged data.
         *
         * @param result the data returned from the background computation
         */
        protected void finishLoad(Result result) {
            // Order matters. The type-20 progress row is removed before onSuccess appends
            // items, so new items never land behind it. The page advances only here, so after an
            // error a retry asks for the same page again.
            if (!isActive()) {
                return;
            }

            /* remove the progress indicator */
            showProgress(false);

            /* after successful load */
            getPagedAdapter().nextPage();

            /* let implementing classes react to the result data */
            onSuccess(result);

            // Also covers an item list that is null, where showItems is never called and loading
            // would otherwise stay set.
            loading = false;
        }

        @Override
        protected void onPreExecute() {
            if (!isActive()) {
                return;
            }

            /* add a progress indicator */
            showProgress(true);
        }
    }

    /**
     * While isComputingLayout() returns true the runnable reposts itself, so the notify may wait several turns of
     * the message queue. It uses the item count at run time, not at post time.
     */
    private void refreshWhenReady(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        /* notifies the adapter once the recycler view is no longer busy,
         * otherwise posts itself again */
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyItemInserted(adapter.getItemCount());
                } else {
                    refreshWhenReady(handler, recyclerView, adapter);
                }
            }
        });
    }

    @Override
    public void reload() {
        if(!isActive()) return;
        showRetry(false, null);

        // Only an empty adapter triggers a fetch; when items are present, reload just hides the
        // retry strip.
        if (getPagedAdapter().getItemCount() == 0) {
            loadMore();
        }
    }

    protected PagedAdapter getPagedAdapter() {
        return (PagedAdapter) getRecyclerView().getAdapter();
    }

    protected abstract String getEmptyMessage();

    protected AutofitGridRecyclerView getRecyclerView() {
        return (AutofitGridRecyclerView) getView().findViewById(R.id.recycler_view);
    }

    protected abstract void fetchPage();

    protected void loadMore() {
        if (loading || exhausted)
            return;
        // Set before fetchPage, so a second call during the fetch returns at the guard above.
        loading = true;
        fetchPage();
    }

    protected void updateNotification(Integer errorCode) {
        // Three cases. An empty list with no error code shows getEmptyMessage(). An empty list
        // with code 120 shows no_access. Anything else, including any non-empty list, hides the
        // notice. The null check comes before == 120 to avoid unboxing a null Integer.
        PagedAdapter adapter = getPagedAdapter();
        // do empty notification
        if (adapter.getItemCount() == 0 && errorCode == null && getEmptyMessage() != null) {
            if (getView().findViewById(R.id.notification_relative) != null) {
                ((TextView) getView().findViewById(R.id.notification)).setText(getEmptyMessage());
                getView().findViewById(R.id.notification_relative).setVisibility(View.VISIBLE);
            }
        } else if (adapter.getItemCount() == 0 && errorCode != null && errorCode == 120) {
            // show no access notification
            if (getView().findViewById(R.id.notification_relative) != null) {
                ((TextView) getView().findViewById(R.id.notification)).setText(getString(R.string.no_access));
                getView().findViewById(R.id.notification_relative).setVisibility(View.VISIBLE);
            }
        } else {
            if (getView().findViewById(R.id.notification_relative) != null) {
                getView().findViewById(R.id.notification_relative).setVisibility(View.GONE);
            }
        }
    }

    public void showItems(List<? extends SonSuccess> items, Integer errorCode) {
        if (!isActive())
            return;

        // Null or empty lists skip appendItems but still update the notification, which is how the
        // empty and 120 notices appear.
        loading = false;
        /* add the items to the adapter */
        if (items != null && items.size() > 0)
            getPagedAdapter().appendItems(items);

        updateNotification(errorCode);
    }

    /**
     * Displays the retry strip when a data load operation fails.
     *
     * @param jsonError the error payload containing details about the failure
     */
    public void showError(SonSuccess jsonError) {
        showRetry(true, jsonError);
        // The listener is set again on every error. A click hides the strip and goes through
        // loadMore, so the loading and exhausted guards still apply.
        getView().findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRetry(false, null);
                loadMore();
            }
        });
    }

    @Override
    public void onDestroy() {
        if (loadTask != null)
            loadTask.cancel(true);
        // Both tasks are cancelled here; super.onDestroy() then cancels loadTask a second time.
        if (loadTask2 != null)
            loadTask2.cancel(true);
        super.onDestroy();
    }

    /**
     * Shows or hides the loading indicator.
     * If items already exist, it appends a progress item to the adapter
     * to display a spinner at the end of the list.
     *
     * @param show true to display the progress indicator, false to hide it
     */
    public void showProgress(boolean show) {
        if (!isActive())
            return;

        // When items exist, the spinner is an extra list item of type 20 appended at the end. With
        // no items, the full-screen progressOnscreen view is used instead.
        if (show) {
            if (getPagedAdapter().getItemCount() > 0) {
                final SonSuccess jsonProgress = new SonSuccess();
                jsonProgress.setItemType(20);
                getPagedAdapter().getItems().add(jsonProgress);
                // new Handler() binds to the calling thread's Looper.
                refreshWhenReady(new Handler(), getRecyclerView(), getPagedAdapter());
                return;
            }
            ((View) getView().findViewById(R.id.progressOnscreen)).setVisibility(View.VISIBLE);
        } else {
            // Removes the last item only if its type is 20, so hiding twice, or hiding without a
            // prior show, leaves real items untouched. progressOnscreen is hidden in every case.
            if (getPagedAdapter().getItemCount() > 0 && ((SonSuccess) getPagedAdapter().getItems().get(getPagedAdapter().getItemCount() - 1)).getItemType() == 20) {
                getPagedAdapter().getItems().remove(getPagedAdapter().getItemCount() - 1);
                getPagedAdapter().notifyItemRemoved(getPagedAdapter().getItemCount());
            }
            getView().findViewById(R.id.progressOnscreen).setVisibility(View.GONE);
        }
    }

}
