/*
 * Shows the locally stored items of the current theme in a grid, with search, a chosen sort order,
 * multi-select delete and a long-press menu for each item. onCreate creates the theme helper and
 * runs initSortConfig before inflating the layout. initViews then wires the search box, delete
 * button and order button, restores the stored sort key and starts the first load. Each load runs
 * on a single background thread through loadContents, toBookItems and createAdapter, and the
 * finished adapter is swapped in on the UI thread. Selection lives in each BookItems: the holder's
 * checkbox sets it, and hasSelection and deleteSelected read it. Storage permission is requested
 * with code 1246, and that same code is checked in both result callbacks.
 */
package net.melsafen.jhub.jbook.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.recyclerview.widget.RecyclerView;

import common.util.date.DateFormatter;
import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Author;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jbook.adapter.BookItems;
import net.melsafen.jhub.jstore.activity.ActivityThemeHelper;
import net.melsafen.jhub.jstore.activity.BookIntroShopActivity;
import net.melsafen.jhub.jstore.activity.TaskRootActivity;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.BookmarkDialog2;
import net.melsafen.jhub.views.OptionsDialog;
import net.melsafen.jhub.views.ThumbView;
import net.melsafen.jhub.views.Toaster;

public class BookListActivity extends TaskRootActivity {

    protected ActivityThemeHelper themeHelper;
    protected AutofitGridRecyclerView recyclerView;
    /**
     * Formats a magazine's publish date for the second text line of its card.
     */
    private DateFormatter dateFormat = new DateFormatter("yyyy/MM/dd");

    /**
     * One of CON_NAME, CON_INSTALL_DATE, CON_PUBLISH_DATE or AUT_NAME. It picks the query path in
     * loadContents and is stored per theme by updateOrderLabel.
     */
    private String sortKey;
    /**
     * Labels for the long-press menu. onLongClick acts on positions 0, 1 and 2.
     */
    private String[] dialogItems;
    private TextView searchText;
    private ImageButton deleteButton;

    /**
     * A single worker runs loads one at a time in the order they were submitted, so their adapter
     * swaps are posted to the UI thread in that same order.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);

    public BookListActivity() {
        LoggerFactory.getInstance().setTag("BookListActivity");
    }

    /**
     * Position 0 is always a placeholder with null content, which the adapter draws as the store
     * link, so the count is always contents + 1. For example, 3 contents give 4 items, and an
     * empty result still gives the store link alone.
     */
    private List<BookItems> toBookItems(List<Content> contents) {
        List<BookItems> list = new ArrayList<>();
        list.add(new BookItems(null)); // for store link

        for (Content content : contents)
            list.add(new BookItems(content));
        return list;
    }

    /**
     * The BOOK theme also matches PBOOK and EBOOK items, while every other theme matches only its
     * own type. AUT_NAME takes the findContent path without a sort key, and every other key goes
     * to searchContent. This runs on the worker thread from loadBooks and on the UI thread from
     * onResume.
     */
    private List<Content> loadContents(String text) {
        String[] items;
        List<Content> localContents;
        if (themeHelper.getTheme().equals("BOOK")) {
            items = new String[]{themeHelper.getTheme(), "PBOOK", "EBOOK"};
        } else {
            items = new String[]{themeHelper.getTheme()};
        }
        if (sortKey.equals("AUT_NAME")) {
            localContents = ContentService.getInstance().findContent(items, text);
        } else {
            localContents = ContentService.getInstance().searchContent(items, sortKey, text);
        }
        return localContents;
    }

    /**
     * isFinishing is checked before and after the query, so a screen that is closing gets no
     * adapter swap. Passing true to swapAdapter removes and recycles the views of the old adapter
     * instead of reusing them.
     */
    private void loadBooks(final String text) {
        executor.submit(
                new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing())
                            return;
                        final BookListAdapter adapter = createAdapter(text);
                        if (isFinishing())
                            return;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.swapAdapter(adapter, true);
                            }
                        });

                    }
                }
        );
    }

    /**
     * Asks only when the permission is missing. Code 1246 routes the answer to
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (!PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionHelper.requestPermissionOrExplain(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.storage_permission), 1246);
        }
    }

    /**
     * Walks the adapter currently shown, including the store-link entry at position 0, and deletes
     * each selected content. The reload uses an empty filter, not the search box text.
     */
    private void deleteSelected() {
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            BookItems bookItem = ((BookListAdapter) recyclerView.getAdapter()).getItem(i);
            if (bookItem.isSelected())
                ContentService.getInstance().deleteContent(bookItem.getContent());

        }
        loadBooks("");
    }

    /**
     * The pick list pairs each label in showItems with the key at the same position in aliasItems.
     * Text-book themes get a fourth entry, by author. keys holds the current sort key so the
     * dialog can show it as chosen.
     */
    private void setupOrderButton() {
        Button btnorder = (Button) findViewById(R.id.order_btn);
        btnorder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                List<String> keys = new ArrayList();
                List<String> showItems = new ArrayList();
                List<String> aliasItems = new ArrayList();

                keys.add(sortKey);
                if (ContentCatalog.isTextBookType(themeHelper.getTheme())) {
                    showItems.addAll(Arrays.asList(getResources().getStringArray(R.array.sort_items_books_only)));
                    aliasItems.add("CON_NAME");
                    aliasItems.add("CON_INSTALL_DATE");
                    aliasItems.add("CON_PUBLISH_DATE");
                    aliasItems.add("AUT_NAME");
                } else {
                    showItems.addAll(Arrays.asList(getResources().getStringArray(R.array.sort_items_general)));
                    aliasItems.add("CON_NAME");
                    aliasItems.add("CON_INSTALL_DATE");
                    aliasItems.add("CON_PUBLISH_DATE");
                }

                new OptionsDialog(BookListActivity.this, getString(R.string.order_by),
                        showItems, aliasItems, keys, new OptionsDialog.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(int index, String title) {

                        // The selected value is stored as the sort key unchanged, then the label
                        // is refreshed and the list is reloaded with the current search text.
                        sortKey = title;
                        updateOrderLabel();
                        loadBooks(searchText.getText().toString());
                    }
                }).show();
            }
        });
    }

    /**
     * Builds the label as the "order by" text, a space, the sort field's label and a trailing
     * space. For example, CON_INSTALL_DATE uses entry 1 of sort_items_books_only. Labels always
     * come from that array, even for themes whose dialog shows sort_items_general. An unknown key
     * leaves only the prefix. The method also stores sortKey under the theme-scoped key, so it
     * runs at startup and after every sort change.
     */
    private void updateOrderLabel() {
        StringBuffer lblOrder = new StringBuffer();
        lblOrder.append(getString(R.string.order_by));
        lblOrder.append(" ");

        String orderField = "";
        switch (sortKey) {
            case "CON_NAME":
                orderField = getResources().getStringArray(R.array.sort_items_books_only)[0];
                lblOrder.append(orderField);
                lblOrder.append(" ");
                break;
            case "CON_INSTALL_DATE":
                orderField = getResources().getStringArray(R.array.sort_items_books_only)[1];
                lblOrder.append(orderField);
                lblOrder.append(" ");
                break;
            case "CON_PUBLISH_DATE":
                orderField = getResources().getStringArray(R.array.sort_items_books_only)[2];
                lblOrder.append(orderField);
                lblOrder.append(" ");
                break;
            case "AUT_NAME":
                orderField = getResources().getStringArray(R.array.sort_items_books_only)[3];
                lblOrder.append(orderField);
                lblOrder.append(" ");
                break;
            default:
        }

        Button btnorder = (Button) findViewById(R.id.order_btn);
        btnorder.setText(lblOrder.toString());
        PreferenceStore.putScopedStringPref(this, "PREFS_SORT_LOCAL_", themeHelper.getTheme(), sortKey);
    }

    /**
     * The stored sort key is read before setupOrderButton and updateOrderLabel because both use
     * it. The recycler gets an empty adapter first, so getAdapter() is not null while the first
     * background load is still running.
     */
    protected void initViews(Bundle bundle) {

        searchText = (TextView) findViewById(R.id.text_search);
        // Every text change queues one more query on the worker.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                loadBooks(searchText.getText().toString());

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed. Other editor actions return false and
                // keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    loadBooks(searchText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        deleteButton = (ImageButton) findViewById(R.id.btndelete);
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a selection, the button does nothing. deleteSelected is passed as the
                // dismiss listener given after the yes/no labels.
                if (hasSelection()) {
                    DialogHelper.showMessageWithTexts(BookListActivity.this, getString(R.string.delete),
                            getString(R.string.are_you_want_delete_selected_items), getString(R.string.yes),
                            getString(R.string.no), new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    deleteSelected();

                                }
                            }, null);
                }
            }
        });

        themeHelper.bindHeaderButtons();
        // Replaces the default set in initSortConfig with the value stored for this theme.
        sortKey = PreferenceStore.getScopedStringPref(this, "PREFS_SORT_LOCAL_", themeHelper.getTheme());
        setupOrderButton();
        updateOrderLabel();

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new BookListAdapter(this, new ArrayList<>()));

        loadBooks(searchText.getText().toString());

    }

    /**
     * Opens the store intro for the current theme. The store-link card calls it, and a subclass
     * can override it.
     */
    protected void openIntroShop(View view) {
        Intent intent = new Intent(this, BookIntroShopActivity.class);
        intent.putExtra("PARAM_THEME", themeHelper.getTheme());
        ViewUtils.startWithTransition(this, intent, view);
    }

    /**
     * Runs on the worker thread, so it must not touch views.
     */
    protected BookListAdapter createAdapter(String filter) {
        return new BookListAdapter(this, toBookItems(loadContents(filter)));
    }

    /**
     * Scans every adapter item and returns true at the first selected one.
     */
    public boolean hasSelection() {
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            BookItems bookItem = ((BookListAdapter) recyclerView.getAdapter()).getItem(i);
            if (bookItem.isSelected())
                return true;
        }
        return false;
    }

    /**
     * BOOK defaults to sorting by author and gets the book-library menu. MAGAZINE defaults to
     * install date. Any other theme keeps sortKey as it is and gets the magazine menu. This runs
     * from onCreate before super.onCreate and setContentView.
     */
    public void initSortConfig() {
        themeHelper.applyTheme();
        if (themeHelper.getTheme().equals("BOOK")) {
            sortKey = "AUT_NAME";
            dialogItems = getResources().getStringArray(R.array.booklibrary_dialog_items);
        } else {
            if (themeHelper.getTheme().equals("MAGAZINE")) {
                sortKey = "CON_INSTALL_DATE";
            }
            dialogItems = getResources().getStringArray(R.array.magazinelibrary_dialog_items);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the settings screen opened with code 1246 checks the permission again
        // and asks again if it is still missing.
        if (requestCode == 1246) {
            requestStoragePermission();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        themeHelper = new ActivityThemeHelper(this);
        initSortConfig();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_list_activity);
        initViews(savedInstanceState);
        requestStoragePermission();
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If the permission is denied and no rationale can be shown, a settings dialog opens, and
        // cancelling it closes the screen. If it is denied but a rationale can still be shown, the
        // screen closes at once. A grant or an empty result does nothing.
        if (requestCode == 1246) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED
                    && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionHelper.showPermissionSettingsDialog(this, getString(R.string.storage_permission), 1246, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                });
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs a full query on the UI thread and compares sizes, store link included. For example,
        // 4 shown items against 3 contents + 1 skips the reload. A change that keeps the count the
        // same, such as one item swapped for another, is not picked up.
        if (recyclerView.getAdapter().getItemCount() != toBookItems(loadContents(searchText.getText().toString())).size())
            loadBooks(searchText.getText().toString());

    }

    /**
     * One grid card. A tap on the checkbox toggles selection, a tap on the card opens the content
     * or the store intro, and a long press opens the item menu.
     */
    protected class BookItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        protected BookItems item;
        private TextView titleView;
        private TextView authorView;
        private LinearLayout downloadLayout;
        private ThumbView thumbView;
        private View checkboxLayout;
        private View contentLayout;
        private AppCompatCheckedTextView checkBox;

        public BookItemHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.textTitle);
            authorView = (TextView) itemView.findViewById(R.id.textAuthor);
            downloadLayout = (LinearLayout) itemView.findViewById(R.id.linear_download);
            thumbView = (ThumbView) itemView.findViewById(R.id.imgThumb);
            checkboxLayout = itemView.findViewById(R.id.checkbox_linear);
            contentLayout = itemView.findViewById(R.id.linear_content);
            checkBox = (AppCompatCheckedTextView) itemView.findViewById(R.id.checkForDelete);
            checkBox.setOnClickListener(this);
            itemView.findViewById(R.id.cardSelector).setOnClickListener(this);
            itemView.findViewById(R.id.cardSelector).setOnLongClickListener(this);

        }

        /**
         * Must be called from onBindViewHolder, because every click handler reads item.
         */
        public void setItem(BookItems value) {
            item = value;
        }


        @Override
        public void onClick(View v) {
            if (v.equals(checkBox)) {
                // The checkbox is toggled by hand and then copied into the item, so the selection
                // survives rebinding and hasSelection can see it.
                checkBox.setChecked(!checkBox.isChecked());
                item.selected = checkBox.isChecked();
            } else {
                if (item.getContent() != null) {
                    ViewUtils.openContent(BookListActivity.this, item.getContent());
                } else {
                    openIntroShop(v);
                }
            }

        }

        @Override
        public boolean onLongClick(View v) {
            // The store-link placeholder gets no menu, but the long press is still consumed.
            if (item.getContent() != null) {
                new OptionsDialog(BookListActivity.this, item.getContent().getName(), Arrays.asList(dialogItems), new OptionsDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index, String title) {
                        switch (index) {
                            case 0:
                                new BookmarkDialog2(BookListActivity.this, item.getContent()).show();
                                break;
                            case 1:
                                DialogHelper.showMessageWithTexts(BookListActivity.this, getString(R.string.delete),
                                        getString(R.string.are_you_want_to) + " " + item.getContent().getName() + " " + getString(R.string.remove),
                                        getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                // The confirmed delete reloads with an empty filter,
                                                // whatever the search box holds.
                                                ContentService.getInstance().deleteContent(item.getContent());
                                                loadBooks("");
                                            }
                                        }, null);
                                break;
                            case 2:
                                ContentService.getInstance().deleteBookmarks(item.getContent().getId());
                                Toaster.makeText(BookListActivity.this, R.string.bookmarks_deleted, Toast.LENGTH_SHORT).show();
                                break;
                            default:

                        }
                    }
                }).show();

            }
            return true;
        }

    }

    /**
     * Draws the placeholder at position 0 as the store link and draws every other entry as a
     * content card.
     */
    public class BookListAdapter extends RecyclerView.Adapter<BookItemHolder> {

        protected List<BookItems> items = new ArrayList<>();


        public BookListAdapter(Context context, List<BookItems> books) {
            // Keeps the given list itself, replacing the empty list from the field initializer.
            items = books;
        }

        @Override
        public void onBindViewHolder(BookItemHolder holder, int position) {
            BookItems item = items.get(position);
            holder.setItem(item);
            if (item.getContent() != null) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.authorView.setVisibility(View.VISIBLE);
                holder.thumbView.setVisibility(View.VISIBLE);
                holder.downloadLayout.setVisibility(View.GONE);

                // A magazine shows its publish date in the author line. A text book shows its
                // first author, aligned right when that author's title is "write" and left
                // otherwise.
                if ("MAGAZINE".equals(item.getContent().getType())) {
                    holder.titleView.setText(item.getContent().getName());
                    holder.authorView.setText(TextFormatter.normalize(dateFormat.format(item.getContent().getPublishDate())));
                    holder.authorView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                } else if (ContentCatalog.isTextBookType(item.getContent().getType())) {
                    holder.titleView.setText(item.getContent().getName());
                    List<Author> authors = ContentService.getInstance().getAuthors(item.getContent());
                    if (authors == null || authors.size() <= 0)
                        holder.authorView.setText("");
                    else {
                        holder.authorView.setText(authors.get(0).getName());
                        if(authors.get(0).getTitle().equals("write"))
                            holder.authorView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        else
                            holder.authorView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                    }
                }


                if (item.getCoverBitmap() != null) {
                    holder.thumbView.setImageBitmap(item.getCoverBitmap());
                }

                holder.checkboxLayout.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(item.isSelected());
                holder.contentLayout.setVisibility(View.VISIBLE);
            } else {
                // The placeholder hides the content views and the checkbox and shows the download
                // layout. The early return only skips clearing the author text for themes that are
                // neither magazine nor text book.
                holder.titleView.setVisibility(View.INVISIBLE);
                holder.authorView.setVisibility(View.INVISIBLE);
                holder.thumbView.setVisibility(View.INVISIBLE);
                holder.downloadLayout.setVisibility(View.VISIBLE);
                holder.contentLayout.setVisibility(View.INVISIBLE);
                holder.checkboxLayout.setVisibility(View.GONE);

                holder.titleView.setText(TextFormatter.normalize(""));
                if ("MAGAZINE".equals(themeHelper.getTheme())) {
                    holder.authorView.setText(TextFormatter.normalize(""));
                } else if (ContentCatalog.isTextBookType(themeHelper.getTheme())) {
                    holder.authorView.setText(TextFormatter.normalize(""));
                } else return;

            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        @Override
        public BookItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_local_list_card, parent, false);
            return new BookItemHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row returns the same constant, so all rows share one view type and one holder
            // layout.
            return 805;
        }


        public BookItems getItem(int position) {
            return items.get(position);
        }



    }
}
