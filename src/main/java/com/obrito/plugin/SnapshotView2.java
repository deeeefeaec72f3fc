/*
 * Shows an account snapshot: balance, available credit, minimum payment, due date, recent
 * transactions, a make-payment link, a login button and an optional bottom banner. setupViews
 * inflates and styles everything once, then either binds the cached account info from AppSession
 * or asks AppSession to fetch it. The view registers as a state listener so that an ACCOUNT_INFO
 * event rebinds it once the data arrives, and binding also runs again on every attach to the
 * window. bindAccountInfo chooses between a payment-owed and a no-payment layout, then rebuilds
 * the transaction rows from the session's TransactionHistoryAccount.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;

import java.util.List;
import java.util.Random;

public class SnapshotView2 extends RelativeLayout implements StateListener {
    /**
     * Captured once at construction; all reads of account info, transactions and banner groups go
     * through this instance.
     */
    final AppSession dataStore = AppSession.getInstance();
    private TextView updatedText;
    private TextView currentBalanceLabel;
    private TextView currentBalance;
    private TextView availableCreditLabel;
    private TextView availableCredit;
    private TextView minPaymentDueLabel;
    private TextView minPaymentDue;
    private TextView paymentDueDateLabel;
    private TextView paymentDueDate;
    private TextView noPaymentOwedText;
    private TextView transactionsLabel;
    private TextView transactionsError;
    private TextView makePaymentButton;
    private AppCompatButton loginButton;
    private LinearLayout transactionsLayout;
    private View transactionsDivider;
    private final OnClickListener makePaymentClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            PlugInController.getInstance().openMakePayment();
        }
    };

    /**
     * setupViews is protected, so a subclass override runs from this constructor before the
     * subclass's own fields are initialised.
     */
    public SnapshotView2(Context context) {
        super(context);
        setupViews();
    }

    protected void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.sypi_snapshot, this, true);

        this.updatedText = (TextView) findViewById(R.id.updatedText);
        this.currentBalanceLabel = (TextView) findViewById(R.id.currentBalanceLabelText);
        this.currentBalance = (TextView) findViewById(R.id.currentBalanceText);
        this.availableCreditLabel = (TextView) findViewById(R.id.availableCreditLabelText);
        this.availableCredit = (TextView) findViewById(R.id.availableCreditText);
        this.minPaymentDueLabel = (TextView) findViewById(R.id.minPaymentDueLabelText);
        this.minPaymentDue = (TextView) findViewById(R.id.minPaymentDueText);
        this.paymentDueDateLabel = (TextView) findViewById(R.id.paymentDueDateLabelText);
        this.paymentDueDate = (TextView) findViewById(R.id.paymentDueDateText);
        this.noPaymentOwedText = (TextView) findViewById(R.id.noPaymentOwedText);
        this.loginButton = (AppCompatButton) findViewById(R.id.loginButton);
        this.transactionsLabel = (TextView) findViewById(R.id.transactionsLabelText);
        this.transactionsLayout = (LinearLayout) findViewById(R.id.transactionsLayout);
        this.transactionsError = (TextView) findViewById(R.id.transactionsErrorText);
        this.transactionsDivider = findViewById(R.id.transactionsDivider);
        this.makePaymentButton = (TextView) findViewById(R.id.makePaymentButton);

        ThemeColors.applyFontColor(this.updatedText, "font_color");
        ThemeColors.applyFontColor(this.currentBalanceLabel, "font_color");
        ThemeColors.applyFontColor(this.currentBalance, "font_color");
        ThemeColors.applyFontColor(this.availableCreditLabel, "font_color");
        ThemeColors.applyFontColor(this.availableCredit, "font_color");
        ThemeColors.applyFontColor(this.minPaymentDueLabel, "font_color");
        ThemeColors.applyFontColor(this.minPaymentDue, "font_color");
        ThemeColors.applyFontColor(this.paymentDueDateLabel, "font_color");
        ThemeColors.applyFontColor(this.paymentDueDate, "font_color");
        ThemeColors.applyFontColor(this.noPaymentOwedText, "font_color");
        // The login button is the only widget here styled with button colour keys instead of the
        // shared font colour.
        ThemeColors.applyButtonColors(this.loginButton, "act_snapshotlogin_button_color", "act_snapshotlogin_button_text_color");
        ThemeColors.applyFontColor(this.transactionsLabel, "font_color");
        ThemeColors.applyFontColor(this.transactionsError, "font_color");

        this.makePaymentButton.setText(PluginConfig.getInstance().getStringRes("act_makepayment_button_text", R.string.sypi_payments_make_payment));
        // The make-payment link takes its colour from the view-rewards link key.
        ThemeColors.applyLinkColor(this.makePaymentButton, "act_view_rewards_link_text_color");
        this.makePaymentButton.setOnClickListener(makePaymentClickListener);

        this.currentBalanceLabel.setText(PluginConfig.getInstance().getString("act_curbal_label_text"));
        this.availableCreditLabel.setText(PluginConfig.getInstance().getString("act_availCredit_label_text"));
        this.minPaymentDueLabel.setText(PluginConfig.getInstance().getString("act_mindue_label_text"));
        this.paymentDueDateLabel.setText(PluginConfig.getInstance().getString("act_duedate_label_text"));
        this.noPaymentOwedText.setText(PluginConfig.getInstance().getString("no_current_balance_text"));
        this.loginButton.setText(PluginConfig.getInstance().getStringRes("act_snapshotlogin_button_text", R.string.sypi_log_in));
        this.transactionsLabel.setText(PluginConfig.getInstance().getString("act_snapshothisttrans_header_label_text"));

        this.loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackEvent("Account", "Account Snapshot", "Sign In");
                View transitionView = PlugInController.getInstance().getTransitionView();
                PlugInController.getInstance().navigate(PlugInController.Destination.LOGIN, transitionView);
            }
        });

        // One banner is picked at random from the snapshot_page_bottom group each time the view is
        // built; with no group or an empty one the bottom image is left untouched.
        JsonArray banners = JsonTool.getJsonArray(dataStore.getBannerGroups(), "snapshot_page_bottom");
        if (banners != null && banners.size() > 0) {
            // nextInt(size) returns 0 to size-1, so with three banners index 0, 1 or 2 can be
            // chosen. The cast requires the chosen entry to be a JSON object.
            final JsonObject banner = (JsonObject) banners.get(new Random().nextInt(banners.size()));
            // The banner's image field is appended to a fixed base URL; a missing field leaves
            // only the base URL.
            String imageUrl = "https://static.example/img/md5/" + JsonTool.getStringOrEmpty(banner, "image");
            ImageView bottomImage = (ImageView) findViewById(R.id.bottomImageView);
            bottomImage.setContentDescription(JsonTool.getStringOrEmpty(banner, "label"));
            ImageLoader.load(imageUrl, bottomImage);
            bottomImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.trackEvent("Banner", JsonTool.getStringOrEmpty(banner, "position_name"), JsonTool.getStringOrEmpty(banner, "banner_id"));
                    // A banner without a script_type runs the action "NA", and one without a
                    // script_value passes an empty value.
                    PlugInController.getInstance().runAction(JsonTool.getString(banner, "script_type", "NA"), JsonTool.getString(banner, "script_value", ""));
                }
            });
        }

        // With no cached account info a fetch is started and the fields keep their layout
        // defaults; the result reaches the view through onStateChanged once the registration below
        // is in place.
        if (dataStore.getSessionState().getAccountInfo() == null) {
            dataStore.fetchSnapshot(null);
        } else {
            bindAccountInfo();
        }

        AppSession.getInstance().addListener(this);
    }

    /**
     * Returns without changes while account info is absent. For example, a balance that parses to
     * 120.0 with a minimum due of "25.00" and an empty due date shows the minimum-due row, hides
     * the due-date row and enables make payment; a balance that parses to 0, to a negative number
     * or to null shows the no-payment text and hides both rows.
     */
    private void bindAccountInfo() {
        JsonObject response = dataStore.getSessionState().getAccountInfo();
        if (response != null) {
            JsonObject accountAmounts = JsonTool.getJsonObject(response, "account_amounts");
            String currentBalanceText = JsonTool.getStringOrEmpty(accountAmounts, "current_balance");
            String availableCreditText = JsonTool.getStringOrEmpty(accountAmounts, "available_credit");
            String minimumDueText = JsonTool.getStringOrEmpty(accountAmounts, "total_min_due");
            String paymentDueDateText = JsonTool.getStringOrEmpty(accountAmounts, "payment_due_date");

            // The balance text is parsed only to choose the layout; the text displayed is the
            // unparsed string.
            Double currentBalance = CommonUtils.parseDoubleStripped(currentBalanceText);
            // A null parse result is handled the same way as a zero or negative balance.
            if (currentBalance == null || currentBalance <= 0) {
                this.noPaymentOwedText.setVisibility(VISIBLE);
                this.minPaymentDueLabel.setVisibility(GONE);
                this.minPaymentDue.setVisibility(GONE);
                this.paymentDueDateLabel.setVisibility(GONE);
                this.paymentDueDate.setVisibility(GONE);
                this.makePaymentButton.setEnabled(false);
            } else {
                this.noPaymentOwedText.setVisibility(GONE);
                this.makePaymentButton.setEnabled(true);
                // An empty minimum due hides its label together with the value, and the due date
                // below follows the same rule.
                if (minimumDueText.isEmpty()) {
                    this.minPaymentDueLabel.setVisibility(GONE);
                    this.minPaymentDue.setVisibility(GONE);
                } else {
                    this.minPaymentDue.setText(minimumDueText);
                    this.minPaymentDueLabel.setVisibility(VISIBLE);
                    this.minPaymentDue.setVisibility(VISIBLE);
                }
                if (paymentDueDateText.isEmpty()) {
                    this.paymentDueDateLabel.setVisibility(GONE);
                    this.paymentDueDate.setVisibility(GONE);
                } else {
                    this.paymentDueDate.setText(paymentDueDateText);
                    this.paymentDueDateLabel.setVisibility(VISIBLE);
                    this.paymentDueDate.setVisibility(VISIBLE);
                }
            }

            // Balance and available credit are set in both branches, so they show even when no
            // payment is owed.
            this.currentBalance.setText(currentBalanceText);
            this.availableCredit.setText(availableCreditText);

            bindTransactions();
        }
    }

    /**
     * Rebuilds the rows from scratch on every bind; without removeAllViews each rebind would
     * append duplicate rows. A null session, a null list or an empty list shows the error text
     * instead of rows.
     */
    private void bindTransactions() {
        TransactionHistoryAccount sessionData = dataStore.getSessionData();
        List<JsonFieldReader> transactions = sessionData != null ? sessionData.getTransactions() : null;

        this.transactionsLayout.removeAllViews();
        if (transactions != null && transactions.size() > 0) {
            this.transactionsError.setVisibility(GONE);
            this.transactionsLayout.setVisibility(VISIBLE);
            this.transactionsDivider.setVisibility(VISIBLE);
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            for (JsonFieldReader transaction : transactions) {
                // Inflating with the parent but without attaching gives the row the parent's
                // layout params; addView attaches it afterwards.
                View itemView = inflater.inflate(R.layout.sypi_activity_transaction, this.transactionsLayout, false);
                TextView title = (TextView) itemView.findViewById(R.id.sypi_activity_transaction_text_title);
                TextView date = (TextView) itemView.findViewById(R.id.sypi_activity_transaction_text_date);
                TextView amount = (TextView) itemView.findViewById(R.id.sypi_activity_transaction_text_amount);

                ThemeColors.applyFontColor(title, "font_color");
                ThemeColors.applyFontColor(date, "font_color");
                ThemeColors.applyFontColor(amount, "font_color");

                title.setText(transaction.getElement("label").getAsString());
                date.setText(transaction.getElement("date").getAsString());
                amount.setText(transaction.getElement("value").getAsString());

                this.transactionsLayout.addView(itemView);
            }
        } else {
            this.transactionsLayout.setVisibility(GONE);
            this.transactionsDivider.setVisibility(GONE);
            this.transactionsError.setVisibility(VISIBLE);
        }
    }

    /**
     * Rebinding on each attach picks up account info that changed while the view was detached, and
     * each attach is tracked as a snapshot view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        bindAccountInfo();
        EventTracker.trackEvent("Account", "Account Snapshot");
    }

    /**
     * Only ACCOUNT_INFO triggers a rebind; every other event is ignored.
     */
    @Override
    public void onStateChanged(StateListener.StateEvent notification) {
        switch (notification) {
            case ACCOUNT_INFO:
                bindAccountInfo();
                break;
            default:
                break;
        }
    }
}
