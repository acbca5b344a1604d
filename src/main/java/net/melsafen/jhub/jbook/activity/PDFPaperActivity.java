/*
 * Shows one PDF file passed as the intent's data Uri, unlocked with the access key of the content
 * passed in the extras. The page index and page count in the extras only decide which navigation
 * buttons are enabled. Each button, and the back key, ends the activity with a "whatotdo" extra: 1
 * for next, -1 for previous and 0 otherwise, leaving the caller to choose what to open next. On
 * destroy the core is closed and the file at the Uri is deleted.
 */
package net.melsafen.jhub.jbook.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import common.util.date.DateFormatter;
import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.activity.ActivityThemeHelper;
import net.melsafen.jhub.jstore.activity.TaskRootActivity;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jpdf.FilePicker;
import net.melsafen.jpdf.MuPDFCore;
import net.melsafen.jpdf.MuPDFPageAdapter;
import net.melsafen.jpdf.MuPDFReaderView;
import net.melsafen.jpdf.MuPDFView;

public class PDFPaperActivity extends TaskRootActivity implements View.OnClickListener, FilePicker.FilePickerSupport {
	private LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("PDFPaperActivity");

	private MuPDFCore core;
	private MuPDFReaderView readerView;
	private ImageButton nextButton;
	private ImageButton thumbButton;
	private ImageButton previousButton;

	private Uri fileUri;

	/**
	 * Both values come from intent extras and are used only by updateNavButtons.
	 */
	private int pageCount;
	private int pageIndex;

	private void openDocument(String filename, byte[] key) {

		log.info("Trying to open " + filename);

		try {
			core = new MuPDFCore(this, filename);
		} catch (Exception e) {
			log.error("Unable to open file ", e);
		}
		if (core == null || core.countPages() == 0) {
			log.error("failed loading pdf, deleting files");
			DialogHelper.showMessageWithDismiss(this,
					getString(R.string.error),
					getString(R.string.error_opening_pdf),
					new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(
								DialogInterface dialogInterface) {
							finish();
						}
					});
			return;
		}

		if (core.needsPassword()) {
			if (core.authenticatePassword(key)) {
				// Do nothing
			} else {
				throw new SecurityException();
			}
		}
		showReader();
	}

	/**
	 * The enabled flag applies only where a move is possible. Next is always disabled on the last
	 * page and previous on the first, so with pageIndex 0 of 5 previous stays disabled whatever
	 * the flag is.
	 */
	private void updateNavButtons(boolean enabled) {

		if (pageIndex != pageCount-1) {
			nextButton.setEnabled(enabled);
		} else {
			nextButton.setEnabled(false);
		}
		if (pageIndex != 0) {
			previousButton.setEnabled(enabled);
		} else {
			previousButton.setEnabled(false);
		}
	}

	@Override
	protected void onDestroy() {
		releaseResources();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports "whatotdo" 0 with result code 0, the same as the thumbnail button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("whatotdo", 0);
			setResult(0, intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void releaseResources() {
		if (core != null)
			core.onDestroy();

		// delete the document file
		File f = new File(fileUri.getPath());
		f.delete();
	}

	private void showReader() {

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				readerView = new MuPDFReaderView(PDFPaperActivity.this) {

					@Override
					protected void onTapMainDocArea() {
					}

					@Override
					protected void onDocMotion() {
					}

					@Override
					protected void onHit(MuPDFView.Hit item) {
						MuPDFView pageView = (MuPDFView) readerView
								.getDisplayedView();
						if (pageView != null) {
							pageView.deselectAnnotation();
						}
					}

					@Override
					protected void onMoveToChild(int index) {
						if (core == null)
							return;

						super.onMoveToChild(index);
					}
				};

				// No Task is given here, unlike the book reader.
				readerView.setAdapter(new MuPDFPageAdapter(
						PDFPaperActivity.this, PDFPaperActivity.this, core,
						null));

				((RelativeLayout) findViewById(R.id.pdf_reader_pdfview)).addView(readerView);

				// Buttons start disabled in onCreate and are enabled here only once the reader
				// view exists.
				updateNavButtons(true);
			}

		});

	}

	@Override
	public void onClick(View view) {

		Intent intent = new Intent();
		if (view.equals(nextButton)) {
			// Both buttons are disabled before finishing, so they cannot be pressed again while
			// the activity closes.
			updateNavButtons(false);
			intent.putExtra("whatotdo", 1);
			setResult(RESULT_OK, intent);
		} else if (view.equals(thumbButton)) {
			intent.putExtra("whatotdo", 0);
			setResult(0, intent);
		} else if (view.equals(previousButton)) {
			updateNavButtons(false);
			intent.putExtra("whatotdo", -1);
			setResult(RESULT_OK, intent);
		}

		// Any other view, such as btnBack, sets no result and just finishes.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate so that it applies when the layout is inflated.
		setTheme(R.style.magazine);
		ActivityThemeHelper.applyTranslucentStatus(this);
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		fileUri = ViewUtils.normalizeUri(i.getData());
		pageIndex = i.getIntExtra("index", 0);
		pageCount = i.getIntExtra("numberOfPages", 0);

		setContentView(R.layout.np_reader);

		nextButton = (ImageButton) findViewById(R.id.btnNext);
		nextButton.setEnabled(false);
		nextButton.setOnClickListener(this);
		thumbButton = (ImageButton) findViewById(R.id.btnThumb);

		thumbButton.setOnClickListener(this);
		previousButton = (ImageButton) findViewById(R.id.btnPre);
		previousButton.setEnabled(false);
		previousButton.setOnClickListener(this);

		findViewById(R.id.btnBack).setOnClickListener(this);

		// A wrong key throws SecurityException out of onCreate, because there is no handler here.
		openDocument(fileUri.getPath(), ContentService.getInstance().getAccessKey((Content) i.getSerializableExtra("content")));

		previousButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			Content content = (Content) b.getSerializable("content");
			TextView textTitle = ((TextView) findViewById(R.id.textTitle));
			// The title shows the publish date as year/month/day, then a dash and the content
			// name.
			DateFormatter df = new DateFormatter("yyyy/MM/dd");

			textTitle.setText(TextFormatter.format(df.format(content
					.getPublishDate())) + " - " + content.getName());

		}
	}

	@Override
	public void performPickFor(FilePicker filePicker) {

	}
}
