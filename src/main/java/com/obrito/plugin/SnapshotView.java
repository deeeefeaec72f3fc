/*
 * Shows an account summary with a swipeable carousel of card images. Below it sit balance, credit
 * and payment fields, the selected account's recent transactions, and login and make-payment
 * actions. setAccounts loads the carousel adapter and builds one transaction layout per account,
 * in the same order, so a carousel position indexes both lists. Selecting a page binds that
 * account's amounts and swaps its prebuilt transaction layout into a single shared container.
 * Clicks and session state events go to an AccountInfoPresenter, which is null until setListener
 * is called, and labels and colors are applied separately through applyThemeStrings.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrito.plugin.model.Gen5Account;
import com.obrito.plugin.widget.CarouselLayout;

import java.util.ArrayList;
import java.util.List;

public class SnapshotView extends LinearLayout implements StateListener {

    private ImageView bottomImageView;
    private CarouselLayout carousel;
    private TextView updatedText;
    private TextView currentBalanceLabel;
    private TextView currentBalanceText;
    private TextView availableCreditLabel;
    private TextView availableCreditText;
    private TextView minPaymentDueLabel;
    private TextView minPaymentDueText;
    private TextView paymentDueDateLabel;
    private TextView paymentDueDateText;
    private TextView noPaymentOwedText;
    private TextView transactionsLabel;
    private FrameLayout transactionsGroup;
    private TextView transactionsErrorText;
    private View transactionsDivider;
    private AppCompatButton snapshotLoginButton;
    private TextView makePaymentButton;
    private AccountCarouselAdapter accountAdapter;
    /**
     * Holds one entry per account, in the same order as the adapter's list, so showTransactions
     * can index it by carousel position. An account without transactions holds a null entry to
     * keep the indexes aligned.
     */
    private final List<LinearLayout> transactionLayouts = new ArrayList<>();

    public SnapshotView(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);

        // Top padding
        int topMargin = getResources().getDimensionPixelSize(R.dimen.sypi_margin);
        // The top margin dimension is used as top padding on this LinearLayout itself, pushing all
        // inflated content down by that amount.
        setPadding(0, topMargin, 0, 0);

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // A view built in code has no layout params until something sets them, so this supplies
        // full width and wrap-content height.
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setLayoutParams(layoutParams);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // Inflation must precede carousel setup and click binding, because both use the views
        // found here.
        inflateViews(context);
        setupCarousel();
        setupClickListeners();

        // Registers for session state events before any presenter is set, so early events are
        // dropped by the null check in onStateChanged.
        AppSession.getInstance().addListener(this);
    }

    private void inflateViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.sypi_gen5_snapshot, this, true);
        carousel = (CarouselLayout) findViewById(R.id.carousel);

        updatedText = (TextView) findViewById(R.id.updatedText);

        currentBalanceLabel = (TextView) findViewById(R.id.currentBalanceLabelText);
        currentBalanceText = (TextView) findViewById(R.id.currentBalanceText);

        availableCreditLabel = (TextView) findViewById(R.id.availableCreditLabelText);
        availableCreditText = (TextView) findViewById(R.id.availableCreditText);

        minPaymentDueLabel = (TextView) findViewById(R.id.minPaymentDueLabelText);
        minPaymentDueText = (TextView) findViewById(R.id.minPaymentDueText);

        paymentDueDateLabel = (TextView) findViewById(R.id.paymentDueDateLabelText);
        paymentDueDateText = (TextView) findViewById(R.id.paymentDueDateText);

        noPaymentOwedText = (TextView) findViewById(R.id.noPaymentOwedText);

        snapshotLoginButton = (AppCompatButton) findViewById(R.id.loginButton);

        transactionsLabel = (TextView) findViewById(R.id.transactionsLabelText);
        transactionsGroup = (FrameLayout) findViewById(R.id.transactionsGroup);
        transactionsErrorText = (TextView) findViewById(R.id.transactionsErrorText);
        transactionsDivider = findViewById(R.id.transactionsDivider);

        makePaymentButton = (TextView) findViewById(R.id.makePaymentButton);

        bottomImageView = (ImageView) findViewById(R.id.bottomImageView);
    }

    private void setupCarousel() {
        accountAdapter = new AccountCarouselAdapter(getContext());
        // The page listener is attached before the adapter is set. selectAccount can then run for
        // any page the carousel selects, and it returns early while the adapter holds no account
        // for that position.
        carousel.addOnPageChangeListener(carouselPageListener);
        carousel.setAdapter(accountAdapter);
    }

    private void setupClickListeners() {
        snapshotLoginButton.setOnClickListener(loginClickListener);
        makePaymentButton.setOnClickListener(makePaymentClickListener);
    }

    public ImageView getBottomImageView() {
        return bottomImageView;
    }

    /**
     * Rebuilds both the adapter list and transactionLayouts from the same list, so their indexes
     * line up. With at least one account, the first is selected at once. For example, three
     * accounts where the second has no transactions give layouts [group, null, group], and
     * selecting page 1 then shows the error text.
     */
    public void setAccounts(List<Gen5Account> accounts) {
        accountAdapter.replaceAccounts(accounts);
        transactionLayouts.clear();
        if (!accounts.isEmpty()) {
            for (Gen5Account account : accounts) {
                addTransactionViews(account.getTransactions());
            }
            selectAccount(0);
        }
    }

    /**
     * Inflates one row per transaction into a fresh vertical LinearLayout. Each row is inflated
     * against transactionsGroup only to get layout params; with attachToRoot false it is not
     * attached there. The finished group is kept for later reuse rather than shown now.
     */
    private void addTransactionViews(List<Gen5Account.Transaction> transactions) {
        if (transactions == null || transactions.isEmpty()) {
            transactionLayouts.add(null);
        } else {
            LinearLayout transactionGroup = new LinearLayout(getContext());
            transactionGroup.setOrientation(VERTICAL);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (Gen5Account.Transaction transaction : transactions) {
                View transactionView = inflater.inflate(R.layout.sypi_activity_transaction,
                                                        transactionsGroup,
                                                        false);

                TextView title = (TextView) transactionView.findViewById(
                        R.id.sypi_activity_transaction_text_title);
                TextView desc = (TextView) transactionView.findViewById(
                        R.id.sypi_activity_transaction_text_date);
                TextView amount = (TextView) transactionView.findViewById(
                        R.id.sypi_activity_transaction_text_amount);

                ThemeColors.applyFontColor(title, "font_color");
                ThemeColors.applyFontColor(desc, "font_color");
                ThemeColors.applyFontColor(amount, "font_color");

                title.setText(transaction.getLabel());
                desc.setText(transaction.getDate());
                amount.setText(transaction.getValue());

                transactionGroup.addView(transactionView);
            }

            transactionLayouts.add(transactionGroup);
        }
    }

    /**
     * Set on every carousel image by the adapter. Tapping an image hands that view to the
     * carousel's selectView.
     */
    final View.OnClickListener carouselClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            carousel.selectView(view);
        }
    };

    final CarouselLayout.OnPageChangeListener carouselPageListener =
            new CarouselLayout.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectAccount(position);
        }
    };

    /**
     * Returns quietly when the position has no account, because getAccount yields null for an
     * out-of-range index. Otherwise it reports the card art label as an event, binds the amounts,
     * then swaps in that position's transactions.
     */
    void selectAccount(int position) {
        Gen5Account account = accountAdapter.getAccount(position);
        if (account == null) {
            return;
        }

        EventTracker.trackEvent("Account", "Multi-Account Snapshot", account.getCardArtLabel());

        bindAmounts(account.getAccountAmounts());
        showTransactions(position);
    }

    /**
     * Whether a payment is owed is decided by the parsed current balance. A null parse or a value
     * of zero or less shows the no-payment text, hides both minimum-due and due-date rows, and
     * disables make-payment. A positive value such as 125.4 shows each of those rows only if its
     * string is non-empty and enables the button. A null amounts object changes nothing.
     */
    public void bindAmounts(Gen5Account.Amounts amounts) {
        if (amounts == null) {
            return;
        }

        String curBal = amounts.getCurrentBalance();
        String availCred = amounts.getAvailableCredit();

        String minDue = amounts.getTotalMinDue();
        String dueDate = amounts.getPaymentDueDate();

        Double curBalValue = CommonUtils.parseDoubleStripped(curBal);

        if (curBalValue == null || curBalValue <= 0) {
            noPaymentOwedText.setVisibility(VISIBLE);
            minPaymentDueLabel.setVisibility(GONE);
            minPaymentDueText.setVisibility(GONE);
            paymentDueDateLabel.setVisibility(GONE);
            paymentDueDateText.setVisibility(GONE);

            makePaymentButton.setEnabled(false);
        } else {
            noPaymentOwedText.setVisibility(GONE);

            if (minDue.isEmpty()) {
                minPaymentDueLabel.setVisibility(GONE);
                minPaymentDueText.setVisibility(GONE);
            } else {
                minPaymentDueText.setText(minDue);
                minPaymentDueLabel.setVisibility(VISIBLE);
                minPaymentDueText.setVisibility(VISIBLE);
            }

            if (dueDate.isEmpty()) {
                paymentDueDateLabel.setVisibility(GONE);
                paymentDueDateText.setVisibility(GONE);
            } else {
                paymentDueDateText.setText(dueDate);
                paymentDueDateLabel.setVisibility(VISIBLE);
                paymentDueDateText.setVisibility(VISIBLE);
            }

            makePaymentButton.setEnabled(true);
        }

        // Balance and available credit are shown in both branches, using the raw strings rather
        // than the parsed number.
        currentBalanceText.setText(curBal);
        availableCreditText.setText(availCred);
    }

    /**
     * transactionsGroup holds at most one child: the prebuilt layout for the selected account. A
     * position past the end of the list, or a null entry, hides the group and divider and shows
     * the error text instead.
     */
    void showTransactions(int position) {

        LinearLayout transactionLayout = null;
        if (position < transactionLayouts.size()) {
            transactionLayout = transactionLayouts.get(position);
        }

        if (transactionLayout == null) {
            transactionsGroup.setVisibility(GONE);
            transactionsDivider.setVisibility(GONE);
            transactionsErrorText.setVisibility(VISIBLE);
        } else {
            // The previous account's layout must be detached first. A view can have only one
            // parent, and each prebuilt layout is added again whenever its page is selected.
            transactionsGroup.removeAllViewsInLayout();

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            transactionsGroup.addView(transactionLayout, params);
            transactionsErrorText.setVisibility(GONE);
            transactionsGroup.setVisibility(VISIBLE);
            transactionsDivider.setVisibility(VISIBLE);
        }
    }

    final View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.showLoginOverlay();
            }
        }
    };

    /**
     * Tapping make-payment forwards to the presenter's onBackClick. The button is disabled by
     * bindAmounts whenever the current balance is not positive.
     */
    final View.OnClickListener makePaymentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onBackClick();
            }
        }
    };

    private AccountInfoPresenter listener = null;

    @Override
    public void onStateChanged(StateListener.StateEvent event) {
        // Reading the field once keeps the null check and the call on the same presenter, even if
        // setListener runs in between.
        AccountInfoPresenter listener = this.listener;
        if (listener != null) {
            listener.onBannerEvent(event);
        }
    }

    /**
     * Supplies one ImageView per account to the carousel. Reads and replacement of the account
     * list are guarded by a lock on that list.
     */
    class AccountCarouselAdapter extends BaseAdapter {

        final List<Gen5Account> accounts = new ArrayList<>();
        final LayoutInflater inflater;

        AccountCarouselAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public Object getItem(int position) {
            return getAccount(position);
        }

        /**
         * Any failure in the lookup, such as a negative index or one past the end, is swallowed
         * and yields null, which selectAccount treats as nothing to select.
         */
        public Gen5Account getAccount(int position) {
            Gen5Account ret = null;
            synchronized (accounts) {
                try {
                    ret = accounts.get(position);
                } catch (Throwable ignored) { }
            }
            return ret;
        }

        @Override
        public int getCount() {
            synchronized (accounts) {
                return accounts.size();
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled view is reused as the ImageView, so the click listener is attached only when
         * a new one is created. The image for the position's URL is then loaded into it either
         * way.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ImageView imageView = (ImageView) view;
            if (imageView == null) {
                // Create the view because it does not exist yet
                imageView = new ImageView(viewGroup.getContext());
                imageView.setOnClickListener(carouselClickListener);
            }

            ImageLoader.load(accounts.get(position).getImageUrl(), imageView);

            return imageView;
        }

        /**
         * The list is cleared and refilled under the lock, and the carousel is notified only after
         * the lock is released.
         */
        void replaceAccounts(List<Gen5Account> newAccounts) {
            synchronized (accounts) {
                accounts.clear();
                accounts.addAll(newAccounts);
            }
            notifyDataSetChanged();
        }
    }

    public void setListener(AccountInfoPresenter listener) {
        this.listener = listener;
    }

    /**
     * Applies font colors and configured labels to every static text. Unlike LoginView2, this
     * happens outside the constructor, so labels stay as the layout defines them until a caller
     * passes a PluginConfig here.
     */
    public void applyThemeStrings(PluginConfig config) {
        ThemeColors.applyFontColor(updatedText, "font_color");
        ThemeColors.applyFontColor(currentBalanceLabel, "font_color");
        ThemeColors.applyFontColor(currentBalanceText, "font_color");
        ThemeColors.applyFontColor(availableCreditLabel, "font_color");
        ThemeColors.applyFontColor(availableCreditText, "font_color");
        ThemeColors.applyFontColor(minPaymentDueLabel, "font_color");
        ThemeColors.applyFontColor(minPaymentDueText, "font_color");
        ThemeColors.applyFontColor(paymentDueDateLabel, "font_color");
        ThemeColors.applyFontColor(paymentDueDateText, "font_color");
        ThemeColors.applyFontColor(noPaymentOwedText, "font_color");
        ThemeColors.applyButtonColors(snapshotLoginButton, "act_snapshotlogin_button_color", "act_snapshotlogin_button_text_color");
        ThemeColors.applyFontColor(transactionsLabel, "font_color");
        ThemeColors.applyFontColor(transactionsErrorText, "font_color");

        makePaymentButton.setText(config.getStringRes("act_makepayment_button_text",
                R.string.sypi_payments_make_payment));

        // The make-payment link takes its color from the "act_view_rewards_link_text_color" key.
        ThemeColors.applyLinkColor(makePaymentButton, "act_view_rewards_link_text_color");
        currentBalanceLabel.setText(config.getString("act_curbal_label_text"));
        availableCreditLabel.setText(config.getString("act_availCredit_label_text"));
        minPaymentDueLabel.setText(config.getString("act_mindue_label_text"));
        paymentDueDateLabel.setText(config.getString("act_duedate_label_text"));

        noPaymentOwedText.setText(config.getString("no_current_balance_text"));
        snapshotLoginButton.setText(config.getStringRes("act_snapshotlogin_button_text",
                R.string.sypi_log_in));

        transactionsLabel.setText(config.getString("act_snapshothisttrans_header_label_text"));

    }
}
