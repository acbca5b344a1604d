/*
 * Shows a grid of page thumbnails for one newspaper Content, lets the user download missing pages,
 * and opens downloaded pages in PDFPaperActivity. onCreate calls initViews, which opens the
 * content through BookProxy and then builds the thumb list on a background executor (buildAdapter,
 * reloadThumbs) before swapping the adapter in on the UI thread. Downloads go to a single-thread
 * executor as DownloadTask objects, are tracked in downloadTasks by page number, and report back
 * through onPage, which updates the shared thumbs list and redraws the changed row. A numeric
 * download state on each thumb decides whether a click asks to download, opens the page or does
 * nothing.
 */
package net.melsafen.jhub.jbook.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.download.http.DownloadEvent;

import app.download.logging.LoggerFactory;
import common.util.date.DateFormatter;
import lib.common.text.TextFormatter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.PageThumb;
import net.melsafen.jhub.jstore.activity.ActivityThemeHelper;
import net.melsafen.jhub.jstore.activity.TaskRootActivity;
import net.melsafen.jhub.jstore.service.DownloadTask;
import net.melsafen.jhub.k.requests.PageThumbLoader;
import net.melsafen.jhub.ui.PageThumbListener;
import net.melsafen.jhub.util.BookProxy;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.ThumbView;
import net.melsafen.jhub.views.Toaster;

public class NewsPaperThumbActivity extends TaskRootActivity implements PageThumbListener {

	private static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("NewsPaperThumbActivity");

	/**
	 * Pairs a submitted DownloadTask with its Future so one running or queued download can be
	 * stopped; both setters must be called before cancel has any effect.
	 */
	public class DownloadHandle {
		private Future future;
		private DownloadTask task;

		/**
		 * Does nothing once the future has finished. cancel(false) does not interrupt a task that
		 * is already running, so task.cancel() is also called to stop the task itself.
		 */
		public void cancel() {
			if (future != null && !future.isDone()) {
				future.cancel(false);
				task.cancel();
			}
		}

		public void setFuture(Future future) {
			this.future = future;
		}

		public void setTask(DownloadTask task) {
			this.task = task;
		}
	}

	/**
	 * Holds and binds the views of one thumbnail row.
	 */
	protected class ThumbHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		/**
		 * The model object currently shown by this holder; holders are reused, so bind replaces it
		 * and click handling always acts on the latest bound thumb.
		 */
		private PageThumb thumb;
		private TextView numberView;
		private ThumbView thumbView;
		private View checkboxLayout;
		private AppCompatCheckedTextView checkBox;
		private ProgressBar progressBar;

		public ThumbHolder(View itemView) {
			super(itemView);

			LinearLayoutCompat linLayoutNum = (LinearLayoutCompat) itemView
					.findViewById(R.id.linear_layout_item_num);
			numberView = (TextView) itemView
					.findViewById(R.id.draft_grid_item_num);
			thumbView = (ThumbView) itemView
					.findViewById(R.id.draft_grid_item_thumb);
			checkboxLayout = itemView.findViewById(R.id.checkbox_linear);
			checkBox = (AppCompatCheckedTextView) itemView.findViewById(R.id.checkForDownload);
			progressBar = (ProgressBar) itemView
					.findViewById(R.id.dialogpal_progressbar_horizontal_uni);
			// The checkbox and the whole card share this listener; onClick tells them apart by
			// comparing the clicked view with checkBox.
			checkBox.setOnClickListener(this);

			itemView.findViewById(R.id.cardSelector).setOnClickListener(this);

		}

		/**
		 * Redraws every part of the row from the thumb, because a recycled holder still shows the
		 * previous page's number, progress, colour and checkbox.
		 */
		public void bind(PageThumb pageThumb) {
			this.thumb = pageThumb;

			numberView.setText(TextFormatter.localizeDigits(thumb.getPageNumber()));
			int percent = thumb.getDownloadPercent();
			logger.debug("PageNumber: " + thumb.getPageNumber());
			// The bar is shown only while a download is partway done, for example 45 shows a bar
			// at 45, while 0 and 100 hide it.
			if (percent != 0 && percent != 100) {
				progressBar.setVisibility(ProgressBar.VISIBLE);
				logger.debug("percent2: " + percent);
				progressBar.setProgress(percent);
			}else{
				progressBar.setVisibility(ProgressBar.GONE);
				logger.debug("percent1: " + percent);
			}

			// State 3 is what reloadThumbs sets for chapters already available and what onPage
			// sets on COMPLETE; such pages get the background colour resolved from the downloaded
			// style's thumb_bg_color attribute.
			if (3 == thumb.getDownloadState()) {
				TypedArray taForResources = getTheme().obtainStyledAttributes(R.style.downloaded,
						new int[] { R.attr.thumb_bg_color });
				int resourceId = taForResources.getResourceId(0, 0);
				numberView.setBackgroundColor(ContextCompat.getColor(NewsPaperThumbActivity.this,
						resourceId));
			}else{
				numberView.setBackgroundColor(ContextCompat.getColor(NewsPaperThumbActivity.this, R.color.news_thumb_default));
			}

			// A cached bitmap is reused only while it is still usable, because reloadThumbs
			// recycles old icons; otherwise thumbLoader fetches the image into the view.
			if (null != thumb.getIcon() && !thumb.getIcon().isRecycled()) {

				Bitmap photo = thumb.getIcon();
				thumbView.setImageBitmap(photo);
			} else {
				thumbLoader.display(thumb, thumbView);
			}

			// Checkboxes appear only in select mode and only for the states that the select button
			// will actually download (0 and 4).
			if (selectMode && (thumb.getDownloadState() == 0 || thumb.getDownloadState() == 4)) {

				checkboxLayout.setVisibility(View.VISIBLE);
			} else {

				checkboxLayout.setVisibility(View.GONE);
			}

			checkBox.setChecked(thumb.isSelected());
		}

		@Override
		public void onClick(View v) {
			// The checked flag is copied into the thumb, so the selection survives view recycling
			// and can be read back by the select button handler.
			if(v.equals(checkBox)){
				checkBox.setChecked(!checkBox.isChecked());
				thumb.setSelected(checkBox.isChecked());
			}else{

				PageThumb selectedThumb = thumb;
				// Stored on the activity because askDownloadPage's dismiss listener downloads
				// selectedThumb later.
				NewsPaperThumbActivity.this.selectedThumb = thumb;
				logger.debug("selectedThumb.getIndex(): "
						+ selectedThumb.getIndex() + "state: " + selectedThumb.getDownloadState() + "selectedThumb.getPageNumber(): "+ selectedThumb.getPageNumber()
						+ "taskList.get(selectedThumb.getPageNumber(): " + downloadTasks.get(selectedThumb.getPageNumber()));
				
				// a page that is already downloading is not opened again
				if(downloadTasks.get(selectedThumb.getPageNumber()) != null){
					return;
				}

				// States 0 and 4 offer a download. State 3 opens the page: getIndex() starts at 1,
				// so the third thumb (index 3) opens chapter 2. Other states are ignored.
				if (selectedThumb.getDownloadState() == 0 || selectedThumb.getDownloadState() == 4){

					logger.debug("selectedThumb.getIndex():DOWNLOAD_STATE_NONE " + selectedThumb.getIndex());
					askDownloadPage();
				}else if (selectedThumb.getDownloadState() == 3) {

					logger.debug("selectedThumb.getIndex():DOWNLOAD_STATE_SUCCESS " + selectedThumb.getIndex());

					openPdf(selectedThumb.getIndex() - 1);
				}

			}

		}
	}

	/**
	 * Simple adapter which serves views to the recycler view.
	 */
	public class ThumbAdapter extends RecyclerView.Adapter<ThumbHolder> {

		/**
		 * Refers to the same list as the activity's thumbs once built by buildAdapter, so changes
		 * made in onPage show up after notifyItemChanged.
		 */
		List<PageThumb> thumbs = new ArrayList<PageThumb>();

		public ThumbAdapter(List<PageThumb> list) {

			thumbs = list;
		}

		/**
		 * The argument is a list position, not a page label.
		 */
		private PageThumb getThumb(int pageNumber) {
			return thumbs.get(pageNumber);
		}

		@Override
		public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.row_local_newspaper_thumb_card, parent, false);
			return new ThumbHolder(v);
		}

		@Override
		public void onBindViewHolder(ThumbHolder holder, int position) {
			holder.bind(getThumb(position));
		}

		@Override
		public int getItemCount() {
			return thumbs.size();
		}
	}

	private BookProxy document;
	private Content content;
	private List<PageThumb> thumbs;
	/**
	 * Keyed by page number and wrapped as a synchronized map because entries are added on the UI
	 * thread and removed from onPage; an entry means that page is queued or downloading.
	 */
	private Map<String, DownloadHandle> downloadTasks;
	private ExecutorService executor;
	/**
	 * Shared by all pages, so a percent is written only when it differs from the last one seen for
	 * any page.
	 */
	private int lastPercent;
	/**
	 * Counts downloads started but not yet completed, cancelled or failed; onKeyDown uses it to
	 * decide whether leaving should ask to cancel them.
	 */
	private int activeDownloads;
	private PageThumbLoader thumbLoader;
	protected AutofitGridRecyclerView thumbGrid;
	/**
	 * Zero-based position of the page last opened by openPdf, used by onActivityResult to step to
	 * the previous or next page.
	 */
	private int selectedIndex;
	private PageThumb selectedThumb;
	private boolean selectMode;
	private AppCompatImageButton selectButton;
	/**
	 * A single thread, so thumb lists are built one at a time and never on the UI thread.
	 */
	private ExecutorService loaderExecutor = Executors.newFixedThreadPool(1);

	private void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
		// Any change of mode clears all selections and redraws every row so checkboxes appear or
		// disappear together.
		clearSelection();
		getThumbAdapter().notifyDataSetChanged();
		updateSelectButton();
	}

	private void cancelAllDownloads() {
		// Iterating a synchronized map's values requires holding the map's lock, otherwise
		// concurrent removals from onPage could break the loop.
		synchronized (downloadTasks) {
			for (DownloadHandle handler : downloadTasks.values()) {
				handler.cancel();
			}
		}
	}

	private void refreshButtons() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The select button is shown only if at least one page is in state 0 or 4 with no
				// download pending; download-all additionally hides in select mode.
				boolean shouldShowDownload = false;
				for (PageThumb tempThumb : thumbs) {
					DownloadHandle handle = downloadTasks.get(tempThumb.getPageNumber());
					if (handle == null
							&& (tempThumb.getDownloadState() == 0 || tempThumb
									.getDownloadState() == 4)) {
						shouldShowDownload = true;
						break;
					}
				}
				findViewById(R.id.btnSelect).setVisibility(
						shouldShowDownload ? View.VISIBLE : View.GONE);
				findViewById(R.id.btnDownloadAll).setVisibility(
						shouldShowDownload && !selectMode ? View.VISIBLE : View.GONE);
			}
		});
	}

	private void clearSelection() {
		for (int i = 0; i < getThumbAdapter().getItemCount(); i++) {
			getThumbAdapter().getThumb(i).setSelected(false);
		}
	}

	private void askDownloadPage() {
		DialogHelper.showMessageWithTexts(this, getString(R.string.downloading_page),
				getString(R.string.news_not_found), getString(R.string.yes),
				getString(R.string.no), new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// When the dialog is dismissed, select mode is left and the download of
						// selectedThumb starts, so selectedThumb must already be set by a card
						// click or onActivityResult.
						setSelectMode(false);
						startDownload(selectedThumb);
					}
				}, null);
	}

	private void reloadThumbs() {
		// Old bitmaps are recycled before the list is replaced, which is why bind checks
		// isRecycled before reusing an icon.
		if (thumbs != null) {
			for (PageThumb page : thumbs) {
				page.getIcon().recycle();
			}
			thumbs.clear();
		}
		Runtime.getRuntime().gc();

		thumbs = new ArrayList<PageThumb>();

		String path;
		// One thumb per chapter in the table of contents; the chapter title becomes the page
		// number used as the downloadTasks key, and index i + 1 is stored so that getIndex() - 1
		// gives the list position.
		for (int i = 0; i < document.getTableOfContents().domChapters.size(); i++) {
			path = document.getTableOfContents().domChapters.get(i).path;
			PageThumb tempThumb = new PageThumb();
			tempThumb.setIcon(null);
			tempThumb.setPageNumber(document.getTableOfContents().domChapters.get(i).title);
			tempThumb.setIndex(i + 1);
			tempThumb.setPath(path);
			tempThumb.setUuid(content.getUuid());

			// Chapters not yet on the device start in state 0 and available ones in state 3.
			if (!document.isChapterAvailable(i)) {
				tempThumb.setDownloadStete((short) 0);
			} else {
				tempThumb.setDownloadStete((short) 3);
			}

			thumbs.add(tempThumb);
		}

		thumbLoader = new PageThumbLoader(document, this);
	}

	private void loadAdapterAsync() {
		loaderExecutor.submit(new Runnable() {

			@Override
			public void run() {
				// Checked before and after the slow build, so an activity that is closing neither
				// does the work nor touches its views.
				if(isFinishing()){
					return;
				}
				final ThumbAdapter adapter = buildAdapter();
				if(isFinishing()){
					return;
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						thumbGrid.swapAdapter(adapter, true);
					}
				});
			}
		});
	}

	@Override
	public void onPage(final PageThumb thumb, final DownloadEvent event) {
		// Events may arrive off the UI thread, so each branch changes the thumb and the adapter
		// inside runOnUiThread. The thumb's position is getIndex() - 1, for example index 5
		// updates row 4.
		if (event.equals(DownloadEvent.START)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					thumbs.get(thumb.getIndex() - 1).setDownloadStete((short) 2);
					thumbs.get(thumb.getIndex() - 1).setDownloadPercent(0);
					refreshButtons();
					getThumbAdapter().notifyItemChanged(thumb.getIndex() - 1);
				}
			});
		} else if (event.equals(DownloadEvent.PROGRESS)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					thumbs.get(thumb.getIndex() - 1).setDownloadStete(
							(short) 5);

					if (lastPercent != event.percent) {
						thumbs.get(thumb.getIndex() - 1).setDownloadPercent(event.percent);
						logger.debug("se.update: "+ event.percent);
						lastPercent = event.percent;
					}
					
					getThumbAdapter().notifyItemChanged(thumb.getIndex() - 1);
				}

			});
		} else if (event.equals(DownloadEvent.COMPLETE)) {
			// The three ending events lower activeDownloads and drop the page's handle, which lets
			// the page be clicked or downloaded again.
			activeDownloads--;
			runOnUiThread(new Runnable() {
				public void run() {
					thumbs.get(thumb.getIndex() - 1).setDownloadStete(
							(short) 3);
					thumbs.get(thumb.getIndex() - 1).setDownloadPercent(100);

					refreshButtons();
					getThumbAdapter().notifyItemChanged(
							thumb.getIndex() - 1);
				}
			});
			downloadTasks.remove(thumb.getPageNumber());
		} else if (event.equals(DownloadEvent.CANCEL)) {
			activeDownloads--;
			runOnUiThread(new Runnable() {
				public void run() {
					thumbs.get(thumb.getIndex() - 1).setDownloadStete(
							(short) 6);
					thumbs.get(thumb.getIndex() - 1).setDownloadPercent(0);
					
					refreshButtons();
					getThumbAdapter().notifyItemChanged(
							thumb.getIndex() - 1);
				}
			});
			downloadTasks.remove(thumb.getPageNumber());
		} else if (event.equals(DownloadEvent.FAIL)) {
			activeDownloads--;
			runOnUiThread(new Runnable() {
				public void run() {
					thumbs.get(thumb.getIndex() - 1).setDownloadStete(
							(short) 4);
					thumbs.get(thumb.getIndex() - 1).setDownloadPercent(0);
					
					refreshButtons();
					getThumbAdapter().notifyItemChanged(
							thumb.getIndex() - 1);
					// The message ends with the one-based index in localized digits, so a failure
					// on the fifth thumb names page 5.
					Toaster.makeText(
							NewsPaperThumbActivity.this,
							getString(R.string.error_downloading)
									.concat(" ")
									.concat(getString(R.string.page))
									.concat(" ")
									.concat(TextFormatter.localizeDigits(String.valueOf(thumb
											.getIndex()))), Toast.LENGTH_SHORT).show();

				}
			});
			downloadTasks.remove(thumb.getPageNumber());
		}
	}

	/**
	 * Runs on loaderExecutor; it resets select mode and rebuilds thumbs, and the returned adapter
	 * wraps that same list.
	 */
	protected ThumbAdapter buildAdapter() {
		selectMode = false;
		reloadThumbs();
		ThumbAdapter adapter = new ThumbAdapter(thumbs);
		refreshButtons();
		return adapter;
	}

	public ThumbAdapter getThumbAdapter() {
		// Returns the empty placeholder adapter until loadAdapterAsync swaps in the real one.
		return (ThumbAdapter) thumbGrid.getAdapter();
	}

	protected void initViews() {
		executor = Executors.newSingleThreadExecutor();
		// Both must exist before any click or onPage call, since every download path reads them.
		downloadTasks = Collections.synchronizedMap(new HashMap<String, NewsPaperThumbActivity.DownloadHandle>());

		// If the content cannot be opened, an error dialog closes the activity when dismissed and
		// the rest of the setup is skipped.
		try {
			document = new BookProxy(content);
		} catch (Throwable e) {
			logger.error("failed loading content", e);
			DialogHelper.showMessageWithDismiss(this, getString(R.string.error) , getString(R.string.error_loading_file), new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			return;
		}
		
		((TextView) findViewById(R.id.textTitle)).setText(" - " + content.getName());
		SimpleDateFormat format = new DateFormatter("yyyy/MM/dd");
		((TextView) findViewById(R.id.dateTitle)).setText(TextFormatter.localizeDigits(format.format(content
				.getPublishDate())));

		activeDownloads = 0;
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		selectButton = ((AppCompatImageButton) findViewById(R.id.btnSelect));
		selectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean mode = false;
				if (selectMode) {
					
					// In select mode this button acts as "download selected": checked pages in
					// state 0 or 4 without a pending handle are queued, then select mode is turned
					// off. Outside select mode it only switches select mode on.
					for (PageThumb tempThumb : thumbs) {
							
							if(downloadTasks.get(tempThumb.getPageNumber()) != null){
								continue;
							}
							if (tempThumb.isSelected() && (tempThumb
									.getDownloadState() == 0 || tempThumb
									.getDownloadState() == 4)) {
								startDownload(tempThumb);
							} 
					}					
					refreshButtons();
				} else {
					mode = true;
				}
				setSelectMode(mode);
			}
		});
		findViewById(R.id.btnDownloadAll).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Queues every page in state 0 or 4 that has no pending download, skipping pages
				// already in downloadTasks so none is submitted twice.
				for (PageThumb tempThumb : thumbs) {
					
					if(downloadTasks.get(tempThumb.getPageNumber()) != null){
						continue;
					}
					if ((tempThumb.getDownloadState() == 0 || tempThumb
									.getDownloadState() == 4)) {
						startDownload(tempThumb);
					} 
				}
				

				refreshButtons();

				setSelectMode(false);
			}
		});

		thumbGrid = (AutofitGridRecyclerView) findViewById(R.id.recycler_view);

		thumbGrid.setHasFixedSize(true);

		// An empty adapter is set at once so getThumbAdapter has something to return before the
		// background build finishes.
		thumbGrid.setAdapter(new ThumbAdapter(new ArrayList<PageThumb>()));

		loadAdapterAsync();
	}

	private void startDownload(PageThumb pTempThumb) {
		try {
			final PageThumb tempThumb = pTempThumb;
			DownloadTask task = new DownloadTask(tempThumb, this, content.getType());
			// The executor has one thread, so queued pages download one after another in the order
			// they were started.
			Future<?> future = executor.submit(task);
			DownloadHandle handle = new DownloadHandle();
			handle.setTask(task);
			handle.setFuture(future);
			downloadTasks.put(tempThumb.getPageNumber(), handle);
			// State 1 and the handle are set right away, so later clicks and refreshButtons treat
			// the page as busy even before its START event arrives.
			tempThumb.setDownloadStete((short) 1);
			activeDownloads++;
		} catch (Exception e) {
			logger.error("downloadPageThumb", e);
		}
	}
	
	public void updateSelectButton() {
		if (selectMode) {
			findViewById(R.id.btnDownloadAll).setVisibility(View.GONE);
			selectButton.setImageResource(R.drawable.ic_file_download_black);
		} else {
			findViewById(R.id.btnDownloadAll).setVisibility(View.VISIBLE);
			selectButton.setImageResource(R.drawable.ic_select_black);
		}
	}

	/**
	 * Copies the zero-based chapter to a file and opens it in PDFPaperActivity with request code
	 * 1, passing the index and page count so the viewer can ask for the previous or next page; a
	 * null file shows an error instead.
	 */
	private void openPdf(int pindex){
		
		int index = pindex;
		selectedIndex = index;

		File file = document.copyChapterToFile(index);
		if (file != null) {
			Intent intent = new Intent(getBaseContext(), PDFPaperActivity.class);
			intent.setData(Uri.fromFile(file));
			intent.putExtra("index", index);
			intent.putExtra("numberOfPages", thumbs.size());
			intent.putExtra("content", content);
			startActivityForResult(intent, 1);
		} else {
			DialogHelper.showMessage(this, getString(R.string.error),
					getString(R.string.error_loading_file));
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only results from openPdf's request with a non-zero result code are handled; the
		// "whatotdo" extra is -1 for the previous page and 1 for the next.
		if(requestCode == 1 && resultCode != 0){
			
			int bundledPosition = data.getExtras().getInt("whatotdo");
			
			if( bundledPosition == -1){
				
				//previous page
				
				if(selectedIndex == 0){
					//prev page does not exist
					return;
				}
				
				selectedIndex = selectedIndex - 1;
				selectedThumb = thumbs.get(selectedIndex);
				
				if (downloadTasks.get(selectedThumb.getPageNumber()) != null) {
					return;
				}
				
				// The neighbour is treated like a clicked card: states 0 and 4 ask to download it,
				// state 3 opens it, and a pending download stops here.
				if (selectedThumb.getDownloadState() == 0 || selectedThumb.getDownloadState() == 4){

					askDownloadPage();
				}else if (selectedThumb.getDownloadState() == 3) {

					openPdf( selectedIndex );
				}
				
			} else if ( bundledPosition == 1){
				
				//next page	
				
				if(selectedIndex == thumbs.size() - 1){
					//next page does not exist
					return;
				}
				
				selectedIndex = selectedIndex + 1;
				selectedThumb = thumbs.get(selectedIndex);

				if (downloadTasks.get(selectedThumb.getPageNumber()) != null) {
					return;
				}

				if (selectedThumb.getDownloadState() == 0 || selectedThumb.getDownloadState() == 4){

					askDownloadPage();
				}else if (selectedThumb.getDownloadState() == 3) {

					openPdf( selectedIndex );
				}
				
			}
		}
		
	}

	@Override
	protected void onCreate(Bundle bundle) {
		// Read first because initViews, which runs later in this method, needs it to open the
		// document.
		content = (Content) getIntent().getSerializableExtra("content");

		// The theme and translucent status bar are applied before super.onCreate and
		// setContentView so the inflated layout picks them up.
		setTheme(R.style.magazine);
		ActivityThemeHelper.applyTranslucentStatus(this);
		super.onCreate(bundle);
		setContentView(R.layout.newspaper_thumbs_list_activity);
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves select mode; only when not selecting and with downloads still counted
		// does it ask whether to leave and cancel them all.
		if (keyCode == KeyEvent.KEYCODE_BACK && selectMode){
			setSelectMode(false);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && activeDownloads > 0){

			DialogHelper.showMessageWithTexts(this, getString(R.string.exit),
					getString(R.string.exit_and_cancel_download), getString(R.string.yes),
					getString(R.string.no), new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							cancelAllDownloads();
							finish();
						}
					}, null);

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
