/*
 * Lets a signed-in user enter a coupon code, look up its details from the server and then redeem
 * it. Fetching clears any held coupon and runs FetchCouponTask; the result is stored in coupon and
 * drawn by bindCoupon, which shows the redeem button only when the coupon's error code is 0.
 * Redeeming runs ConsumeCouponTask with the field's text, starts a content refresh and closes the
 * screen once the success message is dismissed. Only one background task is kept in pendingTask,
 * and starting another cancels the previous one, as does leaving the screen. A deep link whose
 * second path segment parses as a long fills the field and starts a fetch from onCreate.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonCoupon;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;
import net.melsafen.jhub.views.Toaster;

public class RegisterCouponActivity extends TaskRootActivity implements TextCallback, View.OnClickListener,
    ReconnectListener {

  private EditText couponCodeField;
  private TextView captionView;
  private TextView descriptionView;
  private TextView statusView;

  /**
   * Last coupon returned by the server, or null when none is shown; bindCoupon reads it to choose
   * between the detail view and the empty entry form.
   */
  private SonCoupon coupon;
  private View consumeButton;
  private View fetchButton;

  protected PlayerDecorator serviceMonitor;

  private ConnectivityWatcher broadcastHelper;

  protected AuthTokenFetcher authManager;
  /**
   * Single slot for whichever fetch or consume task is running, so a new request, back, or
   * destruction can cancel it.
   */
  private ResultTask<Void, Void, ? extends SonSuccess> pendingTask;

  /**
   * Redeems the code on a worker thread with the current auth token; a blocking progress dialog
   * opens in onPreExecute and is closed in both result callbacks.
   */
  private class ConsumeCouponTask extends ResultTask<Void, Void, SonSuccess> {

    private String couponCode;

    public ConsumeCouponTask(String couponCode) {
      this.couponCode = couponCode;
    }

    @Override
    protected SonSuccess doInBackground(Void... params) {
      JHubApi api = JHubServiceClient.parsePublicKey();
      return api.changeCredential(authManager.getAuthToken(), couponCode);
    }

    @Override
    protected void onFailure(SonSuccess result) {
      // Results can arrive after the user has left; returning early avoids showing dialogs on a
      // finishing activity.
      if (isFinishing())
        return;
      showConsumeDialog(false);
      DialogHelper.showSuccessAlert(RegisterCouponActivity.this,
          getString(R.string.register_coupon), result);
    }

    @Override
    protected void onSuccess(SonSuccess result) {
      if (isFinishing())
        return;
      showConsumeDialog(false);
      // Asks the content sync service to refresh, so content granted by the coupon can show up
      // elsewhere in the app.
      ContentSyncTask.start("ACTION_REFRESH");
      DialogHelper.showMessageWithDismiss(RegisterCouponActivity.this,
          getString(R.string.register_coupon), getString(R.string.coupon_consumed_succesfully),
          new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              // The screen closes only once the success message is dismissed, not as soon as the
              // call returns.
              finish();
            }
          });
    }

    @Override
    protected void showWarnings(List<String> messages) {
    }

    @Override
    protected void onPreExecute() {
      showConsumeDialog(true);
    }

  }

  /**
   * Looks up a coupon's details on a worker thread, using the inline spinner rather than a
   * blocking dialog.
   */
  private class FetchCouponTask extends ResultTask<Void, Void, SonCoupon> {

    private String couponCode;

    public FetchCouponTask(String couponCode) {
      this.couponCode = couponCode;
    }

    @Override
    protected SonCoupon doInBackground(Void... params) {
      JHubApi api = JHubServiceClient.parsePublicKey();
      return api.getCoupon(authManager.getAuthToken(), couponCode);
    }

    @Override
    protected void onFailure(SonCoupon result) {
      if (isFinishing())
        return;
      showProgress(false);
      int errorCode = result.getErrorCode();

      // For these two error codes the failed response is still bound as the coupon, so bindCoupon
      // shows its caption and description with the red invalid status and a re-enabled fetch
      // button; every other failure only shows an alert.
      if (errorCode == 150 || errorCode == 151) {
        // show coupon for error message
        RegisterCouponActivity.this.coupon = result;
        bindCoupon();
      } else {
        DialogHelper.showSuccessAlert(RegisterCouponActivity.this, getString(R.string.fetch_coupon),
            result);
      }
    }

    @Override
    protected void onSuccess(SonCoupon result) {
      if (isFinishing())
        return;
      showProgress(false);
      RegisterCouponActivity.this.coupon = result;
      bindCoupon();
    }

    @Override
    protected void showWarnings(List<String> messages) {
    }

    @Override
    protected void onPreExecute() {
      showProgress(true);
    }

  }

  private void showRetryStrip(boolean show, SonSuccess result) {
    ViewUtils.showRetryStrip(this, findViewById(R.id.linRetryStrip), show, result);
  }

  public RegisterCouponActivity() {
    LoggerFactory.getInstance().getLogger("RegisterCouponActivity");
  }

  private void showConsumeDialog(boolean show) {
    if (show) {
      DialogHelper.startProgress(this, getString(R.string.consume_coupon),
          getString(R.string.consume_coupon), false, false, null);
    } else
      DialogHelper.dismissProgress();
  }

  /**
   * With no fetched coupon there is nothing to redeem, so the form is re-bound instead. The redeem
   * button is only visible while bindCoupon has locked the field, so the code re-read here is the
   * one that was fetched.
   */
  private void consumeCoupon() {
    if (coupon == null) {
      bindCoupon();
      return;
    }

    if (pendingTask != null)
      pendingTask.cancel(true);
    pendingTask = new ConsumeCouponTask(couponCodeField.getText().toString().trim());
    pendingTask.execute();
  }

  /**
   * The retry strip is hidden first so an earlier error does not linger; empty or whitespace-only
   * input then shows a toast and starts no request.
   */
  private void fetchCoupon() {
    showRetryStrip(false, null);

    if (couponCodeField.getText() == null
        || couponCodeField.getText().toString().trim().length() == 0) {
      Toaster.makeText(RegisterCouponActivity.this, getString(R.string.null_coupon_number),
          Toast.LENGTH_SHORT).show();
      return;
    }

    if (pendingTask != null)
      pendingTask.cancel(true);
    pendingTask = new FetchCouponTask(couponCodeField.getText().toString().trim());
    pendingTask.execute();

  }

  public void showProgress(boolean show) {
    findViewById(R.id.progressOnscreen).setVisibility(show ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onTextReceived(String text) {
    bindCoupon();
  }

  @Override
  public void refresh() {
    refreshSession();
  }

  /**
   * Sign-in results are passed on so the token fetcher can finish a login it started.
   */
  @Override
  protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
    super.onActivityResult(requestCode, responseCode, intent);
    authManager.onSignInResult(requestCode, responseCode);
  }

  public void refreshSession() {
    authManager.fetchToken();
  }

  protected void setupViews() {
    ((TextView) findViewById(R.id.textTitle)).setText(getString(R.string.register_coupon));
    consumeButton.setOnClickListener(this);
    fetchButton.setOnClickListener(this);
    findViewById(R.id.linTitleAndAccountInfo).setBackgroundResource(R.drawable.transaparent);
  }

  /**
   * Draws the form from coupon. With a coupon, the field locks, fetch hides and the status row
   * appears; icon, caption and description rows show only when their values exist, and the
   * description must also be non-blank. Error code 0 shows a green ready status and the redeem
   * button; any other code reopens the field and fetch button under a red invalid status. With no
   * coupon every detail row and text is cleared. The content container is made visible in both
   * cases.
   */
  protected void bindCoupon() {
    findViewById(R.id.linContent).setVisibility(View.VISIBLE);

    if (coupon != null) {
      couponCodeField.setEnabled(false);

      fetchButton.setVisibility(View.GONE);
      findViewById(R.id.linStatus).setVisibility(View.VISIBLE);
      if (coupon.getAssetId() != null) {
        findViewById(R.id.linIcon).setVisibility(View.VISIBLE);
        StoreThumbView thumbView = (StoreThumbView) findViewById(R.id.imgThumbCoupon);
        LazyPictureDrawable pictureDownloadTask = thumbView.getLazyPicture();
        // Reuses the thumbnail's existing image loader when it has one, otherwise creates a
        // rounded one.
        if (pictureDownloadTask == null)
          pictureDownloadTask = new RoundedPicture();
        pictureDownloadTask.loadByIdAndType(coupon.getAssetId(), 4);

        thumbView.setImageAndBackground(pictureDownloadTask, R.drawable.bg_content);
        thumbView.postInvalidate();
      } else
        findViewById(R.id.linIcon).setVisibility(View.GONE);
      if (coupon.getCaption() != null) {
        findViewById(R.id.linCaption).setVisibility(View.VISIBLE);
        captionView.setText(TextFormatter.format(coupon.getCaption()));
      } else {
        findViewById(R.id.linCaption).setVisibility(View.GONE);
        captionView.setText("");
      }

      if (coupon.getDescription() != null && coupon.getDescription().trim().length() > 0) {
        findViewById(R.id.linDescription).setVisibility(View.VISIBLE);
        descriptionView.setText(TextFormatter.format(coupon.getDescription()));
      } else {
        findViewById(R.id.linDescription).setVisibility(View.GONE);
        descriptionView.setText("");
      }

      if (coupon.getErrorCode() == 0) {
        statusView.setText(R.string.coupon_ready);
        statusView.setTextColor(Color.parseColor("#58a101"));
        consumeButton.setVisibility(View.VISIBLE);
      } else {
        fetchButton.setVisibility(View.VISIBLE);
        couponCodeField.setEnabled(true);
        couponCodeField.setBackgroundResource(R.drawable.edit_text_bg);
        statusView.setText(getString(R.string.invalid_coupon));
        statusView.setTextColor(Color.RED);
        consumeButton.setVisibility(View.GONE);
      }

    } else {
      findViewById(R.id.linStatus).setVisibility(View.GONE);
      findViewById(R.id.linIcon).setVisibility(View.GONE);
      findViewById(R.id.linDescription).setVisibility(View.GONE);
      fetchButton.setVisibility(View.VISIBLE);
      couponCodeField.setEnabled(true);
      couponCodeField.setBackgroundResource(R.drawable.edit_text_bg);
      statusView.setText("");
      descriptionView.setText("");
      captionView.setText("");
      consumeButton.setVisibility(View.GONE);
    }
    // Padding is set last on every bind, after the background may have been replaced above.
    couponCodeField.setPadding(5, 5, 5, 5);
  }

  @Override
  public void onBackPressed() {
    if (pendingTask != null)
      pendingTask.cancel(true);
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    // Fetch drops the held coupon and resets the form before asking, so old details never sit
    // beside a new lookup.
    if (v.equals(fetchButton)) {
      coupon = null;
      bindCoupon();
      fetchCoupon();
    } else if (v.equals(consumeButton)) {
      bindCoupon();
      consumeCoupon();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    // These helpers are created before super.onCreate, so they already exist while the base
    // class's creation runs.
    authManager = new AuthTokenFetcher(this);
    broadcastHelper = new ConnectivityWatcher(this);

    super.onCreate(savedInstanceState);

    setTheme(R.style.global);

    ActivityThemeHelper.applyTranslucentStatus(this);

    setContentView(R.layout.register_coupon_activity);

    serviceMonitor = new PlayerDecorator(this);

    descriptionView = (TextView) findViewById(R.id.textDescription);
    captionView = (TextView) findViewById(R.id.textCaption);
    statusView = (TextView) findViewById(R.id.textStatus);
    couponCodeField = (EditText) findViewById(R.id.editCouponCode);

    consumeButton = findViewById(R.id.btnConsumeCoupon);
    fetchButton = findViewById(R.id.btnFetchCouponDetails);

    findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
    findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    setupViews();

    // The second path segment must parse as a long, and the round trip through Long drops leading
    // zeros: a segment of 00123 puts 123 in the field. Any parse or index failure is swallowed and
    // the form stays empty.
    Uri parsedLink = ViewUtils.normalizeUri(getIntent().getData());
    if (parsedLink != null) {
      try {
        couponCodeField.setText(String.valueOf(Long.parseLong(parsedLink.getPathSegments().get(1))));
        coupon = null;
        bindCoupon();
        fetchCoupon();
      } catch (Exception e) {
      }

    }

  }

  @Override
  protected void onDestroy() {
    // Cancelling first keeps a late result from reaching a destroyed activity.
    if (pendingTask != null)
      pendingTask.cancel(true);
    super.onDestroy();
    serviceMonitor = null;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Undoes the registrations made in onResume, keeping the two paired.
    broadcastHelper.unregister(this);
    serviceMonitor.unregisterReceivers();
  }

  @Override
  protected void onResume() {
    super.onResume();
    broadcastHelper.register(this);
    serviceMonitor.registerReceivers();
    // The token is fetched again on every resume.
    refreshSession();
  }

}
