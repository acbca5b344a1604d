/*
 * Shows a book in a BookView built from the passed Content and ReaderPrefs, and restores the last
 * saved reading state. The toolbar buttons close the screen, open reader settings, save a bookmark
 * at the current chapter and path, or open the contents and bookmarks screen, whose result moves
 * the view to a chapter or a bookmark. Changes to the watched preferences are recorded as flags on
 * ReaderPrefs, and onResume applies them when the reader comes back. A configuration change saves
 * progress and rebuilds the whole view.
 */
package net.melsafen.jhub.jbook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Bookmark;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.ui.RefreshListener;
import net.melsafen.jhub.jstore.activity.ActivityThemeHelper;
import net.melsafen.jhub.jstore.activity.TaskRootActivity;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.util.BookProxy;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ReaderPrefs;
import net.melsafen.jhub.views.BookView;
import net.melsafen.jhub.views.BookmarkDialog;
import net.melsafen.jhub.views.Toaster;
import net.melsafen.ui.ProgressDialog;

public class ReaderActivity extends TaskRootActivity implements SharedPreferences.OnSharedPreferenceChangeListener, RefreshListener {

    static Logger log = LoggerFactory.getInstance().getLogger("ReaderActivity");

    /**
     * Replaced on each loadReaderView call; stays null if the first build fails.
     */
    private BookView readerView;
    /**
     * Settings shared with BookView; loadPrefs re-reads them on every rebuild, and addFlags marks
     * which ones changed.
     */
    private ReaderPrefs pageReader;
    private Content content;

    /**
     * True only once a view has been built and positioned; onConfigurationChanged checks it, so no
     * rebuild runs after a failed load.
     */
    private boolean readerReady;

    /**
     * readerReady is cleared first, so a failure leaves it false. If building the BookView throws
     * anything, the error dialog finishes the activity when it is dismissed, and nothing is added
     * to the layout.
     */
    private void loadReaderView() {
        readerReady = false;
        pageReader.loadPrefs();
        try {
            readerView = new BookView(this, pageReader, new BookProxy(content));
        } catch (Throwable t) {
            log.error("error reading file", t);
            DialogHelper.showMessageWithDismiss(this, getString(R.string.error),
                    getString(R.string.error_loading_file), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ReaderActivity.this.finish();
                        }
                    });
            return;
        }

        // Moves the new view to the last state ContentService holds for this content id before the
        // view is shown.
        readerView.openBookmark(ContentService.getInstance().getLastState(content.getId()));
        readerReady = true;

        LinearLayout reader = (LinearLayout) findViewById(R.id.reader_linear);
        // Removes the previous BookView, if any, so a rebuild after a configuration change doesn't
        // stack views.
        reader.removeAllViews();
        reader.addView(readerView);
    }

    @Override
    public void onRefresh() {
        // Posted to the UI thread so the toast works even when onRefresh is called from another
        // thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toaster.makeText(ReaderActivity.this, getString(R.string.unable_to_parse), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void setupButtons() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ReaderPreferenceActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.btnAddBookmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookmarkDialog dialog = new BookmarkDialog(ReaderActivity.this);
                dialog.setListener(new BookmarkDialog.OnTitleEnteredListener() {
                    @Override
                    public void onTitleEntered(String title) {
                        // Stores the entered title with the current chapter index, chapter title
                        // and reader path, so openBookmark can return to that spot later.
                        ContentService.getInstance().addBookmarkWithPath(title, content.getId(),
                                readerView.book.getChapterIndex(), readerView.book.getChapterTitle(),
                                readerView.reader.getPath());
                    }
                });
                dialog.show();
            }
        });
        findViewById(R.id.btnTocAndBookmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), BookTocSlidingTabsActivity.class);
                intent.putExtra("content", content);
                // onActivityResult ignores this request code and checks only for RESULT_OK.
                startActivityForResult(intent, 2);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A "chapter" extra is an index handed to goToPage. Any other OK result must carry a
        // serializable "bookmark", and progress dialog 0 is shown while it opens.
        if (resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("chapter")) {
                readerView.goToPage(data.getExtras().getInt("chapter"));
            } else {
                showDialog(0);
                Bookmark bookmark = (Bookmark) data.getExtras().getSerializable("bookmark");
                readerView.openBookmark(bookmark);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds only when a working view exists; the flag is cleared at once and set again by
        // loadReaderView on success.
        if (readerReady) {
            readerReady = false;

            // Saves progress from the old view, then rebuilds; the rebuild reopens the state held
            // by ContentService.
            if (readerView != null && readerView.reader != null)
                readerView.saveProgress();

            loadReaderView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and translucent status are set before super.onCreate so they apply to the window
        // as it is created.
        setTheme(R.style.book);
        ActivityThemeHelper.applyTranslucentStatus(this);

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The "content" extra must be present; its name fills the title and the BookView is built
        // from it.
        content = (Content) intent.getSerializableExtra("content");

        setContentView(R.layout.reader);
        ((TextView) findViewById(R.id.textTitle)).setText(content.getName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered on the default preferences, the store whose keys ReaderPreferenceActivity's
        // items name, so choices made there reach onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // ReaderPrefs has to exist before loadReaderView, which calls loadPrefs on it.
        pageReader = new ReaderPrefs(this);
        loadReaderView();

        setupButtons();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 0:
            // Dialog 0 is a non-cancelable progress dialog without a title, shown while a bookmark
            // opens.
            ProgressDialog dialog = new ProgressDialog(this, R.style.dialogpal_theme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.progress_dialog);
            dialog.setCancelable(false);
            return dialog;
        }
        return null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (readerView != null) {
            readerView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Flags that aren't zero mean a watched preference changed, so applySettings re-applies
        // the settings to the open view.
        if (pageReader.getFlags() != 0) {
            readerView.applySettings();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // collected flags are applied to the reader on the next resume
        if ("defaultfont".equalsIgnoreCase(key)) {
            // Each watched key adds its own value: defaultfont adds 1, readtheme 4 and
            // shakecontrol 8. Keys are compared ignoring case, and other keys add nothing.
            pageReader.addFlags(1);
        } else if ("readtheme".equalsIgnoreCase(key)) {
            pageReader.addFlags(4);
        } else if ("shakecontrol".equalsIgnoreCase(key)) {
            pageReader.addFlags(8);
        }
    }

}
