/*
 * Lists the chapters of one Content item and returns the chosen one to the host activity.
 * onViewCreated reads the content from the arguments newInstance stored and builds a BookProxy for
 * it. Only if that succeeds does it build the chapter adapter on the executor's worker thread and
 * attach it on the UI thread. Rows come from flaternChapters, while a click reports the chapter's
 * place in flaternPathChapters.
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
import android.widget.ImageView;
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
import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.dom.jbook.DOMChapter;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.util.BookProxy;
import net.melsafen.jhub.util.DialogHelper;

@ScreenName("Toc")
public class TableOfContentsFragment extends BaseFragment {

    private static Logger logger = LoggerFactory.getInstance().getLogger("TOCActivity");

    private Content content;
    /**
     * Null until the BookProxy constructor succeeds; buildAdapter and the click listener both read
     * it.
     */
    private BookProxy tocModel;
    private ListView listView;

    // One worker that ends when idle, so a dropped fragment leaves no thread behind.
    ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Builds the adapter off the UI thread and attaches it only while the fragment still has a
     * view; the executor runs at most one load at a time.
     */
    private void loadChaptersAsync() {
	executor.submit(new Runnable() {
		@Override
		public void run() {
		    final ArrayAdapter adapter = buildAdapter();
		    postToUi(new Runnable() {
			    @Override
			    public void run() {
				if (getView() != null) {
				    listView.setAdapter(adapter);
				}
			    }
			});
		}
	    });
    }

    public static Fragment newInstance(int sectionNumber, Content content) {
	Fragment fragment = new TableOfContentsFragment();
	Bundle arguments = BaseFragment.createPositionArgs(sectionNumber);
	arguments.putSerializable("content", content);
	fragment.setArguments(arguments);
	return fragment;
    }

    /**
     * Runs on the worker thread and needs tocModel to be set, which onViewCreated ensures before
     * starting the load.
     */
    protected ArrayAdapter<? extends Entity> buildAdapter() {
	return new ChapterAdapter(getActivity(), 
		      R.layout.toc_list_row, 
		      tocModel.getTableOfContents().flaternChapters);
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
	listView.setOnItemClickListener(itemClickListener);

	// Any Throwable from BookProxy, errors included, is logged and shown in a dialog; the return
	// skips the load, so buildAdapter never runs with a null tocModel.
	try {
	    tocModel = new BookProxy(content); 
	} catch(Throwable e) {
	    logger.error("error reading file", e);
	    DialogHelper.showMessageWithDismiss(getActivity(), getString(R.string.error), getString(R.string.error_loading_file), 
						new DialogInterface.OnDismissListener() {
						    public void onDismiss(DialogInterface dialog) {
						    }
						});
	    return;
	}

	loadChaptersAsync();

    }
    
    /**
     * Declared as a field, so it exists from construction and is ready when onViewCreated attaches
     * it.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View view,
				    int position, long id) {
		DOMChapter chapter = (DOMChapter) parent.getItemAtPosition(position);

		if (chapter.path == null)
		    // chapters without a path are not opened
		    return;

		// Linear scan with no break, so the last equal entry wins, and index stays -1 when none
		// matches. A chapter equal to the third path entry gives 2, which can differ from the
		// clicked row's position.
		int index = -1;
		for (int i = 0; i < tocModel.getTableOfContents().flaternPathChapters.size(); i++) {
		    DOMChapter ci = tocModel.getTableOfContents().flaternPathChapters.get(i);
		    if (ci.equals(chapter))
			index = i;
		}

		// Returns the index under the "chapter" extra with RESULT_OK and closes the activity.
		Intent retIntent = new Intent();
		retIntent.putExtra("chapter", index);
		getActivity().setResult(Activity.RESULT_OK, retIntent);
		getActivity().finish();
	    }
    };


    public class ChapterAdapter extends ArrayAdapter<DOMChapter> {
		int layoutResource;

		public ChapterAdapter(Context context, int layoutResource,
				List<DOMChapter> objects) {
			super(context, layoutResource, objects);
			this.layoutResource = layoutResource;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			DOMChapter b = getItem(position);

			// Reuses convertView when the list offers one and inflates a fresh row otherwise.
			if (row == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				row = inflater.inflate(layoutResource, null);
			}

			TextView textTitle = (TextView) row.findViewById(R.id.textToc);
			textTitle.setText(b.title);
			ImageView img = (ImageView) row.findViewById(R.id.imgThumb);

			// Indent picks the ornament: 0, 1 and 2 map to the first three, and anything above 2
			// maps to the fourth, so indent 5 gets the fourth.
			if (b.indent == 0)
				img.setImageResource(R.drawable.list_ornoment_1);
			else if (b.indent == 1)
				img.setImageResource(R.drawable.list_ornoment_2);
			else if (b.indent == 2)
				img.setImageResource(R.drawable.list_ornoment_3);
			else if (b.indent > 2)
				img.setImageResource(R.drawable.list_ornoment_4);

			return row;
		}
    }
}
