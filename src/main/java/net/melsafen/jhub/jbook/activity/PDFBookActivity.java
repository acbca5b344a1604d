/*
 * Shows a DRM-protected book as a PDF whose pages run in reversed order, since isReversedOrder
 * always returns true. onCreate builds a BookLoader for the stored book file, loadPdf decrypts
 * chapter 0 to a file, and openDocument opens it with MuPDFCore, unlocks it with the loader's key
 * and builds the reader view. The page label, the seek bar and saved positions all use the reader
 * adapter's view index, which updatePageIndicator and the seek-bar listener convert to a page
 * number. onPause saves the displayed index, and openDocument restores it when the book is opened
 * again. onDestroy closes the core and deletes the decrypted file.
 */
package net.melsafen.jhub.jbook.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Bookmark;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.activity.ActivityThemeHelper;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.service.ObbFileHelper;
import net.melsafen.jhub.task.Task;
import net.melsafen.jhub.util.BookLoader;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.BookmarkDialog;
import net.melsafen.jpdf.FilePicker;
import net.melsafen.jpdf.MuPDFCore;
import net.melsafen.jpdf.MuPDFPageAdapter;
import net.melsafen.jpdf.MuPDFReaderView;
import net.melsafen.jpdf.MuPDFView;

public class PDFBookActivity extends BaseBookReadWithPurchaseActivity implements View.OnClickListener, FilePicker.FilePickerSupport {

	static LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("PDFBookActivity");
	private MuPDFCore core;
	private MuPDFReaderView readerView;
	private TextView pageNumberView;
	private TextView sliderNumberView;
	private View sliderPanel;
	private BookLoader pdfSource;
	/**
	 * Time of the last slider toggle, read by isRecentTap to ignore taps that come too quickly.
	 */
	private long lastTapTime;
	/**
	 * Path of the decrypted chapter file, deleted again in releaseResources.
	 */
	private String filePath;
	private SeekBar seekBar;

	/**
	 * Cached continuous-reading setting. Null means it is read again from ContentService on the
	 * next getProgress call, which refreshPages relies on.
	 */
	private Boolean continuousMode = null;
	/**
	 * View index saved when the page-number label opens the slider, so that cancelling the slider
	 * can jump back to it. The value -1 means nothing has been saved.
	 */
	private int savedPageIndex = -1;

	private void loadPdf(int index) {
		filePath = pdfSource.decryptChapterToFile(index);
		openDocument(filePath, pdfSource.getKey());
	}

	private void openDocument(String filename, byte[] key) {
		log.info("Trying to open " + filename);
		try {
			core = new MuPDFCore(this, filename);
		} catch (Exception e) {
			log.error("Unable to open file ", e);
		}
		if (core.countPages() == 0) {
			core = null;
		}
		if (core == null) {
			log.error("failed loading pdf, deleting files");
			DialogHelper.showMessageWithDismiss(this,
					getString(R.string.error),
					getString(R.string.error_opening_pdf),
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
			return;
		}
		// A wrong key throws SecurityException. When this runs from onCreate, the Throwable
		// handler there shows the error dialog.
		if (core.needsPassword()) {
			if (core.authenticatePassword(key)) {
				// Do nothing
			} else {
				throw new SecurityException();
			}
		}
		// When called on the UI thread, runOnUiThread runs the body at once, so readerView and its
		// adapter already exist for the lines below.
		createReaderView();

		Bookmark lastState = ContentService.getInstance()
				.getLastState(content.getId().longValue());
		// Without a saved state the book opens at its first page, the last index in reversed order.
		String lastPage = isReversedOrder() ? String.valueOf(readerView.getAdapter().getCount() - 1) : "0";
		// The saved state's path holds a view index as text, written by saveLastState in onPause.
		if (lastState != null)
			lastPage = lastState.getPath();

		readerView.setDisplayedViewIndex(Integer.parseInt(lastPage));

		findViewById(R.id.btnAddBookmark).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBookmark).setVisibility(View.VISIBLE);
		findViewById(R.id.btnAddBookmark).setOnClickListener(this);
		findViewById(R.id.btnBookmark).setOnClickListener(this);
		pageNumberView.setOnClickListener(this);
	}
	
	/**
	 * Converts a view index to a 1-based page number shown as "page / total" and moves the seek
	 * bar to match. With 10 pages and 10 views, index 9 shows page 1. If the adapter holds only 4
	 * of 10 views, index 3 shows page 4-3=1, and the bar goes to 10-4+3=9.
	 */
	private void updatePageIndicator(int newindex) {
		int realPageIndex = (newindex + 1);

		if(readerView.getAdapter().getCount() == core.countPages()){
			if (isReversedOrder()) {
				realPageIndex = core.countPages() - newindex;
			}
		}else {
			if (isReversedOrder()) {
				realPageIndex = readerView.getAdapter().getCount() - newindex;
			}
		}

		pageNumberView.setText(TextFormatter.format(String.format(Locale.US, "%d / %d",
				realPageIndex, core.countPages())));
		if (core.countPages() == 1) {
			pageNumberView.setVisibility(View.GONE);
		} else {
			pageNumberView.setVisibility(View.VISIBLE);
		}
		// The bar's range is 0 to countPages-1, one step per page. This replaces the larger
		// maximum set when the bar is created.
		seekBar.setMax(core.countPages() - 1);
		if(core.countPages() == readerView.getAdapter().getCount()) {
			seekBar.setProgress(newindex);
		}else {
			seekBar.setProgress(core.countPages()-readerView.getAdapter().getCount()+newindex);
		}
	}

	@Override
	protected void onDestroy() {
		releaseResources();
		super.onDestroy();
	}

	private void releaseResources() {
		if (core != null)
			core.onDestroy();

		if(filePath!=null){
			// Removes the decrypted copy so it does not stay on storage after the reader closes.
			File f = new File(filePath);
			f.delete();
		}
	}

	private void createReaderView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				readerView = new MuPDFReaderView(PDFBookActivity.this) {
					@Override
					protected void onTapMainDocArea() {
						if(PDFBookActivity.this.findViewById(R.id.linSlider).getVisibility() == View.VISIBLE) {
							toggleSlider();
						}
					}

					@Override
					protected void onDocMotion() {

					}

					@Override
					protected void onHit(MuPDFView.Hit item) {
						MuPDFView pageView = (MuPDFView) readerView.getDisplayedView();
						if (pageView != null) {
							pageView.deselectAnnotation();
						}
					}
					@Override
					protected void onMoveToChild(int index) {
						if (core == null)
							return;
						updatePageIndicator(index);
						super.onMoveToChild(index);
					}
				};

				// The Task passes reading options to the adapter. isComplete reports the reversed
				// order. getProgress returns Integer.MAX_VALUE in continuous mode, otherwise a
				// page number, for example min(20, 60/6)=10 for 60 pages or min(2, 5/2)=2 for 5
				// pages. cancel starts sign-in and reloads the DRM key.
				readerView.setAdapter(new MuPDFPageAdapter(PDFBookActivity.this,
						PDFBookActivity.this, core, new Task() {
					@Override
					public boolean isComplete() {
						return isReversedOrder();
					}

					@Override
					public int getProgress() {
						if(continuousMode == null)
							continuousMode =  ContentService.getInstance().isContinuousReading(content.getUuid());

						if (continuousMode) {
							return Integer.MAX_VALUE;
						} else {
							if(core.countPages()>6)
								return Math.min(20, core.countPages() / 6);
							else
								return Math.min(2, core.countPages() / 2);
						}
					}

					@Override
					public void cancel() {
						if (ensureSignedIn()) {
							loadDrmKey(false);
						}
					}
				}));

				seekBar = (SeekBar) findViewById(R.id.seekGoto);
				seekBar.setMax(core.countPages());
				seekBar.setProgress(readerView.getDisplayedViewIndex());
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
						int selectedPageNumber;
						// In reversed order the bar runs backwards. With a maximum of 9, progress
						// 9 is page 1 and progress 0 is page 10.
						if (isReversedOrder()) {
							selectedPageNumber = seekBar.getMax() - seekBar.getProgress() + 1;
						} else {
							selectedPageNumber = seekBar.getProgress() + 1;
						}
						sliderNumberView.setText(TextFormatter.format(getString(R.string.page) + "" + String.valueOf(selectedPageNumber) + "" + getString(R.string.from) + "" + (seekBar.getMax()+1)));
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override public void onStopTrackingTouch(SeekBar seekBar) {
						int selectedIndex = seekBar.getProgress();
						if(isReversedOrder())
							selectedIndex = seekBar.getMax() - selectedIndex;
						if (selectedIndex > readerView.getAdapter().getCount() - 1) {
							if(isReversedOrder()) {
								seekBar.setProgress(core.countPages() - readerView.getAdapter().getCount());
								selectedIndex = seekBar.getMax() - seekBar.getProgress();
							}else
								seekBar.setProgress(readerView.getAdapter().getCount() - 1);
						}
						readerView.setDisplayedViewIndex(selectedIndex);
					}
				});

				((RelativeLayout) findViewById(R.id.pdf_reader_pdfview))
						.addView(readerView);
				// In reversed order the reader starts on the last view index, which is page 1.
				int startIndex = 0;
				if (isReversedOrder()) {
					if(core.countPages() == readerView.getAdapter().getCount()) {
						startIndex = core.countPages() - 1;
					}
					else{
						startIndex = readerView.getAdapter().getCount() -1;
					}
				}
				updatePageIndicator(startIndex);
			}
		});
	}

	private void toggleSlider() {
		// Taps within 400 ms of the previous toggle are ignored, so one gesture does not open and
		// close the slider at once.
		if (isRecentTap()) {
			return;
		}

		lastTapTime = System.currentTimeMillis();
		if(sliderPanel.getVisibility() == View.VISIBLE) {
			ViewUtils.hide(sliderPanel);
		}else {
			ViewUtils.show(sliderPanel);
		}
	}

	@Override
	public void setProgressVisible(final boolean b) {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				findViewById(R.id.progressOnscreen)
						.setVisibility(b ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void refreshPages() {
		// Keeps the current index across the adapter reload and clears the cached mode, so the
		// pages are rebuilt with the current setting.
		int selectedIndex = readerView.getDisplayedViewIndex();
		continuousMode = null;
		((MuPDFPageAdapter) readerView.getAdapter())
				.notifyDataSetChanged();
		((MuPDFPageAdapter) readerView.getAdapter())
				.notifyDataSetInvalidated();
		readerView.setDisplayedViewIndex(selectedIndex);
		readerView.refresh(false);
	}

	@Override
	protected void setLoading(boolean loading) {
		setProgressVisible(loading);
	}

	@Override
	public void onBookReady() {
		// A book is always opened from chapter 0.
		loadPdf(0);
	}

	public boolean isRecentTap() {
		long elapsed = System.currentTimeMillis() - lastTapTime;

		if (Math.abs(elapsed) < 400) {
			return true;
		}

		return false;
	}

	public boolean isReversedOrder() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 3:
			// Any result other than 0 (RESULT_CANCELED) carries a bookmark whose path is a view
			// index. It is clamped to the last view, so "12" with 10 views goes to index 9.
			if (resultCode != 0) {
				Bookmark bm = (Bookmark) data.getExtras().getSerializable(
						"bookmark");
				int num = Integer.parseInt(bm.getPath());
				num = (num > (readerView.getAdapter().getCount() - 1)) ? readerView
						.getAdapter().getCount() - 1 : num;
				readerView.setDisplayedViewIndex(num);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open slider and only leaves the activity when the slider is hidden.
		if(sliderPanel.getVisibility() == View.VISIBLE){
			toggleSlider();
		}else
			super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textPageNumber:
			if(readerView == null)
				return;
			// Falls through into the navigation cases, so this click also toggles the slider after
			// saving the index.
			savedPageIndex = readerView.getDisplayedViewIndex();
		case R.id.navigation_ok:
		case R.id.navigation_cancel:
			// Cancel restores the index saved when the slider was opened. OK keeps the page chosen
			// with the bar.
			if(v.getId() == R.id.navigation_cancel){
				if(savedPageIndex!=-1) {
					readerView.setDisplayedViewIndex(savedPageIndex);
				}
			}
			toggleSlider();
			break;
		case R.id.btnBookmark:
			Intent i = new Intent(getBaseContext(), BookTocSlidingTabsActivity.class);
			i.putExtra("content", content);
			// Request code 3 is the one onActivityResult handles to jump to the chosen bookmark.
			startActivityForResult(i, 3);
			break;
		case R.id.btnAddBookmark:
			BookmarkDialog dialog = new BookmarkDialog(this);
			dialog.setListener(new BookmarkDialog.OnTitleEnteredListener() {
				@Override
				public void onTitleEntered(String title) {
					ContentService.getInstance().addBookmark(title,
							content.getId().longValue(),
							readerView.getDisplayedViewIndex());
				}
			});
			dialog.show();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// content must be set before the lines below, which read its name, id and uuid.
		super.content = (Content) getIntent().getSerializableExtra("content");

		setTheme(R.style.book);
		ActivityThemeHelper.applyTranslucentStatus(this);
		setContentView(R.layout.pdf_reader_activity);
		sliderPanel = findViewById(R.id.linSlider);

		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(content.getName());
		pageNumberView = (TextView) findViewById(R.id.textPageNumber);
		sliderNumberView = (TextView) findViewById(R.id.textSliderNumber);

		findViewById(R.id.btnThumb).setVisibility(View.GONE);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		try {
			File file = ObbFileHelper.fileStorage.getFile(content.getUuid());

			// A missing book file shows a message and closes the activity when it is dismissed.
			if (!file.exists()) {
				DialogHelper.showMessageWithDismiss(this,
						getString(R.string.error), getString(R.string.no_file),
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						});
				return;
			}

			pdfSource = new BookLoader(file, ContentService.getInstance().getAccessKey(content));
			loadPdf(0);

		} catch (Throwable e) {
			log.error("onCreate", e);
			DialogHelper.showMessageWithDismiss(this,
					getString(R.string.error),
					getString(R.string.error_opening_pdf),
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
			return;
		}

		// The navigation buttons are wired only after the book opened without an exception, since
		// both failure paths return early.
		findViewById(R.id.navigation_ok).setOnClickListener(this);
		findViewById(R.id.navigation_cancel).setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (readerView != null)
			ContentService.getInstance().saveLastState(content.getId().longValue(), readerView.getDisplayedViewIndex());
	}

	@Override
	public void performPickFor(FilePicker picker) {
		// File picking is not offered by this reader, so any call fails.
		throw new IllegalStateException();
	}

}
