/*
 * Lists downloaded books or magazines of one content type as cards, and opens the chosen item.
 * loadItemsAsync searches the content store for the fragment's type, and createAdapter wraps the
 * result as book items in BookListAdapter. Each card's BookViewHolder fills in the title, the
 * author or publish date and the cover. A card whose content is missing is shown as a download
 * placeholder. Opening an item needs write access to external storage, and the permission is
 * requested first when it is missing.
 */
package net.melsafen.jhub.jstore.fragment;

import android.Manifest;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import common.util.date.DateFormatter;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Author;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.jbook.adapter.BookItems;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.ui.adapter.BookItemsAdapter;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.util.ViewUtils;

@ScreenName("DownloadedBookList")
public class DownloadedBookListFragment extends DownloadedProductFragment {
    /**
     * Formats magazine publish dates as year/month/day, for example 2020/03/15.
     */
    private DateFormatter dateFormat;

    public DownloadedBookListFragment() {
        super();
        LoggerFactory.getInstance().getLogger("DownloadedBookListFragment");
        dateFormat = new DateFormatter("yyyy/MM/dd");
    }

    /**
     * Stores contentType, which decides both the search and the row layout, and loadOnCreation,
     * together with the position arguments.
     */
    public static Fragment newInstance(int position, String contentType, boolean loadOnCreation) {
        Bundle b = BaseFragment.createPositionArgs(position);
        b.putString("contentType", contentType);
        b.putBoolean("loadOnCreation", loadOnCreation);

        Fragment f = new DownloadedBookListFragment();
        f.setArguments(b);
        return f;
    }

    /**
     * Runs the content search on the calling thread and converts the found content to book items
     * before building the adapter.
     */
    @Override
    public BookItemsAdapter createAdapter() {
        return new BookListAdapter(toBookItems(loadItemsAsync()));
    }

    /**
     * Attaches an empty adapter so the list can be drawn before any content is loaded.
     */
    @Override
    public void initAdapter() {
        recyclerView.setAdapter(new BookListAdapter(new ArrayList<BookItems>()));
    }

    protected class BookViewHolder extends net.melsafen.jhub.viewholder.BookViewHolder {
        public BookViewHolder(View view) {
            super(view);
        }

        @Override
        public void setBook(BookItems book) {
            super.setBook(book);

            // With content present, the text, the cover and the content layout are shown and the
            // download layout is hidden.
            if (book.getContent() != null) {
                titleView.setVisibility(View.VISIBLE);
                authorView.setVisibility(View.VISIBLE);
                thumb.setVisibility(View.VISIBLE);
                thumb.setScale(ViewUtils.thumbScale(DownloadedBookListFragment.this.getContentType()));
                downloadLayout.setVisibility(View.GONE);

                // Magazines show their publish date in the second line where books show an author.
                if ("MAGAZINE".equals(book.getContent().getType())) {
                    titleView.setText(book.getContent().getName());
                    authorView.setText(TextFormatter.format(dateFormat.format(book.getContent().getPublishDate())));
                    authorView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                } else if (ContentCatalog.isTextBookType(book.getContent().getType())) {
                    titleView.setText(book.getContent().getName());
                    List<Author> authors = ContentService.getInstance().getAuthors(book.getContent());
                    // Only the first author is shown. It is right-aligned when that author's title
                    // is "write" and left-aligned otherwise, and an empty list clears the text.
                    if (authors != null && authors.size() > 0) {
                        authorView.setText(authors.get(0).getName());
                        if (authors.get(0).getTitle().equals("write"))
                            authorView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        else
                            authorView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    } else {
                        authorView.setText("");
                    }
                }

                // The cover is set only when a bitmap exists, so a recycled holder keeps whatever
                // image it showed before.
                if (book.getCoverBitmap() != null) {
                    thumb.setImageBitmap(book.getCoverBitmap());
                }
                contentLayout.setVisibility(View.VISIBLE);

            } else {
                // Without content, the card shows only the download layout and its text fields are
                // cleared.
                titleView.setVisibility(View.INVISIBLE);
                authorView.setVisibility(View.INVISIBLE);
                thumb.setVisibility(View.INVISIBLE);
                downloadLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.INVISIBLE);

                titleView.setText(TextFormatter.format(""));
                if ("MAGAZINE".equals(DownloadedBookListFragment.this.getContentType())) {
                    authorView.setText(TextFormatter.format(""));
                } else if (ContentCatalog.isTextBookType(DownloadedBookListFragment.this.getContentType())) {
                    authorView.setText(TextFormatter.format(""));
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Opening content requires write access to external storage. Without it, the
            // permission is requested or explained, and 1246 is passed as the request code.
            if (PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ViewUtils.openContent(DownloadedBookListFragment.this.getActivity(), book.getContent());
            } else {
                PermissionHelper.requestPermissionOrExplain(DownloadedBookListFragment.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, DownloadedBookListFragment.this.getString(R.string.storage_permission), 1246);
            }
        }
    }

    private class BookListAdapter extends BookItemsAdapter {

        private BookListAdapter(List<BookItems> items) {
            super(items);
        }

        @Override
        public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_local_list_card, parent, false);
            return new BookViewHolder(v);
        }
    }

    /**
     * For BOOK the search also covers PBOOK and EBOOK, so {"BOOK", "PBOOK", "EBOOK"} is searched;
     * any other type searches only itself. The empty string is passed as the last search argument.
     */
    public List<Content> loadItemsAsync() {
        String[] contentTypes;
        if (getContentType().equals("BOOK")) {
            contentTypes = new String[]{getContentType(), "PBOOK", "EBOOK"};
        } else {
            contentTypes = new String[]{getContentType()};
        }
        return ContentService.getInstance().searchContent(contentTypes, null, "");
    }

}
