/*
 * Shows the table of contents held by the EpubReader obtained from ReaderApp. onViewCreated takes
 * field a of the reader's t() value as the adapter's root, passes reader.r() to the adapter's e
 * method, and hides the notice when rows exist. With no t() value or no rows it shows the no-TOC
 * notice. Opening an entry finishes the activity and drives the reader through a fixed sequence of
 * calls.
 */
package net.melsafen.jhub.toc;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import engine.TextResources;
import engine.lib.base.core.app.ReaderApp;
import engine.lib.base.core.tree.Tree;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.fragment.BaseFragment;

import org.geometerplus.fbreader.fbreader.EpubReader;

@ScreenName("EpubToc")
public class EpubTocFragment extends BaseFragment {
	static {
		LoggerFactory.getInstance().getLogger("EpubTocFragment");
	}
	private ListView listView;

	private EpubTocAdapter adapter;

	public EpubTocFragment() {
	}

	public static Fragment newInstance(int sectionNumber, Content content) {
		Fragment fragment = new EpubTocFragment();
		Bundle arguments = BaseFragment.createPositionArgs(sectionNumber);
		arguments.putSerializable("content", content);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.bookmarks_fragment, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Content content = (Content) getArguments().getSerializable("content");

		// Must precede the adapter construction below, whose superclass constructor receives this
		// list view.
		listView = (ListView) getView().findViewById(R.id.album_list);

		EpubReader reader = (EpubReader) ReaderApp.getInstance();
		if (reader.t() != null) {
			org.geometerplus.fbreader.bookmodel.a toc = reader.t().a;
			adapter = new EpubTocAdapter(toc);

			org.geometerplus.fbreader.bookmodel.a selectedItem = reader.r();
			adapter.e(selectedItem);
			// Returns early only when there are rows; an absent t() value and an empty adapter
			// both fall through to the notice below.
			if (adapter.getCount() != 0) {
				getView().findViewById(R.id.notification_relative).setVisibility(View.GONE);
				return;
			}
		}

		getView().findViewById(R.id.notification_relative).setVisibility(View.VISIBLE);
		((TextView) getView().findViewById(R.id.notification)).setText(R.string.no_toc_for_book);

	}

	final private class EpubTocAdapter extends org.geometerplus.android.fbreader.a {
		EpubTocAdapter(org.geometerplus.fbreader.bookmodel.a root) {
			super(EpubTocFragment.this.listView, root);
		}

		/**
		 * Does nothing when i() gives null. Otherwise it finishes the host activity first, then
		 * calls k, q.b with the reference's a and two zeros, E and G on the reader, in that order.
		 */
		void openTocEntry(org.geometerplus.fbreader.bookmodel.a tocItem) {
			final org.geometerplus.fbreader.bookmodel.a.a_2 reference = tocItem.i();
			if (reference != null) {
				EpubTocFragment.this.getActivity().finish();
				EpubReader r = (EpubReader) ReaderApp.getInstance();
				r.k();
				r.q.b(reference.a, 0, 0);
				r.E();
				r.G();
			}
		}

		@Override
		protected boolean d(Tree<?> item) {
			// If the superclass handles the item, stop there; otherwise the item is opened as a
			// table entry. Either way the method reports true.
			if (super.d(item)) {
				return true;
			}
			openTocEntry((org.geometerplus.fbreader.bookmodel.a) item);
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when given; new rows are inflated against the parent so its
			// layout parameters apply.
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				row = inflater.inflate(R.layout.toc_list_row, parent, false);
			}

			org.geometerplus.fbreader.bookmodel.a b = (org.geometerplus.fbreader.bookmodel.a) getItem(position);
			TextView textTitle = (TextView) row.findViewById(R.id.textToc);
			textTitle.setText(b.j());
			ImageView img = (ImageView) row.findViewById(R.id.imgThumb);
			final int level = b.d;

			// Set before the branches so a recycled row never keeps another row's image when b.d
			// matches none of them.
			img.setImageResource(R.drawable.list_ornoment_1);
			if (level == 1) {
				img.setImageResource(R.drawable.list_ornoment_1);
			} else if (level == 2) {
				img.setImageResource(R.drawable.list_ornoment_2);
			} else if (level == 3) {
				img.setImageResource(R.drawable.list_ornoment_3);
			} else if (level > 4) {
				img.setImageResource(R.drawable.list_ornoment_4);
			}

			return row;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// The header and both items are added only when f() is true for the pressed entry.
			// Item 0 shows the collapse text when b(tocItem) is true and the expand text
			// otherwise; item 1 uses the fbreader_readText string.
			final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			final org.geometerplus.fbreader.bookmodel.a tocItem = (org.geometerplus.fbreader.bookmodel.a) getItem(position);
			if (tocItem.f()) {
				menu.setHeaderTitle(tocItem.j());
				menu.add(0, 0, 0,
						TextResources.getString(b(tocItem) ? R.string.fbreader_collapseTree : R.string.fbreader_expandTree));
				menu.add(0, 1, 0, TextResources.getString(R.string.fbreader_readText));
			}
		}

	}
}
