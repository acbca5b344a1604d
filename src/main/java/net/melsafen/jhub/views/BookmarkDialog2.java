/*
 * Builds a plain list dialog from the titles of the content's visible bookmarks, which
 * ContentService reads once when the dialog is built. Bookmarks added later do not show until a
 * new dialog is built.
 */
package net.melsafen.jhub.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Bookmark;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.util.ViewUtils;

/**
 * Lists the visible bookmarks of a book; choosing one opens the book.
 */
public class BookmarkDialog2 extends Dialog {

    public BookmarkDialog2(final Context context, final Content content) {
        super(context, R.style.dialogpal_theme);
        setTitle(R.string.bookmarks);
        List<String> titles = new ArrayList<>();
        // Titles keep the order in which the service returns them. A book with no visible
        // bookmarks gives an empty list.
        for (Bookmark bookmark : ContentService.getInstance().getVisibleBookmarks(content.getId()))
            titles.add(bookmark.getTitle());
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                ViewUtils.openContent(context, content);
            }
        });
        setContentView(list);
    }
}
