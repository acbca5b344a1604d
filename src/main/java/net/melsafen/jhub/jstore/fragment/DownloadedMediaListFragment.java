/*
 * Lists the downloaded items of one content type as card rows and opens a player for a tapped row
 * once storage permission is granted. newInstance stores the page index, content type and a
 * loadOnCreation flag in the fragment arguments. initAdapter installs an empty MediaAdapter.
 * createAdapter queries MediaService for that content type and converts the results with
 * toBookItems before wrapping them in a MediaAdapter. MediaAdapter inflates the local card layout
 * for each row, and MediaViewHolder shows title, first author and cover when the row carries
 * content, or the download layout when it does not.
 */
package net.melsafen.jhub.jstore.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.jbook.adapter.BookItems;
import net.melsafen.jhub.json.SonAuthor;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.ui.adapter.BookItemsAdapter;
import net.melsafen.jhub.viewholder.BookViewHolder;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.util.ViewUtils;

@ScreenName("DownloadedMediaList")
public class DownloadedMediaListFragment extends DownloadedProductFragment {
    private LoggerFactory.Logger l = LoggerFactory.getInstance().getLogger("DownloadedMediaListFragment");


    public DownloadedMediaListFragment() {
    }

    /**
     * The content type given here is stored under "contentType" and is what the query and each
     * row's click handling branch on.
     */
    public static Fragment newInstance(int viewPageIndex, String contentType, boolean loadOnCreation) {
        Bundle args = BaseFragment.createPositionArgs(viewPageIndex);
        args.putString("contentType", contentType);
        args.putBoolean("loadOnCreation", loadOnCreation);
        Fragment fragment = new DownloadedMediaListFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public BookItemsAdapter createAdapter() {
        // The query runs on the calling thread here, since loadItemsAsync returns its list
        // directly, and the result is converted to BookItems before the adapter is built.
        return (BookItemsAdapter) new MediaAdapter(toBookItems(loadItemsAsync()));
    }

    @Override
    public void initAdapter() {
        // Starts with an empty row list; rows come only from the adapter built in createAdapter.
        recyclerView.setAdapter(new MediaAdapter(new ArrayList()));
    }

    public List<Content> loadItemsAsync() {
        // Passes a single-element type array and an empty second argument, with the install-date
        // key as the last argument.
        return MediaService.getInstance().findContents(new String[]{getContentType()}, "", "CON_INSTALL_DATE");
    }

    private class MediaAdapter extends BookItemsAdapter {

        private MediaAdapter(List<BookItems> items) {
            super(items);
        }


        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View rowView;

            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_local_list_card, parent, false);
            return new MediaViewHolder(rowView);
        }
    }

    public class MediaViewHolder extends BookViewHolder {

        public MediaViewHolder(View view) {
            super(view);
        }

        @Override
        public void setBook(BookItems bookItems) {
            super.setBook(bookItems);

            if (bookItems.getContent() != null) {
                contentLayout.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                authorView.setVisibility(View.VISIBLE);
                thumb.setVisibility(View.VISIBLE);
                // The thumbnail scale depends on the content type, so every row in one list gets
                // the same scale.
                thumb.setScale(ViewUtils.thumbScale(getContentType()));

                downloadLayout.setVisibility(View.GONE);
                titleView.setText(bookItems.getContent().getName());
                // The author falls back to an empty string when the content has no parsed object
                // or no authors, so a recycled row does not keep a previous row's author.
                SonContent c = bookItems.getContent().getSonContentObject();
                if (c != null && c.getAuthors() != null && c.getAuthors().size() > 0) {
                    authorView.setText(((SonAuthor) c.getAuthors().get(0)).getName());
                } else {
                    authorView.setText("");
                }
                if (bookItems.getCoverBitmap() != null)
                        thumb.setImageBitmap(bookItems.getCoverBitmap());
            } else {
                // A row without content hides its title, author, thumbnail and content layout, and
                // shows only the download layout.
                titleView.setVisibility(View.INVISIBLE);
                authorView.setVisibility(View.INVISIBLE);
                thumb.setVisibility(View.INVISIBLE);
                downloadLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.INVISIBLE);
                titleView.setText(TextFormatter.format(""));
                if ("MAGAZINE".equals(getContentType()))
                    authorView.setText(TextFormatter.format(""));
                else if (ContentCatalog.isTextBookType(getContentType()))
                    authorView.setText(TextFormatter.format(""));
                else
                    return;
            }



        }

        @Override
        public void onClick(View view) {
            // Without storage permission the tap only requests it, with request code 1246, and
            // nothing is opened; the user must tap again after granting it.
            if (!PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                PermissionHelper.requestPermissionOrExplain(DownloadedMediaListFragment.this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        DownloadedMediaListFragment.this.getString(R.string.storage_permission), 1246);
            else {
                // MUSIC is checked in its own if, separate from the ABOOK/MOVIE chain; a type
                // matching none of the three starts no activity.
                if (getContentType().equals("MUSIC")) {
                    Intent i = ViewUtils.createMusicIntent(DownloadedMediaListFragment.this.getActivity(), 1, book.getContent().getUuid());
                    DownloadedMediaListFragment.this.startActivity(i);
                }

                if (getContentType().equals("ABOOK")) {
                    Intent i = ViewUtils.createAudioBookIntent(DownloadedMediaListFragment.this.getActivity(), 1, book.getContent().getUuid());
                    DownloadedMediaListFragment.this.startActivity(i);
                } else if (getContentType().equals("MOVIE")) {
                    Intent i = ViewUtils.createMovieIntent(DownloadedMediaListFragment.this.getActivity(), 1, book.getContent().getUuid());
                    DownloadedMediaListFragment.this.startActivity(i);
                }
            }
        }
    }
}
