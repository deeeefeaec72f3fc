/*
 * Renders the account summary screen: card art, account ending, balance, available credit, payment
 * rows, a rewards section and a promotional banner. setupViews inflates the layout, themes it,
 * labels it from PluginConfig, wires the clicks and registers the view with AppSession. From then
 * on onStateChanged routes ACCOUNT_INFO, BANNERS and REWARDS events to updateAccount,
 * updateBanners and updateRewards. Each update reads current state from AppSession, PluginConfig
 * and RewardsManager and only sets visibility and text, so the updates can run repeatedly and in
 * any order. Attaching to a window redraws everything.
 */
package com.obrito.plugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;
import com.obrito.plugin.model.Gen5Account;

import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

public class AccountView extends RelativeLayout implements StateListener
{
    private TextView endingLabel;
    private TextView balanceLabel;
    private TextView currentBalance;
    private TextView creditLabel;
    private TextView availableCredit;
    private TableRow minPaymentRow;
    private TextView minPaymentDue;
    private TableRow dueDateRow;
    private TextView paymentDueDate;
    private TextView noPaymentText;
    private TextView rewardsLink;
    private TextView payButton;

    RewardsProgressView progressView;
    RewardsUnavailableView unavailableView;
    View rewardsGroup;

    /**
     * Shared by the rewards progress view and the rewards link, so both record the same tracking
     * event before navigating to the rewards destination.
     */
    final View.OnClickListener viewRewardsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventTracker.trackEvent("Account", "View Rewards");
            PlugInController.getInstance().navigate(PlugInController.Destination.REWARDS);
        }
    };

    /**
     * Completion handed to RewardsManager.refresh by retryClick. It hides the loading indicator
     * that retryClick showed and shows an error only if rewards are still not loaded, because
     * showRewardsError returns early otherwise. It then redraws the rewards section for whatever
     * state the refresh left.
     */
    final Runnable refreshRewards = new Runnable() {
        @Override
        public void run() {
            PlugInController.getInstance().hideLoading();
            ErrorDialogs.showRewardsError();
            updateRewards();
        }
    };

    /**
     * Attached to the reload action of the unavailable-rewards view; the loading indicator it
     * shows is hidden again by refreshRewards.
     */
    final View.OnClickListener retryClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlugInController.getInstance().showLoading();
            RewardsManager.refresh(refreshRewards);
        }
    };

    public AccountView(Context context) {
        super(context);
        setupViews();
    }

    protected void setupViews()
    {
        PluginConfig config = PluginConfig.getInstance();

        // Inflated with attachToRoot true, so the layout's views become children of this view and
        // the findViewById calls below search them.
        LayoutInflater.from(getContext()).inflate(R.layout.sypi_account, this, true);

        endingLabel           = (TextView)findViewById(R.id.sypi_account_text_ending);
        balanceLabel          = (TextView)findViewById(R.id.sypi_account_text_current_balance_label);
        currentBalance        = (TextView)findViewById(R.id.sypi_account_text_current_balance);
        creditLabel           = (TextView)findViewById(R.id.sypi_account_text_available_credit_label);
        availableCredit       = (TextView)findViewById(R.id.sypi_account_text_available_credit);
        minPaymentRow         = (TableRow)findViewById(R.id.sypi_account_min_payment_row);
        TextView minPaymentLabel     = (TextView)findViewById(R.id.sypi_account_text_min_payment_due_label);
        minPaymentDue         = (TextView)findViewById(R.id.sypi_account_text_min_payment_due);
        dueDateRow            = (TableRow)findViewById(R.id.sypi_account_text_payment_due_date_row);
        TextView dueDateLabel        = (TextView)findViewById(R.id.sypi_account_text_payment_due_date_label);
        paymentDueDate        = (TextView)findViewById(R.id.sypi_account_text_payment_due_date);
        rewardsLink     = (TextView)findViewById(R.id.viewRewardsLink);
        payButton       = (TextView)findViewById(R.id.sypi_account_button_pay);
        noPaymentText         = (TextView)findViewById(R.id.sypi_account_text_no_payment_owed);

        unavailableView = (RewardsUnavailableView) findViewById(R.id.rewardsUnavailableGroup);
        rewardsGroup = findViewById(R.id.rewardsGroup);
        progressView = (RewardsProgressView)findViewById(R.id.rewardsProgressView);
        progressView.setOnClickListener(viewRewardsClick);

        rewardsLink.setOnClickListener(viewRewardsClick);

        ThemeColors.applyFontColor(endingLabel, "font_color");
        ThemeColors.applyFontColor(balanceLabel, "font_color");
        ThemeColors.applyFontColor(currentBalance, "font_color");
        ThemeColors.applyFontColor(creditLabel, "font_color");
        ThemeColors.applyFontColor(availableCredit, "font_color");
        ThemeColors.applyFontColor(minPaymentLabel, "font_color");
        ThemeColors.applyFontColor(minPaymentDue, "font_color");
        ThemeColors.applyFontColor(dueDateLabel, "font_color");
        ThemeColors.applyFontColor(paymentDueDate, "font_color");
        ThemeColors.applyFontColor(noPaymentText, "font_color");
        ThemeColors.applyLinkColor(payButton, "act_makepayment_button_color");
        ThemeColors.applyLinkColor(rewardsLink, "act_view_rewards_link_text_color");

        balanceLabel.setText      (config.getString("act_curbal_label_text"));
        creditLabel.setText       (config.getString("act_availCredit_label_text"));
        minPaymentLabel.setText   (config.getString("act_mindue_label_text"));
        dueDateLabel.setText      (config.getString("act_duedate_label_text"));
        noPaymentText.setText     (config.getString("no_current_balance_text"));
        rewardsLink.setText (config.getString("act_view_rewards_link_text"));
        // Uppercased with Locale.US so the button text does not follow the device locale's casing
        // rules.
        String buttonText = config.getStringRes("act_makepayment_button_text", R.string.sypi_payments_make_payment).toUpperCase(Locale.US);
        payButton.setText(buttonText);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new PaymentStepView is built on every tap and passed along with the
                // destination.
                PlugInController.getInstance().navigate(PlugInController.Destination.PAYMENT, new PaymentStepView(getContext()));
            }
        });

        unavailableView.setTapToReloadOnClick(retryClick);
        // Registered last, once every field used by onStateChanged has been assigned; state events
        // can reach the update methods only after this.
        AppSession.getInstance().addListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAccount();
        // updateAccount also calls updateBanners at its end, but it returns early while there is
        // no account, so this call lets banners appear before account data arrives.
        updateBanners();
    }

    void updateAccount()
    {
        // Rewards are refreshed first because the early return below would otherwise skip them
        // whenever no account is loaded.
        updateRewards();

        AppSession plugInManager = AppSession.getInstance();
        PluginConfig config = PluginConfig.getInstance();

        // Get payment information from the account data
        Gen5Account account = plugInManager.getSessionState().getAccount();
        if (account == null) {
            // no account data to show yet
            return;
        }

        // set card art
        ImageView cardImage = (ImageView) findViewById(R.id.sypi_account_card_art);
        // Card art is hidden while the card is active; otherwise it is shown only when AppSession
        // supplies a card-art banner, whose image URL is loaded into the view.
        if (config.isCardActive()) {
            cardImage.setVisibility(GONE);
        } else {
            Banner banner = plugInManager.getAccountCardArt();
            if (banner != null) {
                cardImage.setVisibility(VISIBLE);
                ImageLoader.load(banner.getImageUrl(), cardImage);
            } else {
                cardImage.setVisibility(GONE);
            }
        }

        String accountEnding = account.getAccountEnding();

        // keep only the last token
        StringTokenizer st = new StringTokenizer(accountEnding);
        while (st.hasMoreTokens()) {
            accountEnding = st.nextToken();
        }

        Gen5Account.Amounts amounts = account.getAccountAmounts();
        String currentBalanceText = amounts.getCurrentBalance();
        String availableCreditText = amounts.getAvailableCredit();
        String totalMinPayment = amounts.getTotalMinDue();
        String paymentDueDate = amounts.getPaymentDueDate();

        Double balance = CommonUtils.parseDoubleStripped(currentBalanceText);
        // A balance that cannot be parsed (null) or is zero or below counts as nothing owed. In
        // that case the min-payment and due-date rows are hidden, their values cleared and the pay
        // button disabled. A parsed 125.4 instead enables payment and shows each row only when its
        // text is non-empty.
        if (balance == null || balance <= 0.0f) {
            noPaymentText.setVisibility(View.VISIBLE);
            minPaymentRow.setVisibility(View.GONE);
            // Clearing the values keeps a previous account's amounts from reappearing when the
            // rows are shown again.
            minPaymentDue.setText("");
            dueDateRow.setVisibility(View.GONE);
            this.paymentDueDate.setText("");
            payButton.setEnabled(false);
        } else {
            noPaymentText.setVisibility(View.GONE);

            boolean hasMinPayment = !totalMinPayment.isEmpty();
            boolean hasDueDate = !paymentDueDate.isEmpty();

            minPaymentRow.setVisibility(hasMinPayment ? View.VISIBLE : View.GONE);
            minPaymentDue.setText(hasMinPayment ? totalMinPayment : "");
            dueDateRow.setVisibility(hasDueDate ? View.VISIBLE : View.GONE);
            this.paymentDueDate.setText(hasDueDate ? paymentDueDate : "");
            payButton.setEnabled(true);
        }

        if (accountEnding.isEmpty()) {
            endingLabel.setVisibility(View.GONE);
        } else {
            // The label is the configured prefix (or the sypi_account_ending resource), then a
            // space, then the last token, so "4321" is shown after the prefix.
            endingLabel.setText(config.getStringRes("act_ending_label_text", R.string.sypi_account_ending) + " " + accountEnding);
            endingLabel.setVisibility(View.VISIBLE);
        }
        // The raw balance text is shown even when it could not be parsed above.
        currentBalance.setText(currentBalanceText);
        availableCredit.setText(availableCreditText);

        // Keeps the banner position in step with the card-active flag, which also decides the card
        // art above.
        updateBanners();
    }

    void updateBanners()
    {
        AppSession plugInManager = AppSession.getInstance();
        PluginConfig config = PluginConfig.getInstance();
        // The active-card flag picks the banner group and the image view together. When active,
        // "account_page_top" goes to the top view; when inactive, "account_page_bottom" goes to
        // the bottom view. The other view is hidden.
        String groupName = config.isCardActive() ? "account_page_top":"account_page_bottom";

        ImageView topBanner = (ImageView)findViewById(R.id.sypi_account_banner_top);
        ImageView bottomBanner = (ImageView)findViewById(R.id.sypi_account_banner_bottom);

        ImageView banner;
        if (config.isCardActive()) {
            banner = topBanner;
            topBanner.setVisibility(VISIBLE);
            bottomBanner.setVisibility(GONE);
        } else {
            banner = bottomBanner;
            topBanner.setVisibility(GONE);
            bottomBanner.setVisibility(VISIBLE);
        }

        JsonArray bannerArray = JsonTool.getJsonArray(plugInManager.getBannerGroups(), groupName);
        // When the group is absent or empty, the chosen image view is made visible, but its image,
        // description and click listener stay as they were.
        if (bannerArray != null && bannerArray.size() > 0) {
            // choose one at random
            final JsonObject bannerObject = (JsonObject)bannerArray.get(new Random().nextInt(bannerArray.size()));
            // The banner's "image" value is appended to a fixed base path; a missing value leaves
            // just the base path.
            String url = "https://static.welsavel.com/img/md5/" + JsonTool.getStringOrEmpty(bannerObject, "image");
            banner.setContentDescription(JsonTool.getStringOrEmpty(bannerObject, "label"));

            ImageLoader.load(url, banner);

            // The listener captures the picked banner object. A tap tracks its position_name and
            // banner_id, then runs its script_type and script_value, which default to "NA" and an
            // empty string when missing.
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.trackEvent("Banner", JsonTool.getStringOrEmpty(bannerObject, "position_name"), JsonTool.getStringOrEmpty(bannerObject, "banner_id"));
                    PlugInController.getInstance().runAction(JsonTool.getString(bannerObject, "script_type", "NA"), JsonTool.getString(bannerObject, "script_value", ""));
                }
            });
        }
    }

    void updateRewards()
    {
        // There are three states. With the feature off, both the rewards group and the unavailable
        // view are hidden. With the feature on and rewards loaded, progress is updated and the
        // group shown. With the feature on but rewards not loaded, the unavailable view and its
        // reload action are shown.
        if (AppSession.getInstance().isFeatureEnabled()) {
            if (RewardsManager.isLoaded()) {
                progressView.updateProgress();
                unavailableView.setVisibility(GONE);
                rewardsGroup.setVisibility(VISIBLE);
            } else {
                rewardsGroup.setVisibility(GONE);
                unavailableView.setVisibility(VISIBLE);
            }
        } else {
            rewardsGroup.setVisibility(GONE);
            unavailableView.setVisibility(GONE);
        }
    }

    @Override
    public void onStateChanged(StateEvent event) {
        // Events not listed here are ignored by this view.
        switch (event) {
            case ACCOUNT_INFO:
                updateAccount();
                break;
            case BANNERS:
                updateBanners();
                break;
            case REWARDS:
                updateRewards();
                break;
        }
    }
}
