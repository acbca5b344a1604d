/*
 * Base screen for a searchable, sortable grid of downloaded media of one content type; subclasses
 * supply the type, how to delete an item and what the shop tile opens. onActivityCreated wires the
 * search field, back and bulk-delete buttons, then setupViews restores the saved sort key and
 * loads the grid. Each reload queries MediaService by type, search text and sort key and prepends
 * a placeholder tile with no content. Tapping content, or deleting it, is reported to the hosting
 * navigation activity, or broadcast when the host is none of those.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jbook.adapter.BookItems;
import net.melsafen.jhub.jmedia.activity.ABookBottomNavigationActivity;
import net.melsafen.jhub.jmedia.activity.MovieBottomNavigationActivity;
import net.melsafen.jhub.jmedia.activity.MusicBottomNavigationActivity;
import net.melsafen.jhub.jstore.fragment.DownloadedMediaListFragment;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.ui.adapter.BookItemsAdapter;
import net.melsafen.jhub.util.BroadcastHelper;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.OptionsDialog;

@ScreenName(value = "BaseMediaList")
public abstract class BaseMediaListFragment extends DownloadedMediaListFragment implements TextWatcher {
    private EditText searchField;
    /**
     * Holds "", "CON_INSTALL_DATE" or "CON_PUBLISH_DATE" from the sort dialog, and is passed
     * straight to the content query.
     */
    protected String sortKey;

    public BaseMediaListFragment() {
        LoggerFactory.getInstance().getLogger("BaseMediaListFragment");
    }


    protected abstract void deleteContent(Content content);

    /**
     * Selects which contents are queried, scopes the stored sort preference, and chooses the
     * long-press option list ("MUSIC", "ABOOK", otherwise movie).
     */
    protected abstract String getContentType();

    protected abstract void onShopClick(View v);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // searchField must be assigned before setupViews runs, because setupViews reads its text
        // for the first load.
        searchField = (EditText) getView().findViewById(R.id.text_search);
        searchField.addTextChangedListener(this);
        searchField.setOnEditorActionListener(editorActionListener);
        getView().findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        final ImageButton btnDelete = (ImageButton) getView().findViewById(R.id.btndelete);
        btnDelete.setVisibility(View.VISIBLE);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without any ticked item the button does nothing and no dialog is shown.
                if (hasSelection()) {
                    DialogHelper.showMessageWithTexts(getActivity(), getString(R.string.delete), getString(R.string.are_you_want_delete_selected_items), getString(R.string.yes),
                            getString(R.string.no), new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    deleteSelected();
                                }
                            }, null);
                }
            }
        });

        setupViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    protected void setupViews() {
        sortKey = "";

        // The saved key replaces the empty default and must be read before the label and the first
        // query use it.
        sortKey = PreferenceStore.getScopedStringPref(getActivity(), "PREFS_SORT_LOCAL_", getContentType());

        setupSortButton();
        updateSortLabel();
        recyclerView = (AutofitGridRecyclerView) getView().findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // An empty adapter is attached first so the grid has an adapter before reloadList swaps in
        // the filled one.
        recyclerView.setAdapter(new MediaAdapter(new ArrayList<BookItems>()));
        reloadList(searchField.getText().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.jm_album_list, container, false);
    }


    /**
     * Each ticked item is deleted by the subclass and reported as "delete_album", then the grid is
     * rebuilt with an empty search, whatever text the search field still holds.
     */
    private void deleteSelected() {
        for (int i = 0; i < getAdapter().getItemCount(); i++) {
            BookItems item = getAdapter().getItem(i);
            if (item.isSelected()) {
                deleteContent(item.getContent());
                notifySelection("delete_album", item.getContent());
            }
        }
        reloadList("");
    }

    private boolean hasSelection() {
        for (int i = 0; i < getAdapter().getItemCount(); i++) {
            if (getAdapter().getItem(i).isSelected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Dispatches on the host's class; only "select_album" and "delete_album" have an effect. Music
     * and movie hosts get update or removal callbacks. The audiobook host plays a selected book
     * and resets a deleted one if it is current.
     */
    private void notifySelection(String action, Content content) {
        if (getActivity() instanceof MusicBottomNavigationActivity) {
            if (action.equals("select_album")) {
                ((MusicBottomNavigationActivity) getActivity()).onContentUpdated(content);
            } else if (action.equals("delete_album")) {
                ((MusicBottomNavigationActivity) getActivity()).onContentRemoved(content);
            }
        } else if (getActivity() instanceof ABookBottomNavigationActivity) {
            if (action.equals("select_album")) {
                ((ABookBottomNavigationActivity) getActivity()).playContent(content);
            } else if (action.equals("delete_album")) {
                ((ABookBottomNavigationActivity) getActivity()).resetAlbumIfCurrent(content);
            }
        } else if (getActivity() instanceof MovieBottomNavigationActivity) {
            if (action.equals("select_album")) {
                ((MovieBottomNavigationActivity) getActivity()).onContentInstalled(content);
            } else if (action.equals("delete_album")) {
                ((MovieBottomNavigationActivity) getActivity()).onContentRemoved(content);
            }
        } else if (action.equals("select_album")) {
            // not hosted by a navigation activity: broadcast the change instead
            Bundle bundle = new Bundle();
            bundle.putSerializable("album", content);
            BroadcastHelper.sendBroadcast("select_album", bundle);
        } else if (action.equals("delete_album")) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("album", content);
            BroadcastHelper.sendBroadcast("delete_album", bundle);
        }
    }

    /**
     * Grid cell that adds a delete checkbox; a tap on the checkbox or the card goes to onClick,
     * and a long press on the card selector to onLongClick.
     */
    protected class MediaItemHolder extends MediaViewHolder implements View.OnLongClickListener {
        private AppCompatCheckedTextView checkBox;
        private View checkboxLayout;

        public MediaItemHolder(View view) {
            super(view);

            checkBox = (AppCompatCheckedTextView) itemView.findViewById(R.id.checkForDelete);
            checkBox.setOnClickListener(this);
            checkboxLayout = itemView.findViewById(R.id.checkbox_linear);
            view.findViewById(R.id.cardSelector).
                    setOnLongClickListener(this);
            view.findViewById(R.id.checkbox_linear).setVisibility(View.VISIBLE);

        }

        @Override
        public void setBook(BookItems item) {
            super.setBook(item);
            if (item.getContent() != null) {
                checkboxLayout.setVisibility(View.VISIBLE);
                // The checked state is reset from the item on every bind, so a recycled holder
                // does not keep a previous item's tick.
                checkBox.setChecked(item.isSelected());
            }
        }

        @Override
        public void onClick(View view) {
            if (view.equals(checkBox)) {
                // The checkbox is toggled by hand and the result stored in the item's selected
                // flag, which hasSelection and deleteSelected read.
                checkBox.setChecked(!checkBox.isChecked());
                book.selected = checkBox.isChecked();
            } else {
                // A card with content is reported as selected; the placeholder card, which has no
                // content, opens the shop.
                if (book.getContent() != null) {
                    notifySelection("select_album", book.getContent());
                } else {
                    onShopClick(view);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (book.getContent() != null) {
                List<String> optionsList = new ArrayList<>();

                // Option lists come from resources per type, and index 0 is handled as delete in
                // every one of them.
                optionsList.addAll(getContentType().equals("MUSIC") ? Arrays.asList(getResources().getStringArray(R.array.music_dialog_items)) :
                        (getContentType().equals("ABOOK") ? Arrays.asList(getResources().getStringArray(R.array.audiobook_dialog_items)) :
                                Arrays.asList(getResources().getStringArray(R.array.movie_dialog_items))));
                OptionsDialog.OnItemSelectedListener listener = new OptionsDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index, String id) {
                        if (index == 0) {
                            DialogHelper.showMessageWithTexts(getActivity(), getString(R.string.delete), getString(R.string.are_you_want_to) + " " +
                                    book.getContent().getName() + " " + getString(R.string.remove), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // The enclosing fragment is named explicitly because
                                            // this code sits inside nested anonymous listeners of
                                            // the holder.
                                            outerFragment().deleteContent(book.getContent());
                                            outerFragment().notifySelection("delete_album", book.getContent());
                                            reloadList("");
                                        }
                                    }, null);
                        }
                    }
                };

                (new OptionsDialog(getActivity(), book.getContent().getName(), optionsList, listener)).show();
            }
            // Returns true even for the placeholder, so a long press never also counts as a tap.
            return true;
        }

        final BaseMediaListFragment outerFragment() {
            return BaseMediaListFragment.this;
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit reloads with trimmed text, so the grid filters as the user types; the IME
        // search action below reloads with the untrimmed text.
        reloadList(s.toString().trim());
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                ViewUtils.hideKeyboard(v);
                reloadList(searchField.getText().toString());
                return true;
            }
            return false;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Both counts include the placeholder. Only a change in item count triggers a reload, so
        // an edit that keeps the count leaves the grid as it was.
        if (getAdapter().getItemCount() != toBookItems(queryContent(searchField.getText().toString())).size())
            reloadList(searchField.getText().toString());
    }

    /**
     * Redraws only the cell whose content has this uuid; an unknown uuid (index -1) is ignored.
     */
    public void updateCover(Long uuid) {
        MediaAdapter mediaAdapter = (MediaAdapter) recyclerView.getAdapter();
        int index = mediaAdapter.indexOfUuid(uuid);

        if (index != -1) {
            mediaAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Removes the cell in place without requerying; an unknown uuid is ignored.
     */
    public void removeItemById(Long uuid) {
        MediaAdapter mediaAdapter = (MediaAdapter) recyclerView.getAdapter();
        int index = mediaAdapter.indexOfUuid(uuid);

        if (index != -1) {
            mediaAdapter.removeAt(index);
        }
    }


    private void setupSortButton() {
        Button sortBut = (Button) getView().findViewById(R.id.order_btn);
        sortBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> selectedItems = new ArrayList<>();
                List<String> items = new ArrayList<>();
                // ids must stay in the same order as the sort_items_media_only entries, so the
                // dialog maps entry n to id n; the current key is passed as the preselected id.
                List<String> ids = new ArrayList<>();

                selectedItems.add(sortKey);
                items.addAll(Arrays.asList(getResources().getStringArray(R.array.sort_items_media_only)));
                ids.add("");
                ids.add("CON_INSTALL_DATE");
                ids.add("CON_PUBLISH_DATE");
                OptionsDialog.OnItemSelectedListener listener = new OptionsDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index, String id) {
                        sortKey = id;
                        updateSortLabel();
                        reloadList(searchField.getText().toString());
                    }
                };

                (new OptionsDialog(getContext(), getString(R.string.order_by), items, ids, selectedItems, listener)).show();
            }
        });

    }

    private void updateSortLabel() {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.order_by)).append(" ");

        // Maps the key to the same resource index as the dialog: "" to 0, install date to 1,
        // publish date to 2. An unknown key leaves only the "order by" prefix.
        switch (sortKey) {
            case "":
                builder.append(getResources().getStringArray(R.array.sort_items_media_only)[0]).append(" ");
                break;
            case "CON_INSTALL_DATE":
                builder.append(getResources().getStringArray(R.array.sort_items_media_only)[1]).append(" ");
                break;
            case "CON_PUBLISH_DATE":
                builder.append(getResources().getStringArray(R.array.sort_items_media_only)[2]).append(" ");
                break;

        }

        ((Button) getView().findViewById(R.id.order_btn)).setText(builder.toString());
        // Saving here persists every sort change under the same prefix and content type that
        // setupViews reads back.
        PreferenceStore.putScopedStringPref(getActivity(), "PREFS_SORT_LOCAL_", getContentType(), sortKey);
    }

    @Override
    public List<BookItems> toBookItems(List<Content> contents) {
        List<BookItems> bookItems = new ArrayList<>();
        // The first entry always has null content and acts as the shop tile, so 3 contents give 4
        // items with the content at indexes 1 to 3.
        bookItems.add(new BookItems(null));
        for (Content content : contents) {
            bookItems.add(new BookItems(content));
        }
        return bookItems;
    }

    private MediaAdapter buildAdapter(String search) {
        MediaAdapter adapter = new MediaAdapter(toBookItems(queryContent(search)));
        return adapter;
    }

    private List<Content> queryContent(String search) {
        // The type array has one element, so only this screen's content type is returned, filtered
        // by search text and ordered by sortKey.
        return MediaService.getInstance().findContents(new String[]{getContentType()}, search, sortKey);
    }

    private void reloadList(String search) {
        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.album_list_progress);
        // The query between the two posts runs on the calling thread. When that is the UI thread,
        // runOnUiThread runs each block at once, so the spinner shows and hides around the
        // synchronous query.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        final MediaAdapter adapter = buildAdapter(search);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // swapAdapter with true drops and recycles the existing views, so no cell from the
                // old list is reused.
                recyclerView.swapAdapter(adapter, true);
                if (progressBar != null)
                    progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    private class MediaAdapter extends BookItemsAdapter<MediaItemHolder> {

        private MediaAdapter(List<BookItems> items) {
            super(items);
        }

        /**
         * Content with this uuid is located by a linear scan that passes over the placeholder; -1
         * means no match.
         */
        public int indexOfUuid(Long uuid) {
            for (int i = 0; i < getItemCount(); i++) {
                BookItems item = getItem(i);
                if (item.getContent() != null && item.getContent().getUuid().equals(uuid)) {
                    return i;
                }
            }

            return -1;
        }

        public void removeAt(int index) {
            // Changes the shared item list directly and sends a single removal notice, so the grid
            // animates out just that cell.
            items.remove(index);
            notifyItemRemoved(index);
        }

        @Override
        public MediaItemHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_local_list_card, parent, false);
            return new MediaItemHolder(view);
        }
    }
}
