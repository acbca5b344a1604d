package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonBid;
import net.melsafen.jhub.json.SonBidList;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonComplexScreen;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.ui.PagingScrollListener;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.PagedAdapter;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

@ScreenName("Shop")
public class ShopFragment extends BaseFragment {

	LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("ShopFragment");

	/**
	 * At most one bid task is kept, because loadScreen cancels the previous one before starting
	 * the next.
	 */
	protected ResultTask<Void, Void, ? extends SonBidList> bidTask;
	/**
	 * Zero-based page number sent to the service. It is reset to 0 in onViewCreated and raised by
	 * one after each successful page.
	 */
	protected int pageNumber;
	protected boolean lastPageReached = false;
	/**
	 * Set by requestPage and cleared when the load task ends, whatever the result; while it is
	 * set, further page requests are ignored.
	 */
	protected boolean loadingMore = false;
	/**
	 * Set in onViewCreated so that the first load uses the saved screen from the arguments. It is
	 * cleared on the first success, so every later page is fetched from the service.
	 */
	protected boolean screenLoaded;

	/**
	 * RowFactory decides the column span for each position of the current adapter.
	 */
	protected GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
		@Override
		public int getSpanSize(int position) {
			return RowFactory.getSpanSize(position, getShopAdapter(),
					getRecyclerView());
		}
	};

	protected class LoadBidsTask extends
			ResultTask<Void, Void, SonBidList> {

		/**
		 * Ad rows keyed by their index in the screen's row list and ordered from highest index to
		 * lowest by ReverseIntComparator. Bids are requested and matched in that order.
		 */
		private TreeMap<Integer, SonAds> adsByPosition;

		public LoadBidsTask(SonComplexScreen screen) {
			adsByPosition = new TreeMap<>(new ReverseIntComparator());
			if (screen != null && screen.getRows() != null)
				for (SonComplexRow row : screen.getRows())
					if (row.getAdsRow() != null
							&& row.getAdsRow().getIntent().startsWith("RTB://"))
						adsByPosition.put(screen.getRows().indexOf(row),
								row.getAdsRow());
		}

		private class ReverseIntComparator implements Comparator<Integer> {
			@Override
			public int compare(Integer obj1, Integer obj2) {
				return obj2.compareTo(obj1);
			}
		}

		@Override
		protected SonBidList doInBackground(Void... params) {
			// Error code 120 marks "no RTB ads on this page": no request is sent, and onFailure
			// then leaves the ad slots alone.
			if (adsByPosition.size() > 0) {
				// Three parallel lists with one entry per ad, in map order, so that each ad's
				// intent, style and id sit at the same index.
				List<String> intent = new ArrayList<>();
				List<String> style = new ArrayList<>();
				List<Long> id = new ArrayList<>();
				for (Map.Entry<Integer, SonAds> integerSonAdsEntry : adsByPosition
						.entrySet()) {
					SonAds sonAds = integerSonAdsEntry.getValue();
					intent.add(sonAds.getIntent());
					style.add(sonAds.getStyle());
					id.add(sonAds.getId());
				}
				return JHubServiceClient.parsePublicKey().getBids(intent, style, id);
			} else {
				SonBidList bidList = new SonBidList();
				bidList.setErrorCode(120);
				return bidList;
			}
		}

		@Override
		protected void showWarnings(List<String> s) {

		}

		@Override
		protected void onFailure(SonBidList sonBidList) {
			if (!isActive())
				return;

			// Any other failure drops every ad slot that still has no bid.
			if (!sonBidList.getErrorCode().equals(120))
				getShopAdapter().removeEmptyAds();
		}

		@Override
		protected void onSuccess(SonBidList bidList) {
			if (!isActive())
				return;

			// Each ad takes the first bid whose ads id equals its own id. That bid gets a random
			// id and becomes the ad's bid, and its landing URL replaces the ad's intent. Removing
			// the matched bid keeps it from filling a second ad, and the break right after the
			// removal stops the iteration over the list just changed.
			if (bidList.getBids() != null) {
				for (Map.Entry<Integer, SonAds> integerSonAdsEntry : adsByPosition
						.entrySet()) {
					SonAds sonAds = integerSonAdsEntry.getValue();
					for (SonBid bid : bidList.getBids()) {
						if (bid.getAdsId().equals(sonAds.getId())) {
							bid.setId(String.valueOf(new Random()
									.nextInt(Integer.MAX_VALUE)));
							sonAds.setSonBid(bid);
							sonAds.setIntent(bid.getLandingUrl());
							bidList.getBids().remove(bid);
							break;
						}
					}
				}
			}

			// Runs whether or not bids came back, so slots still without a bid after matching are
			// removed.
			getShopAdapter().removeEmptyAds();
		}

	}

	protected class LoadScreenTask extends
			ResultTask<Object, Void, SonComplexScreen> {

		@Override
		protected void showWarnings(List<String> s) {

		}

		@Override
		protected void onFailure(SonComplexScreen screen) {
			// loadingMore is cleared before the active check, so a later retry can start another
			// load even when this result is dropped.
			loadingMore = false;
			if (!isActive())
				return;

			showProgressRow(false);
			// Takes away the progress row and shows the retry strip, whose click calls requestPage
			// again.
			showRetryStrip(screen);
		}

		@Override
		protected void onSuccess(SonComplexScreen screen) {
			ShopFragment.this.screenLoaded = false;

			loadingMore = false;

			if (!isActive())
				return;

			// A missing lastPage flag counts as more pages to come.
			if (screen.getLastPage() != null && screen.getLastPage())
				lastPageReached = true;
			// pageNumber advances only on success, so a retry after a failure asks for the same
			// page number again.
			pageNumber++;

			// appendItems already removes a trailing progress row, in which case the following
			// showProgressRow(false) finds nothing to remove.
			getShopAdapter().appendItems(screen.getRows());

			showProgressRow(false);

			// Bids are requested for this page's ad rows only after those rows are in the adapter.
			loadScreen(screen);
		}

		@Override
		protected SonComplexScreen doInBackground(Object... params) {
			// The saved screen is used only while screenLoaded is still true, which is the first
			// load after the view is created. Otherwise the service is asked for pageNumber of the
			// page name in lower case.
			if (getSavedScreen() != null && ShopFragment.this.screenLoaded)
				return getSavedScreen();
			else {
				return JHubServiceClient.parsePublicKey().getComplexScreen(null,
						pageNumber, getPageName().toLowerCase());
			}
		}

		@Override
		protected void onPreExecute() {
			// The progress row is added before the background request starts.
			showProgressRow(true);
		}
	}

	protected String getPageName() {
		return getArguments().getString("pageName");
	}

	protected AutofitGridRecyclerView getRecyclerView() {
		return getView().findViewById(R.id.recycler_view);
	}

	protected class ShopAdapter extends
			PagedAdapter<BaseViewHolder, SonComplexRow> {

		/**
		 * Every row list ever appended, kept so that appendItems(null) can rebuild the display
		 * list from scratch.
		 */
		private List<SonComplexRow> allRows = new ArrayList<>();

		public ShopAdapter(List<SonComplexRow> list) {
			super(list);
		}

		/**
		 * Collects the adapter positions whose ads row has the given item view type; rows without
		 * an ads row never match.
		 */
		private List<Integer> getAdsPositionsByType(int type) {
			List<Integer> positions = new ArrayList<>();

			for (int i = 0; i < items.size(); i++) {
				SonComplexRow row = items.get(i);
				if (row.getAdsRow() != null && type == row.getAdsRow().getItemViewType())
					positions.add(i);
			}
			return positions;
		}

		/**
		 * Handles ad slots of view types 402 and 403. A slot whose ads row still has no bid is
		 * removed together with the row just before it. Both removals report position i - 1,
		 * because after the first one the ad row moves down into it: an ad at 5 means removing
		 * rows 4 and 5 and notifying 4 twice. A slot that has a bid is only redrawn.
		 */
		private void removeEmptyAds() {
			List<Integer> slotAdsPositions = getShopAdapter()
					.getAdsPositionsByType(402);
			slotAdsPositions.addAll(getShopAdapter().getAdsPositionsByType(403));
			// From the last, so a removal leaves the positions still to visit in place.
			java.util.Collections.sort(slotAdsPositions, java.util.Collections.reverseOrder());

			for (int i : slotAdsPositions) {
				SonComplexRow sonComplexRow1 = items.get(i - 1);
				SonComplexRow sonComplexRow2 = items.get(i);
				if (sonComplexRow2.getAdsRow().getSonBid() == null) {
					items.remove(sonComplexRow1);
					notifyItemRemoved(i - 1);
					items.remove(sonComplexRow2);
					notifyItemRemoved(i - 1);
				} else {
					notifyItemChanged(i);
				}
			}

		}

		@Override
		public void appendItems(List<SonComplexRow> sonComalist) {

			super.filterItems(sonComalist);

			// A null list rebuilds everything: the display list is emptied, every remembered row
			// is replayed and the whole adapter is refreshed. Any other list is remembered in
			// allRows and appended after the current rows.
			boolean wipe = false;
			if (sonComalist == null) {
				wipe = true;
				items = new ArrayList<>();
				sonComalist = new ArrayList<>();
				sonComalist.addAll(allRows);
			} else {
				allRows.addAll(sonComalist);
			}

			// A trailing progress row (type 20) is taken out first, so new rows follow the real
			// content and start marks where they begin.
			if (items.size() > 0
					&& items.get(items.size() - 1).getItemType() == 20) {
				items.remove(items.size() - 1);
				notifyItemRemoved(items.size());
			}

			int start = items.size();

			for (SonComplexRow row : sonComalist) {

				// A row needs at least one of the account, ads, getAdsRowRow or category parts,
				// and its category, getAdsRowRow and ads parts must pass their validity checks;
				// anything else is skipped.
				if (!(row.getAccountRow() != null || row.getAdsRow() != null || row.getAdsRowRow() != null || row.getCategoryRow() != null))
					continue;

				if (row.getCategoryRow() != null
						&& !ViewUtils.isValidContentType(row.getCategoryRow().getType()))
					continue;

				if (row.getAdsRowRow() != null && !row.getAdsRowRow().idValidType())
					continue;

				if (row.getAdsRow() != null && !row.getAdsRow().isValidType())
					continue;

				// An empty spacer row is added before each row that passes the checks above. The
				// exception is an ad or getAdsRowRow row that directly follows a row with an ads
				// row. For example, a category with its item rows followed by two ads gives
				// spacer, category rows, spacer, ad, ad.
				boolean addEmpty = false;
				if (items.size() == 0)
					addEmpty = true;
				else if ((row.getAdsRow() != null || row.getAdsRowRow() != null)) {
					if (items.get(items.size() - 1).getAdsRow() != null
							|| items.get(items.size() - 1).getAdsRow() != null) {
						addEmpty = false;
					} else
						addEmpty = true;
				} else
					addEmpty = true;

				if (addEmpty) {
					items.add(new SonComplexRow());
				}

				// Rows other than filled categories are added whole. These are getAdsRowRow rows,
				// ads rows after prepareAds with the grid's measured width, account rows that have
				// accounts, and rows of item type 6 or 25; any other row is dropped here.
				if (row.getCategoryRow() == null || row.getCategoryRow().getSonItems() == null) {
					SonComplexRow itemToAdd;
					if (row.getAdsRowRow() != null)
						itemToAdd = row;
					else
					if (row.getAdsRow() != null) {
						row.getAdsRow().prepareAds(ShopFragment.this.getContext(), getRecyclerView().getMeasuredWidth());
						itemToAdd = row;
					} else if (row.getAccountRow() != null && row.getAccountRow().getAccounts() != null)
						itemToAdd = row;
					else if (row.getItemType() == 6 || row.getItemType() == 25)
						itemToAdd = row;
					else
						continue;

					items.add(itemToAdd);
					continue;
				}

				// A filter mask divisible by 7 shows the category as one full-grid block (812);
				// any other mask gives one grid cell per item (805). The header row itself is
				// added first and keeps the category.
				if (row.getCategoryRow().getFilterMask() % 7 == 0)
					row.setItemType(812);
				else
					row.setItemType(805);

				items.add(row);

				// A max row count of -1 shows only the header, which getItemViewType maps to view
				// type 2.
				if (row.getCategoryRow().getMaxRowCount() == -1)
					continue;

				if (row.getItemType() == 812) {
					// The column count is the measured width divided by the full-grid item width,
					// rounded and at least 1. For example, 1080 px over 300 px gives round(3.6) =
					// 4.
					int fullGridColumnCount = Math.max(
							1,
							Math.round((float) getRecyclerView()
									.getMeasuredWidth()
									/ getResources().getDimensionPixelSize(
											R.dimen.full_grid_items_width)));

					int actualSubItemsCount = row.getCategoryRow()
							.getSonItems().size();
					int getMax = row.getCategoryRow().getMaxRowCount()
							* fullGridColumnCount;
					// When the allowed rows would hold more than there are items, only whole rows
					// are shown, at least one row and never more than the item count. With 4
					// columns and 2 allowed rows, 10 items show 8, 6 items show 4, and 3 items
					// show 3.
					if (getMax > actualSubItemsCount) {
						int rowCountToShow = actualSubItemsCount
								/ fullGridColumnCount;
						if (rowCountToShow == 0)
							rowCountToShow = 1;

						getMax = Math.min(fullGridColumnCount * rowCountToShow,
								actualSubItemsCount);
					}

					// The shown items go into a single row as a sub-list of the category's items,
					// which getItemViewType maps to view type 3.
					SonComplexRow complexRow = new SonComplexRow();
					complexRow.setContentType(row.getCategoryRow().getType());
					complexRow.setSonItems(row.getCategoryRow().getSonItems()
							.subList(0, getMax));
					complexRow.setItemType(812);
					items.add(complexRow);

				} else {
					// Here the column count is the layout manager's span count, and getMax may
					// exceed the item count; the loop's own bound stops at the last item. With 3
					// spans and 2 allowed rows, 4 items give 3 cells and 2 items give 2.
					int fullGridColumnCount = getRecyclerView().getManager()
							.getSpanCount();

					int actualSubItemsCount = row.getCategoryRow()
							.getSonItems().size();
					int getMax = row.getCategoryRow().getMaxRowCount()
							* fullGridColumnCount;
					if (getMax > actualSubItemsCount) {
						int rowCountToShow = actualSubItemsCount
								/ fullGridColumnCount;
						if (rowCountToShow == 0)
							rowCountToShow = 1;

						getMax = rowCountToShow * fullGridColumnCount;
					}

					for (int i = 0; i < getMax && i < actualSubItemsCount; i++) {
						SonItem subItem = row.getCategoryRow().getSonItems()
								.get(i);
						// Each item gets its own row carrying the category row's type (805), which
						// getItemViewType returns as that row's view type.
						SonComplexRow complexRow = new SonComplexRow();
						complexRow.setSonItem(subItem);
						complexRow.setItemType(row.getItemType());

						items.add(complexRow);
					}

				}

			}

			// The view cache follows the list size, up to 40 rows.
			getRecyclerView().setItemViewCacheSize(
					Math.min(items.size(), 40));

			// An append reports only the new range from start; a rebuild refreshes everything.
			if (!wipe) {
				notifyItemRangeInserted(start, items.size() - start);
			} else {
				notifyDataSetChanged();
			}
		}

		@Override
		public void onBindViewHolder(BaseViewHolder holder, int position) {
			// Binding the last position asks for the next page. requestPage ignores the call while
			// a load is running or after the last page.
			if (position == getItemCount() - 1)
				requestPage();

			// The ApiResponse carries the content type as its message and, on tablets, 70% of the
			// screen width as its count: 1280 px gives 896.
			ApiResponse sonApplicationList = new ApiResponse();
			sonApplicationList.setMessage(getContentType());
			if (ViewUtils.isTablet(ShopFragment.this.getContext())) {
				int szScreenWidth = getResources().getDisplayMetrics().widthPixels;
				sonApplicationList
						.setCount((int) (szScreenWidth * (double) 0.7));
			}

			RowFactory.bindViewHolder(holder, items.get(position),
					sonApplicationList);
		}

		@Override
		public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return RowFactory.createViewHolder(ShopFragment.this, ShopFragment.this.getContext(),
					parent, viewType, null);
		}

		/**
		 * Parts are checked in a fixed order, so a category header reports 1 or 2 even though its
		 * item type was set to 812 or 805. Item rows return their item type and full-grid blocks
		 * return 3. Rows with none of these parts fall through to 20, 6, 25 or 0.
		 */
		@Override
		public int getItemViewType(int position) {
			SonComplexRow row = items.get(position);
			if (row.getCategoryRow() != null) {
				if (row.getCategoryRow().getMaxRowCount() == -1)
					return 2;
				else
					return 1;
			} else if (items.get(position).getAdsRow() != null)
				return items.get(position).getAdsRow().getItemViewType();
			else if (items.get(position).getAdsRowRow() != null) {
				return items.get(position).getAdsRowRow().getItemViewType();
			} else if (items.get(position).getAccountRow() != null) {
				if (row.getAccountRow().getMaxRowCount() == -1)
					return 4;
				else
					return 5;
			} else if (row.getSonItem() != null)
				return row.getItemType();
			else if (row.getSonItems() != null)
				return 3;
			else if (row.getItemType() == 20)
				return 20;
			else if (row.getItemType() == 6)
				return 6;
			else if (row.getItemType() == 25)
				return 25;
			else
				return 0;
		}
		/**
		 * Matches the stored item type, not the view type from getItemViewType.
		 */
		public List<Integer> getPositionsByItemType(int itemType) {
			List<Integer> positions = new ArrayList<>();
			for (int i = 0; i < items.size(); i++) {
				if (itemType == items.get(i).getItemType())
					positions.add(i);
			}
			return positions;
		}

	}

	/**
	 * Hides any retry strip, then starts a load only when none is running and the last page has
	 * not been reached.
	 */
	protected void requestPage() {
		if (!isActive())
			return;
		if (!lastPageReached) {
			showRetry(false, null);
			if (!loadingMore && !lastPageReached) {
				loadingMore = true;
				startLoadScreenTask();
			}
		}
	}
	protected ShopAdapter getShopAdapter() {
		return (ShopAdapter) getRecyclerView().getAdapter();
	}

	private String getContentType() {
		return getArguments().getString("contentType");
	}

	protected SonComplexScreen getSavedScreen() {
		return (SonComplexScreen) getArguments().getSerializable("sonComplexScreen");
	}

	/**
	 * Cancels the previous page's bid task before starting one for this screen.
	 */
	private void loadScreen(SonComplexScreen screen) {

		if (bidTask != null)
			bidTask.cancel(true);

		bidTask = new LoadBidsTask(screen);

		bidTask.execute();
	}

	/**
	 * Any load still running is cancelled before loadTask is replaced by a new one.
	 */
	protected void startLoadScreenTask() {
		if (loadTask != null)
			loadTask.cancel(true);

		loadTask = new LoadScreenTask();
		loadTask.execute();
	}

	/**
	 * Attaches the span lookup and the scroll listener; the adapter starts empty and is filled by
	 * appendItems.
	 */
	private void setupRecyclerView() {
		AutofitGridRecyclerView recyclerView = getRecyclerView();
		recyclerView.setFocusable(false);
		recyclerView.setHasFixedSize(true);
		ShopAdapter shopAdapter = new ShopAdapter(new ArrayList<SonComplexRow>());
		recyclerView.setAdapter(shopAdapter);
		GridLayoutManager layoutManager = recyclerView.getManager();
		layoutManager.setSpanSizeLookup(spanSizeLookup);
		recyclerView.addOnScrollListener(viewAttachListener);
	}

	/**
	 * Alongside what BaseFragment.createArgs puts in, the arguments carry the page name, the
	 * content type and an optional saved first screen.
	 */
	public static ShopFragment newInstance(int viewPagerId, int pageNumber,
			String pageName, SonComplexScreen sonComplexScreen,
			String contentType) {
		ShopFragment fragment = new ShopFragment();
		Bundle args = BaseFragment.createArgs(viewPagerId, pageNumber);
		args.putSerializable("pageName", pageName);
		args.putSerializable("contentType", contentType);
		args.putSerializable("sonComplexScreen", sonComplexScreen);
		fragment.setArguments(args);
		return fragment;
	}

	public static ShopFragment newInstanceAtPage(int pageNumber, String pageName,
			SonComplexScreen sonComplexScreen, String contentType) {
		// Passes -1 as the view pager id.
		return newInstance(-1, pageNumber, pageName,
				sonComplexScreen, contentType);
	}

	@Override
	public void reload() {
		// Only an empty list triggers a new page request, as after a failed first load; a filled
		// list is left as it is.
		if (!isActive())
			return;

		if(getShopAdapter().getItems().size()==0){
			reload4();
		}
	}

	@Override
	public void onShow() {
		if (getShopAdapter() == null) return;

		// Each bound holder of an ads row with view type 404 gets onAttach. Positions without a
		// bound holder are skipped, and a failure in one holder is logged while the rest still
		// run.
		for (int adsPosition : getShopAdapter().getAdsPositionsByType(404)) {
			try {
				BaseViewHolder baseViewHolder = (BaseViewHolder) getRecyclerView().findViewHolderForAdapterPosition(adsPosition);
				if (baseViewHolder != null)
					baseViewHolder.onAttach();
			} catch (Exception ex) {
				logger.error("unable to notify progress", ex);
			}
		}
	}

	public void reload4() {
		requestPage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shop_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Paging starts over from 0 each time the view is created, with a new adapter.
		pageNumber = 0;
		setupRecyclerView();

		this.screenLoaded = true;

		// Loading starts only when the "FRAGMENT_LOAD_ON_CREATION" argument is set.
		boolean loadOnCreation;
		if (getArguments() != null)
			loadOnCreation = getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION");
		else
			loadOnCreation = false;

		if (loadOnCreation) {
			requestPage();
		}
	}

	/**
	 * Shows the strip for the failed response. A click hides it and requests the page again, which
	 * can start because onFailure has already cleared loadingMore.
	 */
	protected void showRetryStrip(SonSuccess response) {

		showRetry(true, response);

		View retryView = getView().findViewById(R.id.linRetryStrip);

		retryView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ShopFragment.this.showRetry(false, null);
				requestPage();
			}
		});
	}

	private PagingScrollListener viewAttachListener = new PagingScrollListener() {
		@Override
		public void onItemVisible(Integer position) {
			// A failure while notifying the holder is logged and not rethrown.
			try {
				BaseViewHolder baseViewHolder = (BaseViewHolder) getRecyclerView().findViewHolderForAdapterPosition(position);
				if (baseViewHolder != null)
					baseViewHolder.onDetach();
			} catch (Exception ex) {
				logger.error("unable to report meetItem", ex);
			}

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops any running bid request when the fragment is destroyed.
		if (bidTask != null)
			bidTask.cancel(true);
	}

	public void showProgressRow(final boolean show) {
		Runnable runnable;

		// The list is changed right away; only the change notification is posted to the UI thread,
		// and a failing notification is logged.
		if (show) {
			SonComplexRow progressRow = new SonComplexRow();
			progressRow.setItemType(20);
			getShopAdapter().getItems().add(progressRow);
			runnable = new Runnable() {
				@Override
				public void run() {
					try {
						getShopAdapter().notifyItemInserted(
								getShopAdapter().getItemCount());
					} catch (Exception e) {
						logger.error("unable to notifyItemInserted");
					}
				}
			};
		} else {
			// Hiding removes the last row only when it is a progress row, so a second call, or a
			// call with no progress row, does nothing.
			if (getShopAdapter().getItemCount() <= 0
					|| getShopAdapter()
							.getItems()
							.get(getShopAdapter().getItemCount() - 1)
							.getItemType() != 20)
				return;

			getShopAdapter().getItems().remove(
					getShopAdapter().getItemCount() - 1);
			// After the removal, the item count equals the removed row's old position, which is
			// the position notifyItemRemoved receives.
			runnable = new Runnable() {
				@Override
				public void run() {
					try {
						getShopAdapter().notifyItemRemoved(
								getShopAdapter().getItemCount());
					} catch (Exception e) {
						logger.error("unable to notifyItemRemoved");
					}
				}
			};
		}

		postToUi(runnable);
	}

	@Override
	public void onResume() {
		super.onResume();

		onShow();

		onHide();
	}
}
