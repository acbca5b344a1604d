/*
 * Shows a search bar over a grid of results and runs two kinds of search. Typing feeds
 * onQueryChanged, which waits 600 ms after the last accepted change of three or more characters.
 * It then runs a SearchTask that asks JHubServiceClient for items matching the query and the
 * current theme, and loads them into the grid's adapter. Pressing the search button or the
 * keyboard search action instead opens SearchSlidingActivity with the typed text and theme, then
 * hides the bar. The query field, the handler and runningTask are shared by these paths, so each
 * new change cancels the task in flight; setTheme needs the views set up in onViewCreated.
 */
package net.melsafen.jhub.jstore.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.jstore.activity.SearchSlidingActivity;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.ContentItemAdapter;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;

@ScreenName("TitleSearch")
public class TitleSearchFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Theme sent with each search and to SearchSlidingActivity; stays null until setTheme is
     * called.
     */
    private String themeName;

    public EditText searchEdit;
    public View searchButton;
    public ViewGroup searchLayout;
    public View closeButton;

    /**
     * Last accepted query; onQueryChanged compares new text against it, and SearchTask reads it
     * when it runs.
     */
    String query = "";
    private Handler handler;
    /**
     * Posted through handler with a 600 ms delay; removing it before it fires is how a newer query
     * replaces an older one.
     */
    private Runnable searchRunnable;
    private SearchTask runningTask;

    /**
     * Taps on the root view go here; a confirmed single tap or a double tap hides the search bar.
     */
    private GestureDetector gestureDetector;

    public TitleSearchFragment() {
        super();
        LoggerFactory.getInstance().getLogger("TitleSearchFragment");

        handler = new Handler();
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                hideSearch();
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the down event, so the root view's touch listener keeps
                // getting the rest of the gesture and taps can be recognised.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                hideSearch();
                return super.onSingleTapConfirmed(e);
            }

        });
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                // A new task is built on each run and kept so the next query change can cancel it.
                runningTask = new SearchTask();
                runningTask.execute();
            }
        };

    }

    /**
     * Closes the keyboard at once and hides the root view and the search layout 150 ms later;
     * setSearchVisible(false) also hides the results and clears the adapter.
     */
    private void hideSearchBar() {

        ViewUtils.hideKeyboard(searchEdit);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setSearchVisible(false);
                searchLayout.setVisibility(View.INVISIBLE);
            }
        }, 150);

    }

    /**
     * Works only once initViews has set the adapter; before the view exists getView() is null.
     */
    private ContentItemAdapter getSearchAdapter() {
        return (ContentItemAdapter) getRecyclerView().getAdapter();
    }

    private AutofitGridRecyclerView getRecyclerView() {
        return (AutofitGridRecyclerView) getView().findViewById(R.id.recycler_view_search);
    }

    /**
     * Sends the EditText's current text, not the debounced query field, so a one- or two-character
     * text is still passed on.
     */
    private void doSearch() {

        Intent intent = new Intent(getActivity(), SearchSlidingActivity.class);
        intent.putExtra("PARAM_THEME", getTheme());
        intent.putExtra("search", searchEdit.getText().toString());
        ViewUtils.startWithTransition(getActivity(), intent, searchButton);

        // With the 50 ms check and the 150 ms hide, the bar disappears about 200 ms after the
        // activity is started.
        hideSearchDelayed();
    }

    /**
     * The layout id is kept in the arguments so onCreateView can inflate it; a null
     * contentLayoutId throws when unboxed for putInt.
     */
    public static TitleSearchFragment newInstance(Integer contentLayoutId) {
        TitleSearchFragment fragment = new TitleSearchFragment();
        Bundle args = new Bundle();
        args.putInt("contentLayoutId", contentLayoutId);
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(View v) {
        searchLayout = (ViewGroup) v.findViewById(R.id.linTitleSearch);
        searchEdit = (EditText) v.findViewById(R.id.editSearchTitle);
        searchButton = v.findViewById(R.id.btnDoSearch);

        closeButton = v.findViewById(R.id.btnTitleCloseSearch);

        // Only searchLayout is checked; a missing close or search button fails on the next line
        // with a NullPointerException.
        if (searchLayout == null) {
            throw new IllegalStateException("Set content view for activity before initializing search decorator");
        }
        closeButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; other editor actions return false and keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                    return true;
                }
                return false;
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including the clear done by setTheme, runs through onQueryChanged.
                onQueryChanged(s.toString());
            }
        });

        AutofitGridRecyclerView listView = getRecyclerView();
        listView.setHasFixedSize(true);

        // The adapter starts empty; SearchTask and the hide methods clear and refill this same
        // instance.
        listView.setAdapter(new ContentItemAdapter(this, getContext(), "GLOBAL", new ArrayList<>(), null));
        // Both calls act only if the view is visible, so after creation the root and the result
        // view end up hidden.
        setSearchVisible(false);
        setResultsVisible(false);

        getView().setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        return gestureDetector.onTouchEvent(event);
                    }
                });

        // Touching the result list closes the keyboard; returning false leaves scrolling and item
        // clicks to the list.
        getRecyclerView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ViewUtils.hideKeyboard(view);
                return false;
            }
        });

    }

    private void setLoading(boolean isLoading) {
    }

    private class SearchTask extends ResultTask<Object, Void, SonList> {

        public SearchTask() {
        }

        @Override
        protected SonList doInBackground(Object... params) {
            // Reads the shared query field at run time, which onQueryChanged set before posting
            // the runnable.
            return JHubServiceClient.parsePublicKey().listByName(query, getTheme());
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected void onFailure(SonList result) {
            // Results arriving after the fragment lost its view or its activity began finishing
            // are dropped.
            if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            setLoading(false);
            setResultsVisible(false);

        }

        @Override
        protected void onSuccess(SonList result) {
            if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            setLoading(false);

            // Clearing before appending replaces the previous results instead of adding to them.
            getSearchAdapter().clear();
            getSearchAdapter().appendItems(result.getItems());

            // An empty result hides the result view; any other result shows it.
            if (result.getItems().size() == 0)
                setResultsVisible(false);
            else{
                setResultsVisible(true);
            }
        }

        @Override
        protected void showWarnings(List<String> warnings) {
        }
    }

    /**
     * Returns true only when the result view was visible, after clearing the adapter and hiding
     * it.
     */
    public boolean hideResults() {
        View v;
        if ((v = getView().findViewById(R.id.resultView)).getVisibility() == View.VISIBLE) {
            getSearchAdapter().clear();
            setResultsVisible(false);
            return true;
        } else
            return false;
    }

    /**
     * Returns true when the bar was visible; the bar itself goes away 150 ms later.
     */
    public boolean hideSearch() {

        if (searchLayout.getVisibility() == View.VISIBLE) {
            hideSearchBar();
            return true;
        }
        return false;
    }

    public void hideSearchDelayed() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Visibility is checked when the runnable fires, so a bar already hidden by then
                // is left alone.
                if (searchLayout.getVisibility() == View.VISIBLE) {
                    hideSearchBar();
                }
            }
        }, 50);

    }

    public Integer getContentLayoutId() {
        // getInt yields 0 when the argument is missing.
        return getArguments().getInt("contentLayoutId");
    }

    public String getTheme() {
        return themeName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getContentLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    public void onQueryChanged(String query) {
        // Repeated text, such as the same value set twice, does nothing.
        if (this.query.equals(query)) {
            return;
        }
        // Clearing the box stores the empty query, drops the pending search and the running task,
        // and empties the results.
        if (TextUtils.isEmpty(query)) {
            this.query = query;
            handler.removeCallbacks(searchRunnable);

            if (runningTask != null) {
                runningTask.cancel(true);
            }

            getSearchAdapter().clear();
            setResultsVisible(false);
            return;
        }

        // Any other change cancels the running task, even one that will not start a new search.
        if (runningTask != null)
            runningTask.cancel(true);

        // One or two characters stop here without updating the stored query or the pending
        // runnable.
        if (query.length() < 3)
            return;

        this.query = query;
        // Each accepted change restarts the 600 ms wait: typing "abcd" quickly posts for "abc",
        // then replaces it, so one search runs for "abcd" 600 ms after the last key.
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 600);
    }

    /**
     * Needs searchEdit from initViews. Clearing the text goes through onQueryChanged, which, when
     * the previous query was not empty, cancels pending work and empties the results.
     */
    public void setTheme(String themeName) {
        this.themeName = themeName;
        this.searchEdit.setHint(ViewUtils.getSearchHint(themeName));

        searchEdit.getText().clear();
    }

    /**
     * Returns true only when the root view's visibility actually changed. Hiding uses INVISIBLE,
     * which keeps the view's space, and also hides the results and clears the adapter.
     */
    public boolean setSearchVisible(boolean visible) {
        if (getView() == null) {
            return false;
        }
        if (visible) {

            if (getView().getVisibility() != View.VISIBLE) {
                getView().setVisibility(View.VISIBLE);
                return true;
            }

        } else {
            if (getView().getVisibility() == View.VISIBLE) {
                getView().setVisibility(View.INVISIBLE);
                setResultsVisible(false);
                getSearchAdapter().clear();

                return true;
            }
        }
        return false;
    }

    public boolean setResultsVisible(boolean visible) {
        if (getView() == null) {
            return false;
        }

        // Same pattern for the result view: true only on a change, and hiding clears the adapter.
        View v = getView().findViewById(R.id.resultView);
        if (visible) {

            if (v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
                return true;
            }

        } else {
            if (v.getVisibility() == View.VISIBLE) {
                v.setVisibility(View.INVISIBLE);
                getSearchAdapter().clear();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(closeButton)) {
            hideSearch();
        } else if (v.equals(searchButton)) {
            doSearch();
        }
    }

}
