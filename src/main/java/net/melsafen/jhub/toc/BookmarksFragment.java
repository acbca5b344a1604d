/*
 * Lists the visible bookmarks of one Content item and lets the user open or delete them.
 * onViewCreated reads the content from the arguments newInstance stored, wires click and
 * long-click handlers, and starts a reload. The reload builds the adapter on the executor's worker
 * thread, then posts the list refill, the empty-notice toggle and the adapter hookup to the UI
 * thread. The adapter and its backing list are shared between those threads, and after the first
 * load the list is refilled only inside posted UI runnables.
 */
package net.melsafen.jhub.toc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import common.core.annotation.ScreenName;
import app.db.entity.Entity;
import lib.common.text.TextFormatter;
import engine.lib.base.core.app.ReaderApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Bookmark;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.util.DialogHelper;

import org.geometerplus.fbreader.fbreader.EpubReader;

@ScreenName("BookBookmarks")
public class BookmarksFragment extends BaseFragment {

    /**
     * Set in onViewCreated from the "content" argument; buildAdapter reads its id, so no reload
     * may start before it is set.
     */
    private Content content;
    private List<Bookmark> bookmarks;
    /**
     * Created on the first buildAdapter call and reused afterwards, so later loads refill its list
     * in place.
     */
    private BookmarkAdapter adapter;
    private ListView listView;

    // One worker that ends when idle, so a dropped fragment leaves no thread behind.
    ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * With no core threads and an unbounded queue, the executor runs at most one reload at a time,
     * in submission order. The first finished load attaches the adapter; later ones find it
     * attached and only notify it.
     */
    private void reloadBookmarksAsync() {
	executor.submit(new Runnable() {
		@Override
		public void run() {
		    final ArrayAdapter newAdapter = buildAdapter();
		    postToUi(new Runnable() {
			    @Override
			    public void run() {
				if (getView() != null) {
				    if (listView.getAdapter() == null) {
					listView.setAdapter(newAdapter);
				    } else {
					((BookmarkAdapter)listView.getAdapter()).notifyDataSetChanged();
				    }
				}
			    }
			});
		}
	    });
    }

    /**
     * Public no-argument constructor the fragment framework needs to recreate the fragment; all
     * state arrives through the arguments.
     */
    public BookmarksFragment() {
    }

    /**
     * Stores the content under "content", the key onViewCreated reads back, next to BaseFragment's
     * position arguments.
     */
    public static Fragment newInstance(int sectionNumber, Content content) {
	Fragment fragment = new BookmarksFragment();
	Bundle arguments = BaseFragment.createPositionArgs(sectionNumber);
	arguments.putSerializable("content", content);
	fragment.setArguments(arguments);
	return fragment;
    }

    /**
     * Runs on the worker thread and fetches the bookmarks there. On the first call the fetched
     * list itself backs a new BookmarkAdapter; on later calls the refill of that existing list is
     * posted to the UI thread, so the adapter's list never changes off that thread.
     */
    protected ArrayAdapter<? extends Entity> buildAdapter() {
	final List<Bookmark> list = ContentService.getInstance().getVisibleBookmarks(content.getId().longValue());

	if (adapter == null) {
	    bookmarks = list;
	    adapter = new BookmarkAdapter(getActivity(), 
					  R.layout.bookmark_list_row, bookmarks);
	} else { 
	    postToUi(new Runnable() {
		    @Override
		    public void run() {
			bookmarks.clear();
			bookmarks.addAll(list);
			adapter.notifyDataSetChanged();
			listView.invalidateViews();
		    }
		});
	}

	// Shows the no-bookmark notice when the adapter holds no rows and hides it otherwise.
	postToUi(new Runnable() {
		@Override
		public void run() {
		    // The view may be gone by the time the load ends.
		    if (getView() == null)
			return;
		    if (adapter.getCount() == 0) {
			getView().findViewById(R.id.notification_relative).setVisibility(
										   View.VISIBLE);
			((TextView) getView().findViewById(R.id.notification))
			    .setText(R.string.no_bookmark_for_bok);
		    } else {
			getView().findViewById(R.id.notification_relative).setVisibility(
										   View.GONE);
		    }
		}
	    });

	return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			     Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bookmarks_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);
	content = (Content) getArguments().getSerializable("content"); 

	listView = (ListView) getView().findViewById(R.id.album_list);
	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
		    selectBookmark((Entity) parent.getItemAtPosition(position));
		}
	    });

	listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					       long id) {
		    // Returning true consumes the long click, so the ordinary item click does not also
		    // fire.
		    return confirmDeleteBookmark((Entity) parent.getItemAtPosition(position));
		}
	    });

	// Started last, after content and listView are set, because the worker and UI runnables use
	// both.
	reloadBookmarksAsync();
    }

    /**
     * The deletion and the following reload run in the dialog's dismiss listener. Bookmarks of
     * EBOOK content go to the reader's a method, every other type to
     * ContentService.deleteBookmark.
     */
    protected boolean confirmDeleteBookmark(Entity entity) {
	final Bookmark b = (Bookmark)entity;
	DialogHelper.showMessageWithTexts(getActivity(), 
					  getString(R.string.delete), 
					  getString(R.string.are_you_want_to) + " " + getString(R.string.this_bookmark) + " " + getString(R.string.remove), 
					  getString(R.string.yes), 
					  getString(R.string.no), 
					  new DialogInterface.OnDismissListener() {
					      public void onDismiss(android.content.DialogInterface dialog) {
						  if (b.getContent().getType().equals("EBOOK")) {
						      ((EpubReader) ReaderApp.getInstance()).a(b);
						  }
						  else 
						      ContentService.getInstance()
							  .deleteBookmark(b);
						  reloadBookmarksAsync();
					      }
					  }, null);
	return true;
    }

    /**
     * Hands the bookmark back under the "bookmark" extra with RESULT_OK and closes the host
     * activity.
     */
    protected void selectBookmark(Entity entity) {
	Intent retIntent = new Intent();
	retIntent.putExtra("bookmark", entity);
	getActivity().setResult(Activity.RESULT_OK, retIntent);
	getActivity().finish();
    }

    /**
     * Row adapter over the fragment's shared bookmarks list; rows are reused through convertView.
     */
    public class BookmarkAdapter extends ArrayAdapter<Bookmark> {
		int layoutResource;

		public BookmarkAdapter(Context context, int layoutResource,
				List<Bookmark> objects) {
			super(context, layoutResource, objects);
			this.layoutResource = layoutResource;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			Bookmark b = getItem(position);

			if (row == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				row = inflater.inflate(layoutResource, null);
			}

			TextView textTitle = (TextView) row.findViewById(R.id.textTitle);
			textTitle.setText(b.getTitle());

			TextView textPage = (TextView) row.findViewById(R.id.textPage);

			// BOOK and EBOOK rows show the description. PBOOK rows show the page label and one
			// more than the path's integer, formatted by TextFormatter.formatNumber, so path "4"
			// shows 5; that path must parse as an integer or Integer.valueOf throws.
			if ("BOOK".equals(b.getContent().getType())
					|| "EBOOK".equals(b.getContent().getType())) {
				textPage.setText(b.getDescription());
			} else {
				if ("PBOOK".equals(b.getContent().getType())) {
					String p = getText(R.string.page)
							+ TextFormatter.formatNumber(""
									+ (1 + Integer.valueOf(b.getPath())));
					textPage.setText(p);
				}
			}
			return row;
		}
    }

}
