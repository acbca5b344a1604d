/*
 * Shares a content item as plain text through the system chooser, optionally tagged with the
 * signed-in user's profile id. onCreate reads the content and its type from intent extras. When
 * the launch intent carries a URI that normalizes to non-null, onCreate builds an entry for the
 * app itself and turns on campaign mode. Every onResume runs shareOrSignIn: with an account it
 * asks AuthTokenFetcher for a token, and the onTextReceived callback starts ShareAccountTask to
 * look up the profile id; without an account it shares at once, or in campaign mode first offers
 * sign-in.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;

public class ShareContentActivity extends TaskRootActivity implements TextCallback {
	/**
	 * Kept so that a new lookup or onDestroy can cancel the one still running.
	 */
	private ResultTask<Void, Void,? extends SonSuccess> accountTask;
	private Logger logger = LoggerFactory.getInstance().getLogger("ShareContentActivity");
	private String contentType;
	private SonContent content;
	private AuthTokenFetcher signInHelper;
	/**
	 * Set only when the launch intent held a usable URI; it makes shareOrSignIn offer sign-in
	 * before sharing the app.
	 */
	private boolean campaignMode;
	
	private class ShareAccountTask extends ResultTask<Void, Void, SonAccount> {
		@Override
		protected void onPreExecute() {
			showProgress(true);
		}


		@Override
		protected SonAccount doInBackground(Void... params) {
			// The task is started only from onTextReceived, so the token fetch has already
			// reported back to signInHelper.
			return JHubServiceClient.parsePublicKey().getAccountById(signInHelper.getAuthToken(), null);
		}

		@Override
		protected void showWarnings(List<String> warnings) {
		}

		@Override
		protected void onFailure(SonAccount result) {
			// With an account, onPause has already finished the activity, so no chooser is
			// launched then.
			if (isFinishing())
				return;
			
			showProgress(false);
			// A failed lookup still shares, only without a profile id.
			shareContent(contentType, content, null);
		}
		
		@Override
		protected void onSuccess(SonAccount result) {
			if (isFinishing())
				return;
			
			showProgress(false);
			shareContent(contentType, content, result.getProfileId());
		}
		
	}
	
	private void showErrorAndFinish(Bundle savedInstanceState) {
		// onCreate calls this before its own super call, and Android requires super.onCreate to
		// run before the activity may finish.
		super.onCreate(savedInstanceState);
		Toaster.makeText(this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
		finish();
		return;
	}

	private void shareContent(String contentType, SonContent content, Long user) {
		String text = ViewUtils.buildShareText(this, contentType, content, user);
				
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		
		startActivity(Intent.createChooser(sendIntent, 
				Constants.TWO.equals(content.getUuid()) ? getString(R.string.propose_market) : getString(R.string.share_with)));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityThemeHelper.applyTranslucentStatus(this); 

		this.campaignMode = false;
		try {
			if (ViewUtils.normalizeUri(getIntent().getData()) != null) {
				// campaign link: share the app itself
				SonContent content = new SonContent();
				content.setUuid(Constants.TWO);
				content.setTitle(getString(R.string.app_name));
				// Written back into the intent so the extras read below treat campaign and normal
				// launches alike.
				getIntent().putExtra("PARAM_CONTENT", content);
				getIntent().putExtra("PARAM_CONTENT_TYPE", "APP");
				this.campaignMode = true;
			}
		} catch (Exception e) {
			showErrorAndFinish(savedInstanceState);
			return;
		}
		
		// The theme must be set before super.onCreate and setContentView for the layout to use it.
		setTheme(R.style.global_dialog);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shortener_activity);
		
		signInHelper = new AuthTokenFetcher(this);

		try {
			// A bad extra, such as one that is not a SonContent, ends the activity with the
			// invalid-parameters toast.
			content = (SonContent) getIntent().getSerializableExtra("PARAM_CONTENT");
			contentType = getIntent().getStringExtra("PARAM_CONTENT_TYPE");
	    } catch (Throwable th) {
    		Toaster.makeText(this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
    		finish();
    		return;
	    }
	}

 	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops a lookup from reaching its callbacks after the activity is gone.
		if (accountTask != null)
			accountTask.cancel(true);
	}

	public void showProgress(final boolean visible) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				findViewById(R.id.progressOnscreen).setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

 	private void startAccountTask() {
		// Only the newest lookup may share; a second token delivery cancels the first task.
		if (accountTask != null)
			accountTask.cancel(true);

		accountTask = new ShareAccountTask();
		accountTask.execute();
	}

 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
 		super.onActivityResult(requestCode, resultCode, intent);
 		// Hands the result on so that a sign-in begun by fetchToken can complete.
 		signInHelper.onSignInResult(requestCode, Activity.RESULT_OK);
 	};
 	
 	public void shareOrSignIn() {
 		// Campaign share without an account: dismissing the dialog starts sign-in, cancelling it
 		// closes the activity.
 		if (campaignMode && Constants.TWO.equals(content.getUuid()) && AccountUtil.getAccount() == null) {
 			DialogHelper.showMessageWithTexts(this, getString(R.string.propose_market), 
					getString(R.string.propose_to_campaign),
					getString(R.string.sign_in), 
					getString(R.string.cancel), 
					new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							signInHelper.fetchToken();
						}
					},
					new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							finish();
						}
					});
 			return;
 		}
 		
 		// With an account the profile id is added through the token fetch and ShareAccountTask.
 		if (AccountUtil.getAccount() != null) {
 			signInHelper.fetchToken();
 		} else
 			shareContent(contentType, content, null);
 	}

 	@Override
	public void onTextReceived(String token) {
		startAccountTask();
	}
 	
	@Override
	protected void onPause() {
		super.onPause();
   		// A pause ends the activity, so the share flow runs once per launch, from onResume. Without
   		// an account the pause is the sign-in screen, whose account the share then uses.
   		if (AccountUtil.getAccount() != null)
   			finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the return from the sign-in screen.
		shareOrSignIn();
	}
}
