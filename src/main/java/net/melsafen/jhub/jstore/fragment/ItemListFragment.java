/*
 * Shows a paged grid of store items for one category and content type, with optional sort, country
 * and payment filters. initList seeds the filter fields from the newInstance arguments and falls
 * back to preferences scoped by content type. It then decides from the filter mask which controls
 * are enabled, wires their option dialogs and sets the button labels. A dialog choice changes the
 * fields and calls refreshList, which saves the enabled choices, clears the adapter and reloads.
 * fetchPage runs LoadListTask with the current fields, and the adapter reports bound positions
 * through onIndex to fetch the next page.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.CategoryActivity;
import net.melsafen.jhub.ui.IndexListener;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.ContentItemAdapter;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.OptionsDialog;

@ScreenName("List")
public class ItemListFragment extends PagedGridFragment implements IndexListener {
    /**
     * Stays -1 until initList reads PARAM_CAT_ID.
     */
    protected long categoryId = -1;
    protected String sortOrder;
    protected String paymentFilter;
    protected String countryFilter;
    protected String boundary;

    private boolean countryFilterEnabled;
    private boolean paymentFilterEnabled;
    private boolean sortEnabled;
    /**
     * Each control is switched on by a factor of this mask, tested with modulo in initList and
     * onListLoaded.
     */
    protected int filterMask;

    protected String videoFilter;
    protected ResultTask<Void, Void, ? extends SonSuccess> loadTask4;

    public ItemListFragment() {
        // Each construction logs "ListActivity".
        LoggerFactory.getInstance().log("ListActivity");
    }

    private void updateFilterLabels() {
        // Rebuilds the filter and order button texts from the current fields. The filter label
        // only gains a country or payment part when that control is enabled and its value is one
        // of the listed cases; "d" adds nothing beyond the prefix.
        StringBuffer mb = new StringBuffer();

        mb.append(getString(R.string.filter_by));
        mb.append(" ");

        if (countryFilterEnabled) {
            switch (countryFilter) {
                // "i" shows the first entry of arr_filter_country and "f" the second.
                case "i":
                    mb.append(getResources().getStringArray(R.array.arr_filter_country)[0]);
                    mb.append(" ");
                    break;

                case "f":
                    mb.append(getResources().getStringArray(R.array.arr_filter_country)[1]);
                    mb.append(" ");
                    break;

            }

        }

        if (paymentFilterEnabled) {
            switch (paymentFilter) {
                // "i" and "f" both show the first free/commercial entry; "p" shows the second.
                case "i":
                case "f":
                    mb.append(getResources().getStringArray(R.array.arr_filter_free_commercial)[0]);
                    mb.append(" ");
                    break;

                case "p":
                    mb.append(getResources().getStringArray(R.array.arr_filter_free_commercial)[1]);
                    mb.append(" ");
                    break;

            }

        }

        ((Button) getView().findViewById(R.id.filter_btn)).setText(mb.toString());

        // The same buffer is reused for the order label.
        mb.setLength(0); // clear
        mb.append(getString(R.string.order_by));
        mb.append(" ");

        switch (sortOrder) {
            case "a":
                mb.append(getResources().getStringArray(R.array.arr_sort_list)[0]);
                mb.append(" ");
                break;

            case "n":
                mb.append(getResources().getStringArray(R.array.arr_sort_list)[1]);
                mb.append(" ");
                break;

            case "r":
                mb.append(getResources().getStringArray(R.array.arr_sort_list)[2]);
                mb.append(" ");
                break;

            case "f":
                // The label for "f" depends on payment: with payment "p", arr_sort_list[4] is
                // shown; with "d", arr_sort_list[3].
                mb.append(paymentFilter.equals("i") || paymentFilter.equals("p") ?
                        getResources().getStringArray(R.array.arr_sort_list)[4] :
                        getResources().getStringArray(R.array.arr_sort_list)[3]);
                mb.append(" ");
                break;

        }

        ((Button) getView().findViewById(R.id.order_btn)).setText(mb.toString());
    }

    /**
     * Packs every list parameter into the arguments. The key spellings, such as PARAM_NATINALITY
     * and PARAM_BOUNDRY, must match the ones initList reads back.
     */
    public static Fragment newInstance(int pos, int positionNumber, String contentType, String catTitle, Long catId, String video, Integer filterMask, String sort, String payment, String nationality, String boundary) {
        ItemListFragment listFragment = new ItemListFragment();
        Bundle args = BaseFragment.createArgs(pos, positionNumber);
        args.putString("contentType", contentType);
        args.putString("PARAM_CAT_TITLE", catTitle);
        args.putLong("PARAM_CAT_ID", catId);
        args.putString("PARAM_PVIDEO", video);
        args.putInt("PARAM_FILTER_MASK", filterMask);
        args.putString("PARAM_SORT", sort);
        args.putString("PARAM_PAYMENT", payment);
        args.putString("PARAM_NATINALITY", nationality);
        args.putString("PARAM_BOUNDRY", boundary);
        listFragment.setArguments(args);
        return listFragment;
    }

    public static Fragment newInstance(int positionNumber, String contentType, String catTitle, Long catId, String video, Integer filterMask, String sort, String payment, String nationality, String boundary) {
        // Uses -1 as the first position argument.
        return newInstance(-1, positionNumber, contentType, catTitle, catId, video, filterMask, sort, payment, nationality, boundary);
    }

    private void setupButtons(final boolean countryEnabled, final boolean paymentEnabled, boolean sortEnabled) {
        // Hides each disabled control, and hides the whole linFilter row when none of the three is
        // enabled.
        View sortView = getView().findViewById(R.id.order_btn);

        if (sortEnabled) {
            sortView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<String> init = new ArrayList<>();
                    List<String> values2 = new ArrayList<>();
                    List<String> keys2 = new ArrayList<>();
                    // The current sort key is preselected in the dialog.
                    init.add(sortOrder);

                    // The title array depends on payment, but the keys are always a, f, n, r, so
                    // each title array must list its options in that order.
                    if (paymentFilter.equals("i") || paymentFilter.equals("p"))
                        values2.addAll(Arrays.asList(getResources().getStringArray(R.array.arr_list_order_paid_title)));
                    else
                        values2.addAll(Arrays.asList(getResources().getStringArray(R.array.arr_list_order_title)));
                    keys2.add("a");
                    keys2.add("f");
                    keys2.add("n");
                    keys2.add("r");


                    new OptionsDialog(getContext(), getString(R.string.order_by), values2, keys2, init, new OptionsDialog.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(int pos, String key) {
                            // The chosen key replaces sortOrder before refreshList saves it and
                            // reloads.
                            sortOrder = key;
                            refreshList();
                        }
                    }).show();
                }
            });
        } else {
            sortView.setVisibility(View.GONE);
        }

        if (countryEnabled || paymentEnabled) {
            ((Button) getView().findViewById(R.id.filter_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<String> init = new ArrayList<>();
                    List<String> values2 = new ArrayList<>();
                    List<String> keys2 = new ArrayList<>();

                    if (countryEnabled) {
                        // Value "d" preselects both country options; any other value preselects
                        // the single matching "n_" key.
                        if (!countryFilter.equals("d"))
                            init.add("n_" + countryFilter);
                        else {
                            init.add("n_i");
                            init.add("n_f");
                        }
                        // Titles and keys are appended in the same order, country before payment,
                        // so with both enabled the dialog lists four options whose indices line
                        // up.
                        values2.addAll(Arrays.asList(getResources().getStringArray(R.array.arr_filter_country)));
                        keys2.add("n_i");
                        keys2.add("n_f");
                    }
                    if (paymentEnabled) {
                        if (!paymentFilter.equals("d"))
                            init.add("p_" + paymentFilter);
                        else {
                            init.add("p_f");
                            init.add("p_p");
                        }
                        values2.addAll(Arrays.asList(getResources().getStringArray(R.array.arr_filter_free_commercial)));
                        keys2.add("p_f");
                        keys2.add("p_p");
                    }


                    new OptionsDialog(getContext(), getString(R.string.filter_by), values2, keys2, init, new OptionsDialog.OnMultiSelectListener() {
                        @Override
                        public void onMultiSelected(List<Integer> positions, List<String> names) {
                            if (countryEnabled) {
                                // Both or neither country options chosen gives "d". For example,
                                // the names [n_i, p_p] set country to "i" and payment to "p".
                                if ((names.contains("n_i") && names.contains("n_f")) || (!names.contains("n_i") && !names.contains("n_f")))
                                    countryFilter = "d";
                                else if (names.contains("n_i"))
                                    countryFilter = "i";
                                else if (names.contains("n_f"))
                                    countryFilter = "f";
                            }
                            if (paymentEnabled) {
                                if ((names.contains("p_f") && names.contains("p_p")) || (!names.contains("p_f") && !names.contains("p_p")))
                                    paymentFilter = "d";
                                else if (names.contains("p_f"))
                                    paymentFilter = "f";
                                else if (names.contains("p_p"))
                                    paymentFilter = "p";
                            }

                            // The dialog's choices are applied only through this reload; closing
                            // it without a selection callback leaves the list as it was.
                            refreshList();
                        }
                    }).show();
                }
            });
        } else {
            getView().findViewById(R.id.filter_btn).setVisibility(View.GONE);
        }

        // The filter row is visible when any control is enabled.
        if (countryEnabled || paymentEnabled || sortEnabled) {
            getView().findViewById(R.id.linFilter).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.linFilter).setVisibility(View.GONE);
        }
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.change_your_filters);
    }

    @Override
    public void fetchPage() {
        // Skipped while inactive; any earlier load is cancelled so only one request runs.
        if (!isActive())
            return;
        showRetry(false, null);
        if (loadTask2 != null)
            loadTask2.cancel(true);
        loadTask2 = new LoadListTask();
        loadTask2.execute();
    }

    protected class LoadListTask extends LoadTask<Void, Void, SonList> {

        @Override
        protected SonList doInBackground(Void... params) {
            // All filter fields are read when the request runs, so values changed before
            // refreshList apply to the next page.
            return JHubServiceClient.parsePublicKey().listItems(categoryId, getContentType(),
                    sortOrder, videoFilter, paymentFilter, boundary, countryFilter,
                    getPagedAdapter().getPageSize(),
                    getPagedAdapter().getPage());
        }

        @Override
        protected void onSuccess(SonList result) {
            // Fewer items than a full page (for example 7 of 20) marks the list exhausted.
            if (result.getItems().size() < getPagedAdapter().getPageSize())
                exhausted = true;
            onListLoaded(result);

            // The list name becomes the title only when the host is a CategoryActivity.
            if (getActivity() instanceof CategoryActivity)
                ((CategoryActivity) getActivity()).setTitle(result.getListName());

        }

    }

    protected String getContentType() {
        return getArguments().getString("contentType");
    }

    protected void initList() {
        // The filter mask is read first, defaulting to 0; the adapter is installed before the
        // filter state, and then the filter fields are filled in.
        Bundle args = getArguments();
        filterMask = args.getInt("PARAM_FILTER_MASK", 0);

        AutofitGridRecyclerView recyclerView = getRecyclerView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new ContentItemAdapter(this, getContext(), getContentType(), new ArrayList<SonItem>(), this));
        recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);

        categoryId = getArguments().getLong("PARAM_CAT_ID");
        getArguments().getString("PARAM_CAT_TITLE");
        sortOrder = getArguments().getString("PARAM_SORT");
        boundary = getArguments().getString("PARAM_BOUNDRY");
        paymentFilter = getArguments().getString("PARAM_PAYMENT");
        countryFilter = getArguments().getString("PARAM_NATINALITY");
        videoFilter = getArguments().getString("PARAM_PVIDEO");

        // A missing video filter becomes "" and a missing boundary becomes "w"; sort, payment and
        // country fall back to preferences scoped by the content type.
        if (videoFilter == null)
            videoFilter = "";

        if (boundary == null)
            boundary = "w";

        if (sortOrder == null)
            sortOrder = PreferenceStore.getScopedStringPref(getActivity(), "PREFS_SORT_", getContentType());

        if (paymentFilter == null)
            paymentFilter = PreferenceStore.getScopedStringPref(getActivity(), "PREFS_PAYMENT", getContentType());

        if (countryFilter == null)
            countryFilter = PreferenceStore.getScopedStringPref(getActivity(), "PREFS_NATIONAILTY_", getContentType());

        // the filter mask enables a control when divisible by its factor: 3 country, 2 payment, 5 sort
        countryFilterEnabled = (filterMask % 3) == 0;
        // A mask of 0 enables every control, since 0 is divisible by any factor; a mask of 6
        // enables country and payment but not sort. Payment is also disabled when its value is
        // "i".
        paymentFilterEnabled = (filterMask % 2) == 0 & !paymentFilter.equals("i");
        sortEnabled = (filterMask % 5) == 0;
        // Buttons are wired before the labels are written, and both depend on the enabled flags
        // set above.
        setupButtons(countryFilterEnabled, paymentFilterEnabled, sortEnabled);

        updateFilterLabels();

    }

    public void refreshList() {
        // Hides the notification view, then saves only the choices whose controls are enabled,
        // under the same scoped keys initList reads.
        getView().findViewById(R.id.notification_relative).setVisibility(View.GONE);
        if (sortEnabled)
            PreferenceStore.putScopedStringPref(getActivity(), "PREFS_SORT_", getContentType(), sortOrder);
        if (countryFilterEnabled)
            PreferenceStore.putScopedStringPref(getActivity(), "PREFS_NATIONAILTY_", getContentType(), countryFilter);
        if (paymentFilterEnabled)
            PreferenceStore.putScopedStringPref(getActivity(), "PREFS_PAYMENT", getContentType(), paymentFilter);
        updateFilterLabels();
        showProgress(false);
        if (loadTask4 != null) loadTask4.cancel(true);
        // Clearing the adapter and resetting exhausted and loading lets reload fetch from the
        // first page again.
        getPagedAdapter().clear();
        exhausted = false;
        loading = false;
        reload();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initList();

        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION"))
            reload();
    }

    public void onListLoaded(SonList result) {
        // Runs only for the first page, while the adapter is still empty. A mask divisible by 7
        // switches the adapter to view type 812. When the result has a description asset, a header
        // item of type 23 built from the description text and colour is inserted at index 0, ahead
        // of the items appended below.
        if (getPagedAdapter().getItems().size() == 0) {
            if ((filterMask % 7) == 0)
                ((ContentItemAdapter) getPagedAdapter()).setItemViewType(812);

            if (result.getDescAssetId() != null) {
                SonItem item = new SonItem();
                item.setAssetId(result.getDescAssetId());
                item.setCoverDesc(result.getDescText());
                item.setCoverTextColor(result.getTextColor());
                item.setItemType(23);
                getPagedAdapter().getItems().add(0, item);
            }

        }
        showItems(result.getItems(), null);
    }

    @Override
    public void onIndex(int index) {
        // Uses the same trigger as the bought grid: with 40 items, page size 20 and threshold 4,
        // index 35 calls loadMore.
        if (index == getPagedAdapter().getItemCount() - (getPagedAdapter().getPageSize() / getPagedAdapter().getLoadThreshold())) {
            loadMore();
        }
    }

}
