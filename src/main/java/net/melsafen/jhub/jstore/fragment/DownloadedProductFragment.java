/*
 * Shows a grid of items for one content type, with the adapter itself built by subclasses through
 * createAdapter and initAdapter. Once the view exists, setupViews wires up the grid, the title and
 * the "more" button. If the arguments ask for it, a load then runs on the single background
 * worker. Each load builds a fresh adapter off the UI thread and compares it by item UUIDs with
 * the one shown. Only when they differ does it post an adapter swap to the UI thread, together
 * with the empty-list message; reload queues the same load again.
 */
package net.melsafen.jhub.jstore.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jbook.adapter.BookItems;
import net.melsafen.jhub.ui.adapter.BookItemsAdapter;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

@ScreenName("DownloadedProductList")
public abstract class DownloadedProductFragment extends BaseFragment {

	LoggerFactory.Logger logger = LoggerFactory.getInstance()
			.getLogger("DownloadedProductList");

	protected AutofitGridRecyclerView recyclerView;

	/**
	 * A single thread runs loads one at a time, in the order they were submitted.
	 */
	// One worker that ends when idle, so a dropped fragment leaves no thread behind, and a later
	// reload still runs.
	private ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public abstract void initAdapter();

	public abstract BookItemsAdapter createAdapter();

	protected BookItemsAdapter getAdapter() {
		return (BookItemsAdapter) recyclerView.getAdapter();
	}

	/**
	 * Must run only after the view exists, since every widget is looked up through getView().
	 * initAdapter runs here so the grid has an adapter before any load swaps it.
	 */
	protected void setupViews() {

		recyclerView = getView().findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);

		initAdapter();

		TextView textView = getView().findViewById(R.id.textTitle);
		textView.setText(ViewUtils.getContentTitle(getContentType()));

		Button btnMore = getView().findViewById(R.id.btnMore);
		if (Constants.TWO == 2) {
			btnMore.setTextColor(ViewUtils.textColor(getActivity(),
					getContentType()));
			btnMore.setBackgroundResource(ViewUtils.altBackgroundRes(getContentType()));
		} else {
			btnMore.setBackgroundResource(ViewUtils
					.backgroundRes(getContentType()));
			btnMore.setTextColor(ViewUtils.textColor(getContext(),
					getContentType()));
		}

		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(ViewUtils.createThemeIntent(getActivity(),
						getContentType(), true));
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.simple_local_list_fragment, container,
				false);
	}

	protected List<BookItems> toBookItems(List<Content> contents) {
		List<BookItems> contentList = new ArrayList<>();
		for (Content content : contents) {
			contentList.add(new BookItems(content));
		}
		return contentList;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		// Only request code 1246 is handled, and only when the first permission in the result was
		// denied. If the system reports that no rationale should be shown, the storage permission
		// is asked for again through PermissionHelper with the storage text; otherwise nothing
		// more happens.
		if (requestCode == 1246 && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_DENIED) {
			boolean mustWait = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (!mustWait)
				PermissionHelper.requestPermission(DownloadedProductFragment.this,
						getString(R.string.storage_permission),
						1246);
		}
	}

	protected String getContentType() {
		return getArguments().getString("contentType");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupViews();

		// Loading is opt-in through the "loadOnCreation" argument. Without arguments or without
		// the flag, the grid keeps whatever initAdapter set until reload is called.
		boolean loadOnCreation;
		if (getArguments() != null)
			loadOnCreation = getArguments().getBoolean("loadOnCreation");
		else
			loadOnCreation = false;
		if (loadOnCreation) {
			loadItemsAsync();
		}
	}

	private void loadItemsAsync() {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				// createAdapter runs on the worker thread; only the swap and the view changes are
				// posted back to the UI thread.
				final BookItemsAdapter adapter = createAdapter();
				if (hasChanged(adapter, getAdapter())) {
					// When the fragment is no longer active, the new adapter is dropped and
					// nothing is posted.
					if (!isActive())
						return;
					postToUi(new Runnable() {
						@Override
						public void run() {
							// Passing true to swapAdapter recycles the old views. An empty result
							// shows the content type's no-item message in place of the list
							// layout; a non-empty one hides the message again.
							recyclerView.swapAdapter(adapter, true);
							View notificationView = getView().findViewById(R.id.notification_relative);
							if (adapter.getItemCount() == 0) {
								TextView notif = getView().findViewById(R.id.notification);
								notif.setText(ViewUtils.getNoItemMessage(getContentType()));
								notificationView.setVisibility(View.VISIBLE);
								getView().findViewById(R.id.RelativeLayout).setVisibility(View.GONE);
							} else {
								notificationView.setVisibility(View.GONE);
								getView().findViewById(R.id.RelativeLayout).setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Reports a change when either adapter is missing, the counts differ, or the new one is empty,
	 * so an empty load always refreshes the empty message. Otherwise items are compared by UUID,
	 * position by position. For example, [a, b] against [a, c] differs at index 1 and returns
	 * true, while the same UUIDs in the same order return false and the old adapter stays.
	 */
	private boolean hasChanged(BookItemsAdapter adapter1,
			BookItemsAdapter adapter2) {
		if (adapter1 == null || adapter2 == null || adapter1.getItemCount() != adapter2.getItemCount() || adapter1.getItemCount() == 0)
			return true;

		for (int i = 0; i < adapter1.getItemCount(); i++) {
			if (!adapter1.getItem(i).getContent().getUuid()
					.equals(adapter2.getItem(i).getContent().getUuid()))
				return true;
		}
		return false;
	}

	@Override
	public void reload() {
		loadItemsAsync();
	}
}
