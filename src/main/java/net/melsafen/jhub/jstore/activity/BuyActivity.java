/*
 * Runs a purchase screen that lists the signed-in user's details, their wallets and one buy button
 * per payment method the server offers, then carries out the chosen payment. On resume, loadData
 * checks the app version, then continuePayment leads on to the account info (SignTask) and the
 * payment methods (PaymentMethodsTask), and showContent rebuilds the list from the cached sign and
 * paymentMethods. A button click usually creates a factor on the server (FactorTask), and the
 * stored paymentType decides which follow-up task or action uses the returned factorId. All
 * background work shares the single currentTask slot, and each starter cancels the task already
 * there before it begins a new one. Bank pages, sign-in, coupons and the dialer are opened for a
 * result, and onActivityResult either clears the cache for a reload or finishes the screen.
 */
package net.melsafen.jhub.jstore.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.download.http.CacheUtils;
import app.download.logging.LoggerFactory.Logger;
import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonFactor;
import net.melsafen.jhub.json.SonPaymentMethod;
import net.melsafen.jhub.json.SonPaymentMethodList;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.json.SonVersionList;
import net.melsafen.jhub.json.SonWallet;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.service.JSonService;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.UssdCodeUtil;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

/**
 * Subclasses supply the item being bought (getItemId, getItemType), the content row
 * (createContentHolder), credit checks, the DARIC flow and retryPayment; the base class drives the
 * loading, the list and the payment steps.
 */
public abstract class BuyActivity extends TaskRootActivity implements TextCallback, ReconnectListener {

    public abstract void initViews();

    /**
     * One row of the buy list; itemType is one of the four constants below and decides which
     * holder the adapter creates, and only the fields that fit that type are set.
     */
    private class BuyItem {
        /**
         * Used directly as RecyclerView view types; onCreateViewHolder handles each of these four
         * values and returns null for any other.
         */
        static final int WALLET_ROW = 18;
        static final int DESC_ROW = 19;
        static final int CONTENT = 20;
        static final int METHOD = 21;

        private int itemType;
        private String title;
        private String value;
        private SonPaymentMethod paymentMethod;
        private SonWallet wallet;

        public BuyItem(int itemType, String title, String value) {
            this.itemType = itemType;
            this.title = title;
            this.value = value;
        }

        public BuyItem(int itemType, SonPaymentMethod paymentMethod, SonWallet wallet) {
            this.itemType = itemType;
            this.paymentMethod = paymentMethod;
            this.wallet = wallet;
        }

        public BuyItem(int itemType, SonWallet wallet) {
            this.itemType = itemType;
            this.wallet = wallet;
        }

        public BuyItem(int itemType, SonPaymentMethod paymentMethod) {
            this.itemType = itemType;
            this.paymentMethod = paymentMethod;
        }

        public BuyItem(int itemType) {
            this.itemType = itemType;
        }

        public SonPaymentMethod getPaymentMethod() {
            return paymentMethod;
        }

        public String getTitle() {
            return title;
        }

        public int getType() {
            return itemType;
        }

        public String getValue() {
            return value;
        }

        public SonWallet getWallet() {
            return wallet;
        }
    }

    /**
     * Two-column label/value row; rebuild uses it for the username and full-name rows, and
     * WalletRowHolder reuses its views.
     */
    public class DescRowHolder extends BaseViewHolder {
        protected TextView titleView;
        protected TextView valueView;

        public DescRowHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            valueView = (TextView) itemView.findViewById(R.id.value);
        }

        public void bind(BuyItem item) {
            titleView.setText(item.getTitle());
            valueView.setText(item.getValue());
        }
    }

    /**
     * Holder for the single CONTENT row; its methods are hooks for subclasses, since by default
     * bindContent does nothing and bindTypeView hides whatever view it is given.
     */
    public class ContentViewHolder extends BaseViewHolder {
        protected TextView titleView;
        protected TextView typeView;
        protected TextView amountView;
        protected TextView amountTitleView;
        protected TextView descView;

        public ContentViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.contentTitle);
            typeView = (TextView) itemView.findViewById(R.id.contentType);

            amountView = (TextView) itemView.findViewById(R.id.textAmount);

            amountTitleView = (TextView) itemView.findViewById(R.id.amountTitle);

            descView = (TextView) itemView.findViewById(R.id.contentDesc);
        }

        public void bindContent() {
        }

        protected String getAmountLabel() {
            return getString(R.string.amount_dotted);
        }

        protected void bindTypeView(TextView textView) {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Extends DescRowHolder, so the adapter's instanceof DescRowHolder check also matches it; the
     * bind call dispatches to this override either way.
     */
    public class WalletRowHolder extends DescRowHolder {
        public WalletRowHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(BuyItem item) {
            // Builds the title as the rial_cash text, a space, the wallet name and a colon, and
            // builds the value as the formatted credit followed by the toman label.
            titleView.setText(getString(R.string.rial_cash).concat(" ").concat(item.getWallet().getName())
                    .concat(":"));
            valueView.setText(TextFormatter.format(ViewUtils.formatAmount(item.getWallet().getCredit())).concat(" ")
                    .concat(getString(R.string.toman)));
        }
    }

    /**
     * Buy button for one payment method; item is replaced on every bind because RecyclerView
     * recycles holders, and onClick reads the item that was bound last.
     */
    private class MethodViewHolder extends BaseViewHolder implements View.OnClickListener {

        private BuyItem item;
        private Button buyButton;

        public MethodViewHolder(View itemView) {
            super(itemView);
            buyButton = (Button) itemView.findViewById(R.id.btnBuy);
        }

        /**
         * Takes the server caption for the method and fills its placeholder with the wallet name
         * for WALLET, the formatted MTN number when the account's MTN number is verified, or an
         * empty string otherwise; any method not listed here gets an empty caption.
         */
        private String buildCaption() {
            String caption = "";
            switch (item.getPaymentMethod().getMethod()) {
                case "WALLET":
                    caption = item.getPaymentMethod().getCaption();
                    caption = fillPlaceholders(caption, Collections.singletonList(item.getWallet().getName()));
                    break;
                case "MTN":
                    // All three checks are needed because getMtnVerify returns a Boolean that may
                    // be null, and unboxing null would throw.
                    if (sign != null && sign.getMtnVerify() != null && sign.getMtnVerify()
                            && sign.getMtnNum() != null) {
                        caption = item.getPaymentMethod().getCaption();
                        caption = fillPlaceholders(caption, Collections.singletonList(TextFormatter.format(
                                sign.getMtnNum())));
                    } else {
                        caption = item.getPaymentMethod().getCaption();
                        caption = fillPlaceholders(caption, Collections.singletonList(""));
                    }
                    break;
                case "IPG":
                case "IPS":
                case "USSD":
                case "DARIC":
                    caption = item.getPaymentMethod().getCaption();
                    caption = fillPlaceholders(caption, Collections.singletonList(""));
                    break;
            }
            return caption;
        }

        /**
         * Replaces each "${n}" with params.get(n); every caller passes a one-element list, so only
         * index 0 can be served. For example, "Pay from ${0}" with ["Main"] gives "Pay from Main".
         */
        private String fillPlaceholders(String caption, List<String> params) {

            Pattern regex = Pattern.compile("[$][{][0-9]+[}]");
            Matcher m = regex.matcher(caption);
            StringBuffer resultString = new StringBuffer();
            boolean result = m.find();
            while (result) {

                String find = m.group(0);

                // Removes the leading "${" and the trailing "}" so only the digits are left, e.g.
                // "${0}" becomes "0".
                String index = find.substring(2, find.length() - 1);
                int i = Integer.parseInt(index);
                m.appendReplacement(resultString, params.get(i));
                result = m.find();

            }
            m.appendTail(resultString);
            // If the whole caption was one placeholder and it was replaced with "", the result is
            // empty, and the raw caption (e.g. "${0}") is returned instead.
            return resultString.length() > 0 ? resultString.toString() : caption;
        }

        public void bind(BuyItem item, boolean showProgress) {
            this.item = item;
            buyButton.setText(buildCaption());
            // showProgress actually means "enabled": setLoading(true) passes false here, so every
            // buy button is disabled while a request is running.
            buyButton.setEnabled(showProgress);

            buyButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Stored before any branch because PurchaseTask later reads the wallet of this item on
            // its background thread.
            selectedItem = item;

            // With no account, only MTN goes on (straight to onReadyToPay); every other method
            // first opens sign-in. With an account, every case except unverified MTN returns
            // inside the switch.
            if (AccountUtil.getAccount() == null) {
                if (!item.getPaymentMethod().getMethod().equals("MTN")) {
                    openSignIn();
                    return;
                }
            } else
                switch (item.getPaymentMethod().getMethod()) {
                    case "IPG":
                        startBankPayment("BANK");
                        return;
                    case "IPS":
                        startBankPayment("IPS");
                        return;
                    case "WALLET":
                        // When the subclass says the wallet credit is not enough, the coupons
                        // screen for that wallet type opens instead of creating a CREDIT factor.
                        if (canPayWithCredit(item.getWallet(), true)) {
                            loadPaymentType("CREDIT");
                        } else
                        {
                            openCoupons(item.getWallet().getTypeId());
                        }
                        return;
                    case "MTN":
                        // A verified MTN number starts the phone-permission flow, which ends in an
                        // MTN factor; otherwise the switch breaks out and onReadyToPay runs.
                        if (sign != null && sign.getMtnVerify() != null && sign.getMtnVerify() &&
                                sign.getMtnNum() != null) {
                            requestPhonePermission();
                            return;
                        }
                        break;
                    case "USSD":
                        loadPaymentType("USSD");
                        return;
                    case "DARIC":
                        startDaricPayment();
                        return;
                    default:
                        return;
                }


            // Reached only for MTN: either there is no account, or there is one and the MTN number
            // is not verified.
            onReadyToPay();
        }
    }

    /**
     * Adapter over the items list; rebuild is the only method that fills that list, and
     * showProgress is passed to every method button when it is bound.
     */
    public class BuyAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        protected List<BuyItem> items = new ArrayList<>();
        private boolean showProgress;

        public BuyAdapter(Context context) {
        }

        @Override
        public void onBindViewHolder(BaseViewHolder contentHolder, int position) {
            // WalletRowHolder is checked first because it is also a DescRowHolder; a
            // ContentViewHolder is bound only when createContentHolder returned one.
            if (contentHolder instanceof WalletRowHolder) {
                ((WalletRowHolder) contentHolder).bind(items.get(position));
            } else if (contentHolder instanceof DescRowHolder) {
                ((DescRowHolder) contentHolder).bind(items.get(position));
            } else if (contentHolder instanceof ContentViewHolder) {
                ((ContentViewHolder) contentHolder).bindContent();
            } else if (contentHolder instanceof MethodViewHolder) {
                ((MethodViewHolder) contentHolder).bind(items.get(position), showProgress);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder contentHolder = null;
            View currentView;
            switch (viewType) {
                case BuyItem.DESC_ROW:
                    currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_buy_des, parent,
                            false);
                    contentHolder = new DescRowHolder(currentView);
                    break;
                case BuyItem.CONTENT:
                    currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_buy_content, parent,
                            false);
                    // The content row's layout is fixed here, but the holder comes from the
                    // subclass, so its type may not be ContentViewHolder.
                    contentHolder = createContentHolder(currentView);
                    break;
                case BuyItem.METHOD:
                    currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_buy_btn, parent, false);
                    contentHolder = new MethodViewHolder(currentView);
                    break;
                case BuyItem.WALLET_ROW:
                    currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_buy_des, parent, false);
                    contentHolder = new WalletRowHolder(currentView);
                    break;

            }

            return contentHolder;
        }

        /**
         * Redraws every row, so each method button picks up the new enabled state.
         */
        public void setShowProgress(boolean showProgress) {
            this.showProgress = showProgress;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType();
        }

        /**
         * Rows are added in a fixed order: username, full name if it is not blank, one row per
         * wallet, the content row, and then the method buttons. The whole sign part is skipped
         * when sign is null, and paymentMethods must not be null when this runs.
         */
        public void rebuild() {
            items.clear();

            if (sign != null) {
                BuyItem email = new BuyItem(BuyItem.DESC_ROW, getString(R.string.username_dotted), sign.getUserName());
                items.add(email);

                // Null names are replaced with "" on the shared sign object itself, so the
                // concatenation below never yields the text "null".
                if (sign.getFirstName() == null) {
                    sign.setFirstName("");
                }

                if (sign.getLastName() == null) {
                    sign.setLastName("");
                }

                String name = sign.getFirstName() + " " + sign.getLastName();

                // With both names empty the string is a single space, which trims to length 0, so
                // no name row is added.
                if (name.trim().length() > 0) {
                    BuyItem nameItem = new BuyItem(BuyItem.DESC_ROW, getString(R.string.name_dotted), name);
                    items.add(nameItem);
                }

                // Expects getWallets to return a list whenever sign is set; the loop would throw
                // on null.
                for (SonWallet wallet : sign.getWallets()) {
                    BuyItem walletItem = new BuyItem(BuyItem.WALLET_ROW, wallet);
                    items.add(walletItem);
                }
            }

            BuyItem content = new BuyItem(BuyItem.CONTENT);
            items.add(content);

            if (paymentMethods.getPaymentMethods() != null) {
                for (SonPaymentMethod method : paymentMethods.getPaymentMethods()) {
                    // Drops any method whose name is not in paymentMethodNames; the buttons keep
                    // the server's order, not the order of that array.
                    if (!Arrays.asList(paymentMethodNames).contains(method.getMethod())) {
                        continue;
                    }

                    // WALLET becomes one button per wallet in the method list's own wallets, so
                    // with two wallets there are two WALLET buttons, each carrying its own wallet.
                    if (method.getMethod().equals("WALLET")) {
                        if (paymentMethods.getWallets() != null) {
                            for (SonWallet wallet : paymentMethods.getWallets()) {
                                BuyItem methodItem = new BuyItem(BuyItem.METHOD, method, wallet);
                                items.add(methodItem);
                            }
                        }
                    } else {
                        BuyItem methodItem = new BuyItem(BuyItem.METHOD, method);
                        items.add(methodItem);
                    }
                }
            }
            notifyDataSetChanged();
        }

    }

    protected abstract BaseViewHolder createContentHolder(View currentView);

    /**
     * Method names this screen can handle; rebuild shows a button only for these, and onClick and
     * buildCaption switch on the same strings.
     */
    public static final String[] paymentMethodNames = {"WALLET", "MTN", "IPG", "IPS", "USSD", "DARIC"};

    protected AuthTokenFetcher resultHandler;

    protected ActivityThemeHelper actionBar;

    private ConnectivityWatcher receiver;

    protected PlayerDecorator billingHelper;

    /**
     * Cached account info and method list; loadData, loadSign and loadPaymentMethods skip the
     * network when both are set, and onActivityResult clears them to force a reload.
     */
    protected SonSign sign;
    protected SonPaymentMethodList paymentMethods;

    /**
     * Set by FactorTask on success and read by the payment tasks and the USSD dialer that follow
     * it.
     */
    private Long factorId;
    /**
     * The payment kind of the last createFactor call; FactorTask's onSuccess and the retry in
     * showFactorError both read it.
     */
    private String paymentType;

    private BuyItem selectedItem;

    protected String developerPayload;

    protected Integer delayPayment;
    protected Boolean autoRetry;

    protected String sellerPackage;

    /**
     * The one running background task; every starter cancels the old one before replacing it, so
     * callbacks from a superseded request are meant to stop.
     */
    protected ResultTask<Object, Void, ? extends SonSuccess> currentTask;

    Logger logger = LoggerFactory.getInstance().getLogger("BuyActivity");

    /**
     * Shows the retry strip and makes a tap hide it and call retryPayment; each strip helper
     * replaces the same view's listener, so the strip shown last decides what a tap does.
     */
    protected void showErrorStrip(SonSuccess sonSuccess) {
        setRetryStrip(true, sonSuccess);

        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
                retryPayment();
            }
        });
    }

    protected void setRetryStrip(boolean showRetryStrip, SonSuccess response) {
        ViewUtils.showRetryStrip(BuyActivity.this, findViewById(R.id.linRetryStrip), showRetryStrip, response);
    }

    /**
     * Turns the loading state on or off: the on-screen progress is shown while loading and the buy
     * buttons are disabled through the adapter's inverted flag.
     */
    public void setLoading(boolean value) {
        getRecyclerAdapter().setShowProgress(!value);

        findViewById(R.id.progressOnscreen).setVisibility(value ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onTextReceived(String value) {
        retryPayment();
    }

    @Override
    public void refresh() {
        loadData();
    }

    /**
     * Pays from a wallet using the created factor; WalletPayTask and CreditPayTask reuse its
     * pre-execute and success steps and change only the server call and the failure dialog.
     */
    private class PurchaseTask extends ResultTask<Object, Void, SonSuccess> {

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected SonSuccess doInBackground(Object... params) {
            // Expects selectedItem to carry a wallet; the CREDIT factor that leads here is only
            // requested from a WALLET button click.
            return JHubServiceClient.parsePublicKey().addMember(resultHandler.getAuthToken(),
                    selectedItem.getWallet().getTypeId(), factorId, getItemType());
        }

        @Override
        protected void showWarnings(List<String> warnings) {

        }

        @Override
        protected void onSuccess(SonSuccess errorResponse) {
            if (isFinishing())
                return;

            setLoading(false);

            // Shows the server's errorDetail text if it is present and non-empty, and otherwise
            // the generic buy-done message.
            DialogHelper.showMessageWithDismiss(BuyActivity.this, getString(R.string.success), errorResponse
                    .getErrorDetail() != null && errorResponse.getErrorDetail().length() > 0 ? errorResponse
                    .getErrorDetail() : getString(R.string.buy_done), new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Only when the dialog is dismissed is the new-purchase flag returned to the
                    // caller, onPurchaseDone called and the screen closed.
                    Intent data = new Intent();
                    data.putExtra("RESPONSE_INAPP_NEW_PURCHASE", true);
                    setResult(RESULT_OK, data);
                    onPurchaseDone();
                    finish();
                }

            });
        }

        @Override
        protected void onFailure(SonSuccess errorResponse) {
            if (isFinishing())
                return;

            setLoading(false);

            // A response with detail text shows a plain alert; one without it offers Retry, and
            // dismissing that dialog calls startPurchase again.
            if (errorResponse.getErrorDetail() != null) {
                DialogHelper.showSuccessAlert(BuyActivity.this, getString(R.string.error), errorResponse);
            } else {
                showPurchaseError(errorResponse);
            }
        }
    }

    /**
     * Retry and Cancel both dismiss the dialog, and the dismiss listener always restarts the
     * purchase task.
     */
    private void showPurchaseError(final SonSuccess errorResponse) {
        DialogHelper.showMessageWithTexts(BuyActivity.this, getString(R.string.error),
                ViewUtils.getErrorMessage(BuyActivity.this, errorResponse), getString(R.string.retry),
                getString(R.string.cancel), new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        startPurchase();
                    }

                }, null);
    }

    private void startPurchase() {
        setRetryStrip(false, null);

        if (currentTask != null)
            currentTask.cancel(true);
        // Clears the retry strip, cancels whatever task is running, then starts a fresh
        // PurchaseTask.
        currentTask = new PurchaseTask();

        currentTask.execute();
    }

    /**
     * Used after a DARIC factor is created; sends only the factor id and item type, without a
     * wallet type.
     */
    private class WalletPayTask extends PurchaseTask {
        @Override
        protected SonSuccess doInBackground(Object... params) {
            return JHubServiceClient.parsePublicKey().addRecord(resultHandler.getAuthToken(), factorId, getItemType());
        }

        @Override
        protected void onFailure(SonSuccess errorResponse) {
            setLoading(false);

            if (errorResponse.getErrorDetail() != null) {
                DialogHelper.showSuccessAlert(BuyActivity.this, getString(R.string.error), errorResponse);
            } else {
                showWalletError(errorResponse);
            }
        }
    }

    /**
     * Used after an MTN factor is created; failures with detail go to the optional alert variant
     * with its flag set to true.
     */
    private class CreditPayTask extends PurchaseTask {
        @Override
        protected SonSuccess doInBackground(Object... params) {
            return JHubServiceClient.parsePublicKey().removeRecord(resultHandler.getAuthToken(), factorId, getItemType());
        }

        @Override
        protected void onFailure(SonSuccess errorResponse) {
            setLoading(false);

            if (errorResponse.getErrorDetail() != null) {
                DialogHelper.showSuccessAlertOptional(BuyActivity.this, getString(R.string.error), errorResponse, true);
            } else {
                showCreditError(errorResponse);
            }
        }
    }

    private void showWalletError(final SonSuccess errorResponse) {
        DialogHelper.showMessageWithTexts(BuyActivity.this, getString(R.string.error),
                ViewUtils.getErrorMessage(BuyActivity.this, errorResponse), getString(R.string.retry),
                getString(R.string.cancel), new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        startWalletPay();
                    }

                }, null);
    }


    private void showCreditError(final SonSuccess errorResponse) {
        DialogHelper.showMessageWithTexts(BuyActivity.this, getString(R.string.error),
                ViewUtils.getErrorMessage(BuyActivity.this, errorResponse), getString(R.string.retry),
                getString(R.string.cancel), new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        startCreditPay();
                    }

                }, null);
    }

    private void startWalletPay() {
        setRetryStrip(false, null);

        if (currentTask != null)
            currentTask.cancel(true);
        currentTask = new WalletPayTask();

        currentTask.execute();
    }

    private void startCreditPay() {
        setRetryStrip(false, null);

        if (currentTask != null)
            currentTask.cancel(true);
        currentTask = new CreditPayTask();

        currentTask.execute();
    }


    /**
     * Opens the dialer with the ussd code built from the given factor id
     */
    private void dialUssd(Long ussdBody) {
        // The dialer is started for request code 152, and on return onActivityResult treats that
        // code as "other" and finishes the screen; any failure to start it is only logged.
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + UssdCodeUtil.buildUssdCode(ussdBody)));
            startActivityForResult(intent, 152);
        } catch (Exception e) {
            logger.error("unable to start dial activity", e);
        }
    }

    private void createFactor(String paymentType, Object param) {
        setRetryStrip(false, null);

        if (currentTask != null)
            currentTask.cancel(true);

        // paymentType is set before the task starts, since FactorTask's onSuccess reads this field
        // to pick the next step.
        this.paymentType = paymentType;
        currentTask = new FactorTask();

        if (param != null)
            currentTask.execute(param);
        else
            currentTask.execute();
    }

    /**
     * Creates the server factor for the stored paymentType, then dispatches on it: MTN goes to
     * CreditPayTask, CREDIT to PurchaseTask, DARIC to WalletPayTask and USSD to the dialer.
     */
    private class FactorTask extends ResultTask<Object, Void, SonFactor> {
        @Override
        protected void onSuccess(SonFactor sonFactor) {
            if (isFinishing())
                return;

            // Stored before dispatch because each follow-up task reads factorId in its own
            // background work.
            factorId = sonFactor.getFactorId();


            switch (paymentType) {
                case "MTN":
                    startCreditPay();
                    break;
                case "CREDIT":
                    startPurchase();
                    break;
                case "DARIC":
                    startWalletPay();
                    break;
                case "USSD":
                    dialUssd(factorId);
                    break;
            }
        }

        @Override
        protected void showWarnings(List<String> warnings) {

        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected SonFactor doInBackground(Object... params) {
            // The "UpdateDeviceInfo" parameter comes only from updateDeviceInfo after the phone
            // permission is granted; it runs a server call before the factor is requested.
            if (params != null && params.length > 0 && params[0] != null && params[0].equals("UpdateDeviceInfo")) {
                SonSuccess response = JHubServiceClient.parsePublicKey().deleteItem(resultHandler.getAuthToken());
                // A null or zero error code counts as success: cookies, cache and cloud messaging
                // are reset, and control then falls through to the normal factor request.
                if (response.getErrorCode() == null || response.getErrorCode() == 0) {
                    AccountUtil.clearCookies();
                    CacheUtils.clear();
                    CloudMessagingHelper.initCloudMessaging();

                } else {
                    logger.warn("update device info error code is  " + response.getErrorCode());
                    // On failure the SonSuccess is turned into a SonFactor by a Gson round-trip,
                    // so its error fields are kept and no factor request is made.
                    return JSonService.gson().fromJson(JSonService.gson().toJson(response), SonFactor.class);
                }
            }
            return JHubServiceClient.parsePublicKey().getFactor(resultHandler.getAuthToken(), getItemId(), getItemType(),
                    sellerPackage, paymentType, developerPayload, delayPayment);
        }

        @Override
        protected void onFailure(SonFactor errorResponse) {
            if (isFinishing())
                return;

            setLoading(false);

            // When the factor error has detail, dismissing the alert closes the whole screen;
            // otherwise a retry dialog calls loadPaymentType with the same paymentType.
            if (errorResponse.getErrorDetail() != null) {
                DialogHelper.showSuccessAlertWithDismiss(BuyActivity.this, getString(R.string.error), errorResponse,
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
            } else {
                showFactorError(errorResponse);
            }
        }
    }

    private void showFactorError(final SonFactor errorResponse) {
        DialogHelper.showMessageWithTexts(BuyActivity.this, getString(R.string.error),
                ViewUtils.getErrorMessage(BuyActivity.this, errorResponse), getString(R.string.retry),
                getString(R.string.cancel), new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        loadPaymentType(paymentType);
                    }

                }, null);
    }


    /**
     * The parameter is the payment type string, such as "CREDIT", "USSD" or "MTN", not a flag.
     */
    protected void loadPaymentType(String payWithSms) {
        createFactor(payWithSms, null);
    }

    /**
     * Loads the methods for getItemId with the current token; on success it stores them and
     * redraws the list through showContent.
     */
    private class PaymentMethodsTask extends ResultTask<Object, Void, SonPaymentMethodList> {
        @Override
        protected void onSuccess(SonPaymentMethodList result) {
            if (isFinishing())
                return;

            setLoading(false);
            paymentMethods = result;
            showContent();
        }

        @Override
        protected void showWarnings(List<String> warnings) {

        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected SonPaymentMethodList doInBackground(Object... params) {
            return JHubServiceClient.parsePublicKey().listPaymentMethods(resultHandler.getAuthToken(), getItemId());
        }

        @Override
        protected void onFailure(SonPaymentMethodList errorResponse) {
            if (isFinishing())
                return;

            setLoading(false);

            if (errorResponse.getErrorDetail() != null) {
                DialogHelper.showSuccessAlert(BuyActivity.this, getString(R.string.error), errorResponse);
            } else {
                showMethodsStrip(errorResponse);
            }
        }
    }

    /**
     * Sets the shared retry strip so that a tap reloads the payment methods only.
     */
    private void showMethodsStrip(SonSuccess errorResponse) {
        setRetryStrip(true, errorResponse);

        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
                loadPaymentMethods();
            }
        });
    }

    /**
     * Returns false and shows the upgrade alert when the installed version is older than the latest one.
     */
    private boolean checkVersion(SonVersionList versionList) {
        // Returns true when the server list is missing, empty or has no first version code;
        // compares the installed versionCode with the first entry only; any exception counts as
        // out of date and shows the alert.
        boolean upToDate;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);

            if (versionList.getVersions() == null || versionList.getVersions().size() <= 0 || versionList.getVersions().get(0) == null || versionList.getVersions().get(0).getVersionCode() == null) {
                return true;
            }
            // For example, an installed code of 41 against a listed code of 42 gives false, and 42
            // against 42 gives true.
            upToDate = info.versionCode >= versionList.getVersions().get(0).getVersionCode();
        } catch (Exception ex) {
            upToDate = false;
        }

        View alert = findViewById(R.id.linAlertVersionUpgrade);
        if (!upToDate) {
            alert.setVisibility(View.VISIBLE);

            // show alert, hide sign items and go to parshub update
            findViewById(R.id.linSigninSection).setVisibility(View.GONE);
            getRecyclerView().setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textAlertVersionUpgrade)).setText(getString(R.string.alert_upgrade_before_buy)
                    .concat("\n").concat(getString(R.string.alert_upgrade_before_buy2)));

            // on click on this button opens parshub content
            findViewById(R.id.btnGotoParshubContent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the store's own content page for Constants.PACKAGE_APP and closes this
                    // screen, so the purchase has to be started again afterwards.
                    Intent nIntent = ViewUtils.createContentIntent(BuyActivity.this, "APP", Constants.PACKAGE_APP, null,
                            null, null, null, null, getString(R.string.parshub), 43401L, null, null, null);
                    ViewUtils.startWithTransition(BuyActivity.this, nIntent, null);
                    finish();
                }
            });
        } else {
            alert.setVisibility(View.GONE);
        }

        return upToDate;
    }


    /**
     * First step of loadData: an up-to-date app goes on to continuePayment; otherwise only the
     * loading state is turned off and the upgrade alert stays shown.
     */
    private class VersionCheckTask extends ResultTask<Object, Void, SonVersionList> {
        @Override
        protected void onSuccess(SonVersionList result) {
            if (isFinishing())
                return;

            // checkVersion also updates the views, so it has to run on this UI callback and not in
            // doInBackground.
            boolean upToDate = checkVersion(result);
            if (upToDate) {
                continuePayment();
            } else {
                setLoading(false);
            }
        }

        @Override
        protected void showWarnings(List<String> warnings) {

        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected SonVersionList doInBackground(Object... params) {
            return JHubServiceClient.parsePublicKey().listVersions(Constants.PACKAGE_APP);
        }

        @Override
        protected void onFailure(SonVersionList errorResponse) {
            if (isFinishing())
                return;

            setLoading(false);

            if (errorResponse.getErrorDetail() != null) {
                DialogHelper.showSuccessAlert(BuyActivity.this, getString(R.string.error), errorResponse);
            } else {
                showRefreshStrip(errorResponse);
            }
        }
    }

    /**
     * Fetches the account info for the current token, caches it in sign, then chains on to
     * loadPaymentMethods.
     */
    private class SignTask extends ResultTask<Object, Void, SonSign> {
        @Override
        protected void onSuccess(SonSign sonSign) {
            if (isFinishing())
                return;

            sign = sonSign;
            loadPaymentMethods();
        }

        @Override
        protected void showWarnings(List<String> warnings) {

        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected SonSign doInBackground(Object... params) {
            return JHubServiceClient.parsePublicKey().getSignOf(resultHandler.getAuthToken());
        }

        @Override
        protected void onFailure(SonSign errorResponse) {
            if (isFinishing())
                return;

            setLoading(false);

            if (errorResponse.getErrorDetail() != null) {
                DialogHelper.showSuccessAlert(BuyActivity.this, getString(R.string.error), errorResponse);
            } else {
                showSignStrip(errorResponse);
            }
        }
    }

    /**
     * Sets the shared retry strip so that a tap reruns the whole chain from the version check.
     */
    private void showRefreshStrip(SonSuccess errorResponse) {
        setRetryStrip(true, errorResponse);

        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
                loadData();
            }
        });
    }

    private void showSignStrip(SonSuccess errorResponse) {
        setRetryStrip(true, errorResponse);

        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
                loadSign();
            }
        });
    }

    /**
     * Asks for READ_PHONE_STATE before an MTN payment; with the permission already granted it goes
     * straight to the MTN factor without the device-info step.
     */
    public void requestPhonePermission() {
        if (PermissionHelper.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            loadPaymentType("MTN");
            return;
        }

        PermissionHelper.requestPermissionOrExplain(this, Manifest.permission.READ_PHONE_STATE,
                getString(R.string.phone_permission), 2544);
    }

    /**
     * Sends the marker parameter that makes FactorTask do the device-info call before requesting
     * the MTN factor.
     */
    public void updateDeviceInfo() {
        createFactor("MTN", "UpdateDeviceInfo");
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2544:
                // A denial with no rationale to show is treated as permanent, so the helper's
                // alternate request path with the same code is used instead of asking again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED && !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    PermissionHelper.requestPermission(this, getString(R.string.phone_permission), 2544);
                    return;

                }

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granting here goes through updateDeviceInfo, unlike the already-granted path
                    // in requestPhonePermission, which skips that step.
                    updateDeviceInfo();
                } else {
                    requestPhonePermission();
                }
                break;
        }
    }

    /**
     * Called by MethodViewHolder for the MTN cases that do not start a factor; empty unless a
     * subclass overrides it.
     */
    public void onReadyToPay() {
    }

    /**
     * Skips the request and only redraws when both caches are filled; otherwise it replaces the
     * current task with a methods load.
     */
    protected void loadPaymentMethods() {
        setRetryStrip(false, null);

        if (sign != null && paymentMethods != null) {
            showContent();
            return;
        }

        if (currentTask != null) {
            currentTask.cancel(true);
        }
        currentTask = new PaymentMethodsTask();

        currentTask.execute();
    }

    public abstract Long getItemId();

    /**
     * Same cache guard as loadPaymentMethods, but it starts from the account info, which chains on
     * to the methods.
     */
    protected void loadSign() {
        setRetryStrip(false, null);

        if (sign != null && paymentMethods != null) {
            showContent();
            return;
        }

        if (currentTask != null) {
            currentTask.cancel(true);
        }
        currentTask = new SignTask();

        currentTask.execute();
    }

    /**
     * Without sign info the sign-in section is shown, but the list is still rebuilt, so the
     * content row and method buttons appear anyway.
     */
    protected void showContent() {
        if (sign == null) {
            findViewById(R.id.linSigninSection).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSignin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSignIn();
                }
            });
        } else {
            findViewById(R.id.linSigninSection).setVisibility(View.GONE);
        }

        // Requires paymentMethods to be set, because rebuild reads it without a null check.
        getRecyclerAdapter().rebuild();
        getRecyclerView().setVisibility(View.VISIBLE);
    }

    /**
     * Assumes setupViews has installed a BuyAdapter; any other adapter would make this cast throw.
     */
    private BuyAdapter getRecyclerAdapter() {
        return (BuyAdapter) getRecyclerView().getAdapter();
    }

    public void showBackButton() {
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        actionBar.bindHeaderButtons();
    }

    /**
     * Request code 23 is one of those that clear the cached sign and methods on return, so
     * onResume reloads them for the new account.
     */
    private void openSignIn() {
        Intent intent = new Intent(this, SignInUpActivity.class);
        startActivityForResult(intent, 23);
    }

    /**
     * IPG buttons pass "BANK" and IPS buttons pass "IPS"; the optional payload, delay and seller
     * package extras are added only when they are set.
     */
    private void startBankPayment(String payType) {
        Intent intent = new Intent(this, BuyBankWebActivity.class);
        intent.putExtra("PARAM_ITEM_ID", getItemId());
        intent.putExtra("PARAM_TYPE", getItemType());
        intent.putExtra("PARAM_PAYMENT", payType);
        // Reads sign without a null check, so this expects the account info to be loaded.
        intent.putExtra("PARAM_CELL_NUMBER", sign.getCellPhoneNo());

        if (developerPayload != null) {
            intent.putExtra("developerPayload", developerPayload);
        }

        if (delayPayment != null) {
            intent.putExtra("delayPayment", delayPayment);
        }

        if (sellerPackage != null) {
            intent.putExtra("sellerAppPackageName", sellerPackage);
        }

        // Code 21 is the only request for which onActivityResult calls onPurchaseDone, and only
        // with RESULT_OK, before finishing.
        startActivityForResult(intent, 21);
    }

    public abstract void onPurchaseDone();

    public abstract String getItemType();

    protected String getTitleText() {
        return getString(R.string.buy);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the token handler first, whatever its request code.
        resultHandler.onSignInResult(requestCode, resultCode);
        // Coupons (20), code 22 and sign-in (23) only clear the caches; the onResume that follows
        // the result then runs loadData from the version check.
        if (requestCode == 20 || requestCode == 22 || requestCode == 23) {
            sign = null;
            paymentMethods = null;
        } else if (requestCode == 2544) {
            if (PermissionHelper.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                updateDeviceInfo();
            } else {
                requestPhonePermission();
                return;
            }
        } else {
            // Every other code, such as the dialer's 152, closes the screen; a bank result of 21
            // with RESULT_OK reports the purchase first.
            if (requestCode == 21 && resultCode == RESULT_OK) {
                onPurchaseDone();
            }
            finish();
        }
    }

    /**
     * Cancels any running request before leaving, so its callbacks are meant to stop rather than
     * update a screen that is closing.
     */
    @Override
    public void onBackPressed() {
        if (currentTask != null)
            currentTask.cancel(true);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Uri linkUrl = ViewUtils.normalizeUri(getIntent().getData());
        if (linkUrl != null) {
            onDeepLink(linkUrl);
        }

        // These helpers are built before setupSession and super.onCreate because setupSession uses
        // actionBar right away.
        actionBar = new ActivityThemeHelper(this);
        resultHandler = new AuthTokenFetcher(this);
        receiver = new ConnectivityWatcher(this);

        // Applies the theme before super.onCreate and setContentView, so it takes effect before
        // any view is created.
        setupSession();

        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("developerPayload")) {
            developerPayload = getIntent().getStringExtra("developerPayload");
        }

        // The subclass hook runs before setContentView, so it must not look up views from this
        // layout.
        initViews();

        setContentView(R.layout.buy_content_activity);

        // Created after the layout is set; onPause and onResume use it to unregister and register
        // receivers.
        billingHelper = new PlayerDecorator(this);

        setupViews();
    }

    public abstract void onDeepLink(Uri linkUrl);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingHelper = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the register calls in onResume, so the receivers are only active while the
        // screen is in the foreground.
        receiver.unregister(this);

        billingHelper.unregisterReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();

        receiver.register(this);

        billingHelper.registerReceivers();

        // Runs on every resume, so returning from sign-in or coupons, whose results clear the
        // caches, triggers a full reload.
        loadData();
    }

    /**
     * Entry point of the loading chain; when both caches are filled it only redraws, and otherwise
     * it starts with the version check.
     */
    private void loadData() {
        setRetryStrip(false, null);

        if (sign != null && paymentMethods != null) {
            showContent();
            return;
        }

        if (currentTask != null)
            currentTask.cancel(true);
        currentTask = new VersionCheckTask();

        currentTask.execute();
    }

    /**
     * Must run after setContentView; it sets the title from getTitleText, installs the BuyAdapter
     * that getRecyclerAdapter casts to, and wires the sign-in button.
     */
    protected void setupViews() {
        ((TextView) findViewById(R.id.textTitle)).setText(getTitleText());

        RecyclerView buyList = getRecyclerView();
        buyList.setHasFixedSize(false);
        buyList.setAdapter(new BuyAdapter(this));

        findViewById(R.id.btnSignin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignIn();
            }
        });

        showBackButton();
    }

    public void setupSession() {
        actionBar.applyTheme();
    }

    public abstract void retryPayment();

    /**
     * A signed-in user goes on to fetch a token through the handler; otherwise control passes to
     * the subclass's retryPayment.
     */
    public void continuePayment() {
        if (AccountUtil.getAccount() != null) {
            resultHandler.fetchToken();
        } else {
            retryPayment();
        }
    }

    public abstract boolean canPayWithCredit(SonWallet selectedWallet, Boolean silent);

    public abstract void startDaricPayment();

    private void openCoupons(Long walletTypeId) {
        String uri = getString(R.string.schemeName) + "://menu/coupons?walletTypeId=" + walletTypeId;
        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), 20);
    }

    /**
     * Looks the list view up on every call instead of keeping a field, so it only works after
     * setContentView.
     */
    private AutofitGridRecyclerView getRecyclerView() {
        return ((AutofitGridRecyclerView) findViewById(R.id.recycler_view));
    }
}
