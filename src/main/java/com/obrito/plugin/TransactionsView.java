/*
 * Shows the account header (card image, ending, balance, available credit) above a RecyclerView of
 * transactions and a filter selector. setupViews inflates and themes the layout and registers with
 * AppSession. Attaching to a window, ACCOUNT_INFO and TRANSACTION_HISTORY redraw the header and
 * list. Filters come from AppSession as label/value pairs kept in two parallel lists. Picking one
 * in the sort dialog saves the old choice, shows the new label and asks AppSession for history
 * with that value. filterCallback then rebuilds the list or restores the old choice, on the UI
 * thread.
 */
package com.obrito.plugin;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;
import com.obrito.plugin.model.Gen5Account;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class TransactionsView extends RelativeLayout implements StateListener, TransactionAdapter.TransactionListener
{
    private TextView endingLabel;
    private TextView endingText;
    private TextView currentBalance;
    private TextView availableCredit;
    private TextView sortText;
    private RecyclerView transactionList;
    private RecyclerView.Adapter listAdapter;
    private ImageView cardImage;
    private TextView errorText;

    /**
     * Parallel lists: the label and the value at the same index describe one filter, so both are
     * added and cleared together.
     */
    private List<String> filterLabels;
    private List<String> filterValues;
    /**
     * Index into the filter lists for the current choice; the sort dialog changes it while open,
     * before the choice is confirmed.
     */
    private int selectedIndex;
    /**
     * Selection and sort text saved just before a filter fetch, so filterCallback.onError can put
     * them back.
     */
    private int previousIndex;
    private CharSequence previousSortText;

    public TransactionsView(Context context) {
        super(context);
        setupViews();
    }

    protected void setupViews()
    {
        LayoutInflater.from(AppSession.getContextForView(this)).inflate(R.layout.sypi_activity, this, true);

        PluginConfig config = PluginConfig.getInstance();
        View accountLayout = findViewById(R.id.sypi_activity_layout_account);
        selectedIndex = 0;
        filterLabels = new ArrayList<>();
        filterValues = new ArrayList<>();

        cardImage       = (ImageView)findViewById(R.id.sypi_activity_image_card);
        endingLabel     = (TextView)findViewById(R.id.sypi_activity_text_ending_label);
        endingText      = (TextView)findViewById(R.id.sypi_activity_text_ending);
        TextView balanceLabel    = (TextView)findViewById(R.id.sypi_activity_text_current_balance_label);
        currentBalance  = (TextView)findViewById(R.id.sypi_activity_text_current_balance);
        TextView creditLabel     = (TextView)findViewById(R.id.sypi_activity_text_available_credit_label);
        TextView conditionsText  = (TextView)findViewById(R.id.sypi_activity_text_conditions);
        availableCredit = (TextView)findViewById(R.id.sypi_activity_text_available_credit);
        TextView sortLabel       = (TextView)findViewById(R.id.sypi_activity_text_sort_label);
        sortText        = (TextView)findViewById(R.id.sypi_activity_text_sort);
        transactionList = (RecyclerView)findViewById(R.id.sypi_activity_list);
        errorText       = (TextView)findViewById(R.id.sypi_activity_text_error);

        ThemeColors.applyBackgroundColor(
                accountLayout, "background_color_sec");
        ThemeColors.applyBackgroundColor(
                conditionsText, "background_color_sec");
        ThemeColors.applyFontColor(endingLabel, "font_color");
        ThemeColors.applyFontColor(endingText, "font_color");
        ThemeColors.applyFontColor(balanceLabel, "font_color");
        ThemeColors.applyFontColor(currentBalance, "font_color");
        ThemeColors.applyFontColor(creditLabel, "font_color");
        ThemeColors.applyFontColor(conditionsText, "font_color");
        ThemeColors.applyFontColor(availableCredit, "font_color");
        ThemeColors.applyFontColor(sortLabel, "font_color");
        ThemeColors.applyLinkColor(sortText, "act_recent_label_text_color");
        ThemeColors.applyFontColor(errorText, "font_color");

        endingLabel.setText(config.getStringRes("act_actending_label_text", R.string.sypi_account_ending));
        balanceLabel.setText      (config.getString("act_actcurbal_label_text"));
        creditLabel.setText       (config.getString("act_actavailCredit_label_text"));
        conditionsText.setText    (config.getString("act_availCreditCond_label_text"));
        sortLabel.setText         (config.getStringRes("act_trans_filter_label_text", R.string.sypi_transactions_filter));

        // setHasFixedSize tells RecyclerView that adapter content changes do not change the list's
        // own size.
        transactionList.setHasFixedSize(true);
        @SuppressWarnings("ConstantConditions")
                LinearLayoutManager llm = new LinearLayoutManager(AppSession.getContextForView(this));
        transactionList.setLayoutManager(llm);

        findViewById(R.id.sypi_activity_button_sort).setOnClickListener(sortClick);

        // Registered last so state events arrive only after the views and lists exist.
        AppSession.getInstance().addListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAccount();
        updateTransactions();
    }

    private void updateAccount()
    {
        AppSession plugInManager = AppSession.getInstance();
        // The card image is bound before the account check, so it is set up even while no account
        // data exists.
        plugInManager.bindBannerView(cardImage);

        // Get payment information from the account data
        Gen5Account account = plugInManager.getSessionState().getAccount();
        if (account == null) {
            return;
        }

        String accountEnding = account.getAccountEnding();

        // keep only the last token
        StringTokenizer st = new StringTokenizer(accountEnding);
        while(st.hasMoreTokens()) {
            accountEnding = st.nextToken();
        }

        Gen5Account.Amounts amounts = account.getAccountAmounts();
        String currentBalanceText  = amounts.getCurrentBalance();
        String availableCreditText = amounts.getAvailableCredit();

        // The label and the number are hidden or shown together, so the label never appears
        // without a value.
        if (accountEnding.isEmpty()) {
            endingLabel.setVisibility(View.GONE);
            endingText.setVisibility(View.GONE);
        } else {
            endingLabel.setVisibility(View.VISIBLE);
            endingText.setVisibility(View.VISIBLE);
            endingText.setText(accountEnding);
        }

        // An empty amount leaves the previous text in place rather than blanking the field.
        if (!currentBalanceText.isEmpty()) {
            currentBalance.setText(currentBalanceText);
        }

        if (!availableCreditText.isEmpty()) {
            availableCredit.setText(availableCreditText);
        }
    }


    private void updateTransactions()
    {
        // Recorded before the lists are cleared; it decides below whether the sort label is reset.
        boolean hadFilters = !filterLabels.isEmpty();
        filterLabels.clear();
        filterValues.clear();

        AppSession plugInManager = AppSession.getInstance();

        List<JsonFieldReader> transactions = plugInManager.getTransactions();

        // With no transactions the list is hidden and AppSession's transaction message is shown
        // instead. Otherwise a new TransactionAdapter, with this view as its listener, replaces
        // the old one.
        if(transactions.isEmpty()) {
            String errorMessage = plugInManager.getTransactionMessage();

            transactionList.setVisibility(View.GONE);
            errorText.setText(errorMessage);
            errorText.setVisibility(View.VISIBLE);

        } else {
            errorText.setVisibility(View.GONE);
            listAdapter = new TransactionAdapter(AppSession.getContextForView(this), transactions, this);
            transactionList.setAdapter(listAdapter);
            transactionList.setVisibility(View.VISIBLE);
        }

        JsonArray filters = plugInManager.getTransactionFilters();
        // When AppSession has no filters, both lists stay empty after the clears above, so the
        // sort dialog offers no choices.
        if(filters == null || filters.size() <= 0 || !filterLabels.isEmpty()) {
            return;
        }

        for (JsonElement element: filters) {
            // Non-object entries are skipped for both lists at once, keeping labels and values
            // aligned.
            if(!element.isJsonObject()) {
                continue;
            }

            JsonObject filter = (JsonObject)element;
            filterLabels.add(JsonTool.getStringOrEmpty(filter,"label"));
            filterValues.add(JsonTool.getStringOrEmpty(filter,"value"));
        }

        // The label is reset to the first filter only when there were no filters before, as on
        // first load or after logout cleared them. After a filtered fetch the lists were
        // non-empty, so the label set by applyFilter stays.
        if(!hadFilters) {
            sortText.setText(filterLabels.get(0));
        }
    }

    @Override
    public void onStateChanged(StateEvent event) {
        switch (event) {
            case LOG_OUT:
                // clear out on logout
                if(!AppSession.getInstance().hasSession()) {
                    filterLabels.clear();
                    filterValues.clear();
                    selectedIndex = 0;
                }
                break;
            case ACCOUNT_INFO:
                updateAccount();
                break;
            case TRANSACTION_HISTORY:
                updateTransactions();
                break;
        }
    }

    /**
     * After a filtered fetch, the list is rebuilt from the new data. On error the list is left as
     * it was and the previous selection and sort label are restored.
     */
    final ResponseCallback filterCallback = new ResponseCallback() {
        @Override
        public void onResponse(JsonObject object) {
            // answers arrive on a worker thread; the views are touched on the UI thread
            UiThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    updateTransactions();
                }
            });
        }

        @Override
        public void onError(Exception exception) {
            UiThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    // Restores the values the OK button saved before applyFilter ran, so the
                    // dialog reopens on the old choice.
                    selectedIndex = previousIndex;
                    sortText.setText(previousSortText);
                }
            });
        }
    };

    private void applyFilter(String value, String label)
    {
        // The label is shown before the fetch finishes; an empty label leaves the current text.
        if(!label.isEmpty()) {
            sortText.setText(label);
        }

        // The result reaches filterCallback, which handles both success and error.
        AppSession.getInstance().fetchTransactionHistory(value, filterCallback);
    }

    final View.OnClickListener sortClick = new View.OnClickListener() {
        public void onClick(View v) {
            Context ctx = AppSession.getFragmentContext();
            // Without a fragment context no dialog can be built, so the tap does nothing.
            if(ctx == null) {
                return;
            }

            // Snapshot of the selection when the dialog opens; the cancel paths restore it and the
            // OK path compares against it.
            final int startIndex = selectedIndex;
            String[] items = new String[filterLabels.size()];
            filterLabels.toArray(items);

            PluginConfig config = PluginConfig.getInstance();
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(config.getStringRes("act_filter_header_label_text", R.string.sypi_transactions_filter));

            // Checks the current selectedIndex and updates it on every tap, before OK or cancel is
            // pressed.
            builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    selectedIndex = which;
                }
            });

            builder.setPositiveButton(R.string.sypi_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Confirming the same filter skips the fetch, e.g. opening on index 2 and
                    // pressing OK on 2 does nothing.
                    if(selectedIndex == startIndex) {
                        return;
                    }

                    final String value = filterValues.get(selectedIndex);
                    final String label = filterLabels.get(selectedIndex);
                    previousIndex = startIndex;
                    // Captured before applyFilter changes the sort text, so an error can restore
                    // it.
                    previousSortText = sortText.getText();
                    applyFilter(value,label);
                }
            });

            builder.setNegativeButton(R.string.sypi_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    selectedIndex = startIndex;
                }
            });

            // Dismissing by back press or by tapping outside resets the selection, as the cancel
            // button does.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    selectedIndex = startIndex;
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

            // Tracked when the dialog opens, whether or not a filter is then applied.
            EventTracker.trackEvent("Activity", "Filter Transaction");
        }
    };

}
