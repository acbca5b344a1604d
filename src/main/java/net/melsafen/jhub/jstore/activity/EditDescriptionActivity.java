/*
 * Lets the user edit the wiki description of one content item passed in the intent. onCreate
 * builds the helpers and shows the item's header, and onResume asks the token fetcher for a
 * session each time. onTextReceived, the TextCallback method, then loads the wiki the first time
 * or redraws the user's description afterwards. Loading and saving run as ResultTask subclasses
 * that share one pendingTask slot, so starting either cancels whatever ran before. The loaded wiki
 * object drives the description panel and also decides whether Save sends anything.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.json.SonWiki;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;
import net.melsafen.jhub.views.Toaster;
import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import lib.common.text.TextDirection;

public class EditDescriptionActivity extends TaskRootActivity implements
		TextCallback, ReconnectListener {

	{
		LoggerFactory.getInstance().getLogger("EditDescriptionActivity");
	}

	private ActivityThemeHelper hostHelper;

	private SonContent content;

	private SonWiki wiki;

	/**
	 * Supplies the auth token that both the load and save requests send.
	 */
	private AuthTokenFetcher loginHelper;
    /**
     * Holds the single task in flight. It is cancelled when a new task starts and in onDestroy.
     */
    private ResultTask<Void, Void, ? extends SonSuccess> pendingTask;
    private ConnectivityWatcher sessionTracker;
    /**
     * Ensures the terms or help dialog appears at most once per activity instance.
     */
    private boolean roleDialogShown = false;

    /**
     * The first time this runs without a wiki, it shows the terms dialog if PREFS_ROLE_EDIT is not
     * yet true, or the help dialog otherwise, and then loads the wiki. Once the wiki is loaded,
     * later calls only redraw the description.
     */
    @Override
	public void onTextReceived(String content) {
		setRetryStripVisible(false, null);
		if (wiki == null) {
            if(!roleDialogShown) {
                if (!PreferenceStore.getBooleanPref(this,
                        "PREFS_ROLE_EDIT",
                        false)) {
                    showTermDialog();
                } else {
                    showHelpDialog();
                }
                roleDialogShown = true;
            }
			loadWiki();
		} else {
			applyUserDescription();
		}
	}

    /**
     * Sends the trimmed text with the token and the item's UUID. On success it shows a message
     * whose dismissal closes the activity. On failure it shows an alert built from the result.
     */
    private class SaveWikiTask extends ResultTask<Void, Void, SonSuccess> {
        private String text;

        public SaveWikiTask(String text) {
            this.text = text;
        }

        @Override
        protected SonSuccess doInBackground(Void... arg0) {
            return JHubServiceClient.parsePublicKey().removeEntry(
                    loginHelper.getAuthToken(), content.getUuid(), text);
        }

        @Override
        protected void showWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonSuccess result) {
            // Skips the dialog work when the activity is already closing.
            if (isFinishing())
                return;

            DialogHelper.dismissProgress();

            DialogHelper.showSuccessAlert(EditDescriptionActivity.this,
                    getString(R.string.edit_wiki), result);
        }

        @Override
        protected void onSuccess(SonSuccess result) {
            if (isFinishing())
                return;

            DialogHelper.dismissProgress();

            DialogHelper.showMessageWithDismiss(EditDescriptionActivity.this,
                    getString(R.string.register), getString(R.string.registered_des),
                    new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            EditDescriptionActivity.this.finish();
                        }
                    });
        }

        @Override
        protected void onPreExecute() {
            DialogHelper.startProgress(EditDescriptionActivity.this,
                    getString(R.string.register),
                    getString(R.string.adding_des), false, false, null);
        }
    }

	/**
	 * On success it stores the wiki, reveals the description and edit panels, and pre-fills the
	 * editor with any existing wiki text. On failure it shows the retry strip.
	 */
	private class LoadWikiTask extends ResultTask<Void, Void, SonWiki> {

		@Override
		protected SonWiki doInBackground(Void... params) {
			return JHubServiceClient.parsePublicKey().getWiki(
					loginHelper.getAuthToken(), content.getUuid());
		}

		@Override
		protected void showWarnings(List<String> warnings) {
		}

		@Override
		protected void onFailure(SonWiki success) {
			if (isFinishing())
				return;

			setProgressVisible(false);
            showRetryStrip(success);
        }

		@Override
		protected void onSuccess(SonWiki success) {
			if (isFinishing())
				return;

			setProgressVisible(false);

			wiki = success;

			findViewById(R.id.linUserDescription).setVisibility(View.VISIBLE);
			findViewById(R.id.edit_linear).setVisibility(View.VISIBLE);
			applyUserDescription();

			if (wiki.getWiki() != null)
				((EditText) findViewById(R.id.editContent))
						.setText(wiki.getWiki());
			setProgressVisible(false);
		}

		@Override
		protected void onPreExecute() {
			setProgressVisible(true);
		}
	}

	private void loadWiki() {
		setRetryStripVisible(false, null);
		if (pendingTask != null) {
			pendingTask.cancel(true);
		}

		pendingTask = new LoadWikiTask();
		pendingTask.execute(new Void[0]);
	}

	/**
	 * Keeps both panels hidden until LoadWikiTask succeeds. The thumbnail reuses the view's
	 * existing lazy picture if there is one, and otherwise creates a RoundedPicture.
	 */
	private void populateContent() {

        findViewById(R.id.linUserDescription).setVisibility(View.GONE);
		findViewById(R.id.edit_linear).setVisibility(View.GONE);

		((TextView) findViewById(R.id.textTitle)).setText(R.string.edit_wiki);

		((TextView) findViewById(R.id.contentTitle))
				.setText(content.getTitle());

        StoreThumbView pt = ((StoreThumbView) findViewById(R.id.imgThumb));
		LazyPictureDrawable img = pt.getLazyPicture();
        if (img == null)
            img = new RoundedPicture();
		img.loadWithName(content.getUuid(), hostHelper.getTheme(),
				content.getVersionCode());
		pt.setImageAndBackground(img, Integer.valueOf(R.drawable.bg_content));
		bindButtons();
	}

	private void saveDescription() {
		setRetryStripVisible(false, null);

		if(pendingTask != null){
			pendingTask.cancel(true);
		}

		EditText input = (EditText) findViewById(R.id.editContent);
		// The trimmed text is what gets sent, while the save button compares the untrimmed text.
		String description = input.getText().toString().trim();
		pendingTask = new SaveWikiTask(description);
		pendingTask.execute();
	}

    private void showHelpDialog() {
        DialogHelper.showHintWithCancel(this, getString(R.string.term), ViewUtils
                .readAssetText(this, "html/desc_edit_role.html"), null, null, null,
                null);
    }

    /**
     * Uses the same asset as the help dialog but asks for acceptance. Cancelling it closes the
     * activity.
     */
    private void showTermDialog() {
        DialogHelper.showHintWithCancel(this, getString(R.string.term), ViewUtils
                .readAssetText(this, "html/desc_edit_role.html"),
                getString(R.string.accepted_term),
                getString(R.string.accept_term_required),
                "PREFS_ROLE_EDIT",
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
    }

    /**
     * Always runs its body on the UI thread. If the text view has no layout yet, it waits about 5
     * ms on a new thread and calls itself again, repeating until the layout exists.
     */
    private void applyUserDescription() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final TextView textUserDescription = (TextView) findViewById(R.id.textUserDescription);
				// the line count is only known once the text view has been laid out
				if (textUserDescription.getLayout() == null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(5);
							} catch (InterruptedException ignored) {
							}
							applyUserDescription();
						}
					}).start();
					return;
				}

				// A null wiki-able flag is treated as false.
				if (content.getWikiAble() == null
						|| !content.getWikiAble()) {
					findViewById(R.id.linUserDescription).setVisibility(View.GONE);
				} else {
					findViewById(R.id.linUserDescription).setVisibility(View.VISIBLE);
					textUserDescription.setText(wiki.getDescription());

					// The direction of the formatted text sets the gravity. "rtl" aligns right,
					// and any other result aligns left.
					boolean isRtl = TextDirection.getDirection(TextFormatter.format(
                            textUserDescription.getText().toString())).equals(
							"rtl");
					((TextView) findViewById(R.id.textUserDescription))
							.setGravity(isRtl ? Gravity.RIGHT : Gravity.LEFT);

					final int lineCount = textUserDescription.getLineCount();

					// More than three lines collapses the text to three and shows a toggle. The
					// full count is captured before setMaxLines(3) is applied.
					if (lineCount > 3) {

						LinearLayout linear = (LinearLayout) findViewById(R.id.linear_user_des);
						final ImageButton imgBtn = (ImageButton) findViewById(R.id.btnUserToggleGroup);
						imgBtn.setImageLevel(1);
						textUserDescription.setMaxLines(3);

						linear.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The drawable level alternates between 1 (collapsed) and 0
								// (expanded). Starting from 1, a tap gives (1+1)%2 = 0 and expands
								// to lineCount, and the next tap gives 1 and returns to three
								// lines.
								int currentLevel = (imgBtn.getDrawable()
										.getLevel() + 1) % 2;
								imgBtn.setImageLevel(currentLevel);
								ViewUtils.animateMaxLines(textUserDescription, lineCount,
										currentLevel == 0 ? lineCount : 3);

							}
						});

						findViewById(R.id.linUserMore).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.linUserMore).setVisibility(View.GONE);
					}

				}

			}
		});
	}

	@Override
	public void refresh() {
		// Re-requests the session only while no wiki has been loaded yet.
		if (wiki == null)
			ensureSession();
	}

    public void showRetryStrip(SonSuccess rr) {
        setRetryStripVisible(true, rr);
        findViewById(R.id.linRetryStrip).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setRetryStripVisible(false, null);
                        // Requests the token again, the same step onResume takes.
                        ensureSession();
                    }
                });
    }

    protected void setRetryStripVisible(boolean b,
            SonSuccess result) {
        ViewUtils.showRetryStrip(this, findViewById(R.id.linRetryStrip), b,
                result);
    }

	public void setProgressVisible(boolean b) {
		findViewById(R.id.progressOnscreen).setVisibility(
				b ? View.VISIBLE : View.GONE);
	}

	public void ensureSession() {
		loginHelper.fetchToken();
	}

	public void bindButtons() {
		findViewById(R.id.btnHelp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelpDialog();
            }
        });

		findViewById(android.R.id.button1).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EditText editContent = (EditText) findViewById(R.id.editContent);
						// Null text, or trimmed text of 140 characters or fewer, is rejected with
						// a message. Text of 141 characters passes.
						if (editContent.getText() == null
								|| editContent.getText().toString().trim()
										.length() <= 140) {
							Toaster.makeText(
									EditDescriptionActivity.this,
									getString(R.string.des_is_mandatory),
                                    Toast.LENGTH_SHORT).show();
							return;
						}

						// Saving happens only when the text differs from the loaded wiki text.
						// Unchanged text does nothing and shows no message. A null wiki text never
						// equals the input, so in that case the text is saved.
						if (!editContent.getText()
                                .toString()
                                .equals(
                                        wiki.getWiki())) {
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									editContent.getWindowToken(), 0);
							saveDescription();
						}
                    }
                });

		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);

		hostHelper.bindHeaderButtons();

	}

	public void initHelper() {
		hostHelper.applyTheme();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes sign-in results on to the token fetcher.
		loginHelper.onSignInResult(requestCode, resultCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The helpers and theme are set up before super.onCreate.
		hostHelper = new ActivityThemeHelper(this);
		loginHelper = new AuthTokenFetcher(this);
		sessionTracker = new ConnectivityWatcher(this);
		initHelper();

		// The keyboard starts hidden, and the window resizes when the keyboard appears.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		super.onCreate(savedInstanceState);

		content = (SonContent) getIntent().getSerializableExtra("PARAM_SON_CONTENT");
		if (content == null) {
			finish();
		}
		setContentView(R.layout.edit_description);
		populateContent();
	}

	@Override
	protected void onDestroy() {
		// Cancels the task in flight, so its callbacks do not run on a destroyed screen.
		if (pendingTask != null) {
			pendingTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the register call in onResume.
		sessionTracker.unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ensureSession();

		sessionTracker.register(this);
	}

}
