/*
 * Runs the first payment step, where the user picks an amount, a date and a bank source and then
 * submits them. Building the view sets up and themes the widgets, then starts a background task
 * that fetches payment options and then bank accounts in turn, posting each result back to the UI
 * thread for handling. Every choice is kept in the session's shared tracker state: year, month and
 * day sit in description, reference and accountNumber, the amount in paymentMethod, the option
 * index in sequence, and the source in statusText, amountText and dueDateText. The Next button is
 * checked again after each change, and submitting sends a step 1 request whose callback shows
 * either a confirmation or the next step view. Protected hooks let a subclass change the request
 * type, page title, next view and extra request fields.
 */
package com.obrito.plugin;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Also acts as the date picker's listener, so onDateSet receives the date chosen in the dialog
 * opened from the date row.
 */
public class PaymentStepView extends RelativeLayout implements DatePickerDialog.OnDateSetListener {

    /**
     * Read from the session state on the background thread in loadAccountData. Both step requests
     * send it as accountID, and while it is null updateNextButtonState keeps Next disabled.
     */
    private String accountId;
    private View amountRow;

    private View sourceRow;
    private TextView amountText;
    private TextView dateText;
    private TextView sourceText;
    private AppCompatButton cancelButton;
    private AppCompatButton nextButton;
    /**
     * Index into sourceNames for the chosen source. The single-choice dialog writes it on every
     * tap and restores it on cancel, and a value equal to the account count means the trailing
     * add-source entry. In edit mode without bank account ids, submitPayment sends this index as
     * bank_accountID.
     */
    private int selectedSourceIndex;
    private DateFormat dateFormat;

    /**
     * True when direct payment is enabled or bank account ids are used. It decides the button
     * label, whether the agreement text shows, how a source is stored in statusText, and whether
     * success shows a confirmation or the next step.
     */
    private boolean editMode;
    /**
     * Parallel arrays filled by handleBankAccounts. bankIds has one slot per account, while
     * sourceNames and accountNumbers have one extra slot: sourceNames uses it for the add-source
     * label and accountNumbers leaves it null.
     */
    protected String[] accountNumbers;
    protected String[] bankIds;
    protected String[] sourceNames;

    protected final AppSession session;


    public PaymentStepView(Context context) {
        super(context);
        // Must be assigned before initViews, which reads it for editMode and the stored date.
        session = AppSession.getInstance();
        initViews();
    }

    /**
     * Builds and themes the widgets, seeds the date and starts background loading; the Next button
     * stays disabled until the loaded data passes updateNextButtonState.
     */
    protected void initViews() {
        PluginConfig config = PluginConfig.getInstance();
        Context context = AppSession.getContextForView(this);

        LayoutInflater.from(context).inflate(R.layout.sypi_payment_step0, this, true);
        editMode = session.isDirectPaymentEnabled() || session.usesBankAccountIds();

        TextView makePaymentText = (TextView) findViewById(R.id.sypi_payment_step0_text_make_payment);
        amountRow = findViewById(R.id.sypi_payment_step0_layout_amount);
        TextView amountLabel = (TextView) findViewById(R.id.sypi_payment_step0_text_amount_label);
        amountText = (TextView) findViewById(R.id.sypi_payment_step0_text_amount);
        View dateRow = findViewById(R.id.sypi_payment_step0_layout_date);
        TextView dateLabel = (TextView) findViewById(R.id.sypi_payment_step0_text_date_label);
        dateText = (TextView) findViewById(R.id.sypi_payment_step0_text_date);
        sourceRow = findViewById(R.id.sypi_payment_step0_layout_source);
        TextView sourceLabel = (TextView) findViewById(R.id.sypi_payment_step0_text_source_label);
        sourceText = (TextView) findViewById(R.id.sypi_payment_step0_text_source);
        TextView agreementText = (TextView) findViewById(R.id.sypi_payment_step0_text_agreement);
        cancelButton = (AppCompatButton) findViewById(R.id.sypi_payment_step0_button_cancel);
        nextButton = (AppCompatButton) findViewById(R.id.sypi_payment_step0_button_next);

        makePaymentText.setText(config.getString("pmt_makepayment_header_label_text", getResources().getString(R.string.sypi_payments_make_payment)));
        // Uses the device's locale date format, both for the first text and for later picks in
        // onDateSet.
        dateFormat = android.text.format.DateFormat.getDateFormat(context);

        // Captured once here and reused as the date picker's minimum, so no date before the moment
        // this view was built can be chosen.
        final Calendar calendar = Calendar.getInstance();
        int currentYear, currentMonth, currentDay;
        // The date is kept in tracker state as strings: the year, a 1-based two-digit month and a
        // two-digit day. A null year means nothing is stored yet, so today is written there; for
        // example, Calendar month index 2 is stored as "03" and day 5 as "05".
        if (session.getTrackerState().getDescription() == null) {
            currentYear = calendar.get(Calendar.YEAR);
            currentMonth = calendar.get(Calendar.MONTH);
            currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            session.getTrackerState().setDescription(String.valueOf(currentYear));
            session.getTrackerState().setReference(String.format("%02d", currentMonth + 1));
            session.getTrackerState().setAccountNumber(String.format("%02d", currentDay));
        } else {
            // Reverses the stored form: "03" parses to 3, and subtracting one gives Calendar's
            // 0-based month 2.
            currentYear = Integer.parseInt(session.getTrackerState().getDescription());
            currentMonth = Integer.parseInt(session.getTrackerState().getReference()) - 1;
            currentDay = Integer.parseInt(session.getTrackerState().getAccountNumber());
        }
        dateText.setText(dateFormat.format(new GregorianCalendar(currentYear, currentMonth, currentDay).getTime()));

        dateRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackEvent("Payments", getPageTitle(), "Select Payment Date");
                PaymentDetails details = session.getTrackerState();
                // Reads the stored date again instead of the one shown at build time, so the
                // dialog opens on the last choice made in onDateSet.
                int year = Integer.parseInt(details.getDescription());
                int month = Integer.parseInt(details.getReference()) - 1;
                int day = Integer.parseInt(details.getAccountNumber());

                DatePickerDialog paymentDatePicker = new DatePickerDialog(AppSession.getContextForView(PaymentStepView.this), PaymentStepView.this, year, month, day);
                paymentDatePicker.getDatePicker().setMinDate(calendar.getTimeInMillis());
                paymentDatePicker.show();
            }
        });

        ThemeColors.applyBackgroundColor(makePaymentText, "background_color_subnav");
        ThemeColors.applyFontColor(makePaymentText, "font_color_subnav");
        ThemeColors.applyFontColor(amountLabel, "font_color");
        ThemeColors.applyFontColor(amountText, "font_color");
        ThemeColors.applyFontColor(dateLabel, "font_color");
        ThemeColors.applyFontColor(dateText, "font_color");
        ThemeColors.applyFontColor(sourceLabel, "font_color");
        ThemeColors.applyFontColor(sourceText, "font_color");
        ThemeColors.applySecondaryButtonColors(cancelButton, "pmt_cancel_button_color", "pmt_cancel_button_text_color");
        ThemeColors.applyButtonColors(nextButton, "pmt_next_button_color", "pmt_next_button_text_color");

        amountLabel.setText(config.getStringRes("pmt_amnt_label_text", R.string.sypi_payments_payment_amount));
        dateLabel.setText(config.getStringRes("pmt_date_label_text", R.string.sypi_payments_payment_date));
        sourceLabel.setText(config.getStringRes("pmt_source_label_text", R.string.sypi_payments_payment_source));
        agreementText.setText(config.getString("pmt_bankauth_label_text"));
        ThemeColors.applyFontColor(agreementText);
        if (editMode) {
            agreementText.setVisibility(View.VISIBLE);
        } else {
            agreementText.setVisibility(View.GONE);
        }

        cancelButton.setText(config.getStringRes("pmt_cancel_button_text", R.string.sypi_cancel));
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PlugInController.getInstance().goBack();
            }
        });

        // In edit mode this step submits directly, so the button reads Submit and the spacer is
        // hidden; otherwise it reads Next.
        if (editMode) {
            findViewById(R.id.sypi_payment_step0_space_buttons).setVisibility(View.GONE);
            nextButton.setText(config.getStringRes("pmt_submit_button_text", R.string.sypi_submit));
        } else {
            findViewById(R.id.sypi_payment_step0_space_buttons).setVisibility(View.VISIBLE);
            nextButton.setText(config.getStringRes("pmt_next_button_text", R.string.sypi_next));
        }

        // Stays disabled until updateNextButtonState finds an account, an amount, a date and a
        // source.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPayment();
            }
        });

        // loadAccountData makes blocking network calls, so it runs through the SDK executor and
        // not on the UI thread.
        WelsavelSdk.execute(new Runnable() {
            @Override
            public void run() {
                loadAccountData();
            }
        });

        EventTracker.trackEvent("Payments", getPageTitle());
    }

    /**
     * Called from the background thread; hands the step 0 result to the UI thread, where
     * handlePaymentOptions can touch views.
     */
    private void postPaymentOptions(final JsonObject result) {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                handlePaymentOptions(result);
            }
        });
    }

    /**
     * Hides the loading indicator shown by loadPaymentOptions. It then either reports the failure,
     * or fills in a default amount and option index and wires up the amount picker.
     */
    private void handlePaymentOptions(final JsonObject result) {
        PlugInController.getInstance().hideLoading();
        Logger.info("user_payment (0)", result.toString());
        final PaymentDetails details = session.getTrackerState();
        if (!JsonTool.getBoolean(result, "success", false)) {
            ErrorDialogs.showErrorWithDefault(result, getResources().getString(R.string.sypi_error));
            // error_status is mapped to a code. The four known statuses (payments unavailable,
            // zero balance, credit balance, payment already scheduled) leave this step after the
            // error dialog. Any other status, including a missing one, keeps the user here.
            String error = JsonTool.getStringOrEmpty(result, "error_status");
            int type;
            switch (error) {
                case "credit_balance":
                    type = 2;
                    break;
                case "zero_balance":
                    type = 1;
                    break;
                case "payment_already_scheduled":
                    type = 3;
                    break;
                case "payments_unavailable":
                    type = 0;
                    break;
                default:
                    type = -1;
                    break;
            }
            if (type == 0 || type == 1 || type == 2 || type == 3) {
                PlugInController.getInstance().goBack();
            }
        } else {

            // If options is missing or empty, the amount row gets no listener and the amount text
            // is left unchanged.
            JsonArray options = JsonTool.getJsonArray(result, "payment_options");
            if (options != null && options.size() > 0) {
                // With no stored amount, the first option becomes the default. Its option_index,
                // parsed with Integer.valueOf, becomes the sequence, and its value without the
                // dollar sign becomes the amount, so "$125.00" is stored as "125.00".
                if (details.getPaymentMethod() == null) {
                    JsonObject firstOption = (JsonObject) options.get(0);
                    details.setSequence(Integer.valueOf(JsonTool.getStringOrEmpty(firstOption, "option_index")));
                    details.setPaymentMethod(JsonTool.getStringOrEmpty(firstOption, "value").replace("$", ""));
                } else if (details.getSequence() == -1) {
                    String amount = details.getPaymentMethod();
                    for (JsonElement option : options) {
                        if (!option.isJsonObject()) {
                            continue;
                        }
                        JsonObject jsonOption = (JsonObject) option;
                        String value = JsonTool.getStringOrEmpty(jsonOption, "value").replace("$", "");
                        if (value.equals(amount) || value.isEmpty()) {
                            details.setSequence(Integer.valueOf(JsonTool.getStringOrEmpty(jsonOption, "option_index")));
                            break;
                        }
                    }
                }

                UiThreadUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        amountText.setText("$" + details.getPaymentMethod());
                    }
                });

                // The listener keeps this options array, so the dialog and the custom-amount
                // fallback both read the same list.
                amountRow.setOnClickListener(amountPickerListener(options));
            }

            // Reached on success even when there are no options, so the button state reflects
            // whatever is stored.
            updateNextButtonState();
        }
    }

    @NonNull
    private View.OnClickListener amountPickerListener(final JsonArray options) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PaymentDetails details = session.getTrackerState();
                EventTracker.trackEvent("Payments", getPageTitle(), "Select Payment Amount");
                final Context context = AppSession.getContextForView(PaymentStepView.this);
                AmountChoiceView amountView = new AmountChoiceView(context, options, details.getSequence(), details.getPaymentMethod());
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle(PluginConfig.getInstance().getStringRes("pmt_scheduleamnt_header_label_text", R.string.sypi_payments_select_amount)).setView(amountView);
                dialogBuilder.setPositiveButton(R.string.sypi_select, amountDialogConfirmListener(amountView, options));
                dialogBuilder.setNegativeButton(R.string.sypi_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        CommonUtils.hideKeyboard(context, PaymentStepView.this);
                    }
                });
                dialogBuilder.show();
            }
        };
    }

    @NonNull
    private DialogInterface.OnClickListener amountDialogConfirmListener(final View amountView, final JsonArray options) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                RadioGroup amountRadioGroup = (RadioGroup) amountView.findViewById(R.id.sypi_payment_dialog_amounts_list);
                int selectedId = amountRadioGroup.getCheckedRadioButtonId();
                // -1 is what RadioGroup returns when nothing is checked, so pressing Select with
                // no choice does nothing.
                if (selectedId == -1) {
                    return;
                }

                PaymentDetails details = session.getTrackerState();
                JsonObject selectedAmount = (JsonObject) amountView.findViewById(selectedId).getTag();
                if (selectedAmount != null) {
                    details.setPaymentMethod(JsonTool.getStringOrEmpty(selectedAmount, "value").replace("$", ""));
                    // The option index comes from the radio id minus 1000, so a button with id
                    // 1002 stores sequence 2; the value still comes from the tag.
                    details.setSequence(selectedId - 1000);
                } else {
                    EditText customText = (EditText) amountView.findViewById(R.id.sypi_payment_dialog_amounts_edittext_custom);
                    ThemeColors.applyProgressTint(customText, AppSession.getContextForView(PaymentStepView.this));
                    String customValue = customText.getText().toString();
                    // An empty field leaves everything as it was.
                    if (customValue.isEmpty()) {
                        return;
                    }
                    // The text is parsed as a double, with a lone "." read as zero, and formatted
                    // as US currency without the dollar sign. So "12.5" becomes "12.50", "1234"
                    // becomes "1,234.00", and "." becomes "0.00", which updateNextButtonState
                    // rejects. Text that is not a number makes Double.valueOf throw
                    // NumberFormatException.
                    details.setPaymentMethod(NumberFormat.getCurrencyInstance(Locale.US).format(Double.valueOf(customValue.equals(".") ? "0" : customValue)).replace("$", ""));
                    // A custom amount always takes the option_index of the last entry in options.
                    details.setSequence(Integer.valueOf(JsonTool.getStringOrEmpty((JsonObject) options.get(options.size() - 1), "option_index")));
                }
                amountText.setText("$" + details.getPaymentMethod());
                updateNextButtonState();
            }
        };
    }

    /** Called when the user taps on "Next". */
    private void submitPayment() {
        // Sends the step 1 request built from tracker state. The date fields go out as the stored
        // strings, for example payment_month "03".
        PaymentDetails details = session.getTrackerState();
        EventTracker.trackEvent("Payments", getPageTitle(), "Schedule Payment");
        SypiRequest request = new SypiRequest(getRequestType());
        request.addProfileId();
        request.addElement("step", 1);
        request.addElement("accountID", accountId);

        String statusText = details.getStatusText();
        // bank_accountID depends on the mode. With bank account ids it is statusText, which then
        // holds a bank id. In edit mode without them it is the numeric selectedSourceIndex.
        // Otherwise it is statusText again, which handleBankAccounts and the source dialog set to
        // a bank id in that mode.
        if (session.usesBankAccountIds()) {
            request.addElement("bank_accountID", statusText);
        } else if (editMode) {
            request.addElement("bank_accountID", selectedSourceIndex);
        } else {
            request.addElement("bank_accountID", statusText);
        }

        request.addElement("amount", details.getPaymentMethod());
        request.addElement("payment_option", details.getSequence());
        request.addElement("payment_year", details.getDescription());
        request.addElement("payment_month", details.getReference());
        request.addElement("payment_date", details.getAccountNumber());
        // Subclass hook, called after the common fields so a subclass can add its own; the same
        // hook runs for the step 0 request.
        onPrepareRequest(request);
        PlugInController.getInstance().showLoading();
        // paymentCallback hides the loading indicator on either outcome.
        request.executeAsync(paymentCallback);
    }

    /** Called when the frame is opened (must run on non-UI thread). */
    private void loadAccountData() {
        // Assigned first so both requests below carry it.
        accountId = session.getSessionState().getAccountId();

        // Both calls block, so payment options are fetched and posted before bank accounts are
        // even requested. A null result in the first still lets the second run.
        loadPaymentOptions();
        loadBankAccounts();
    }

    /**
     * Fetches the step 0 options synchronously. Any exception is printed and treated like a null
     * response, which only hides the loading indicator and shows no message.
     */
    private void loadPaymentOptions() {
        SypiRequest request = new SypiRequest(getRequestType());
        request.addProfileId();
        request.addElement("step", 0);
        request.addElement("accountID", accountId);
        onPrepareRequest(request);
        PlugInController.getInstance().showLoading();
        JsonObject result = null;
        try {
            result = request.fetchResponse();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (result == null) {
            dismissLoading();
            return;
        }
        postPaymentOptions(result);
    }

    private void loadBankAccounts() {
        // True only when getRequestType returns "edit_payment" (case ignored). It is passed to
        // AddBankStep1View.setEditMode whenever the user is sent to add a source.
        final boolean editPayment = "edit_payment".equalsIgnoreCase(getRequestType());

        // Unlike the step requests, this one skips onPrepareRequest, so subclass fields are not
        // added.
        SypiRequest request = new SypiRequest("get_bank_accounts");
        request.addProfileId();
        request.addElement("accountID", accountId);
        PlugInController.getInstance().showLoading();
        JsonObject result = null;
        try {
            result = request.fetchResponse();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (result == null) {
            dismissLoading();
            return;
        }
        postBankAccounts(editPayment, result);
    }

    /**
     * Hides the loading indicator on the UI thread; used when a background fetch returns nothing.
     */
    private void dismissLoading() {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                PlugInController.getInstance().hideLoading();
            }
        });
    }

    private void postBankAccounts(final boolean editPayment, final JsonObject result) {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                handleBankAccounts(editPayment, result);
            }
        });
    }

    /**
     * Runs on the UI thread. It builds the source list, restores the stored source from tracker
     * state or defaults to the first account, and labels the source row. With no accounts, or on
     * error, it routes to the add-bank view instead.
     */
    private void handleBankAccounts(boolean editPayment, JsonObject result) {
        Logger.info("get_bank_accounts", result.toString());
        // On failure the errors string is shown, falling back to the generic error text, and the
        // user is sent to add a bank account.
        if (!JsonTool.getBoolean(result, "success", false)) {
            showErrorDialog(JsonTool.getString(result, "errors", getResources().getString(R.string.sypi_error)));
            showAddSourceView(editPayment);
            PlugInController.getInstance().hideLoading();
            return;
        }

        JsonElement bankAccounts = result.get("current_bank_accounts");
        // If current_bank_accounts is missing or is not an array, the arrays stay unset and the
        // source row gets no listener; only the row text and the button state are refreshed below.
        if (bankAccounts != null && bankAccounts.isJsonArray()) {
            JsonArray accounts = (JsonArray) bankAccounts;
            int accountsCount = accounts.size();
            if (accountsCount == 0) {
                showAddSourceView(editPayment);
                PlugInController.getInstance().hideLoading();
                return;
            }

            bankIds = new String[accountsCount];
            // One extra slot for the add-source entry at index accountsCount.
            sourceNames = new String[accountsCount + 1];
            accountNumbers = new String[accountsCount + 1];

            final PaymentDetails details = session.getTrackerState();
            for (int i = 0; i < accountsCount; i++) {
                JsonObject bankAccount = (JsonObject) accounts.get(i);
                bankIds[i] = JsonTool.getString(bankAccount, "bank_id", "");
                accountNumbers[i] = JsonTool.getString(bankAccount, "account_number", "");
                String account = JsonTool.getString(bankAccount, "account_nickname", "");
                // For example, nickname "Checking" and number "123456789" give "Checking
                // (...6789)".
                sourceNames[i] = buildSourceLabel(account, accountNumbers[i]);

                // The stored source is compared with each account. The loop does not stop on a
                // match, so with several matches the last one wins. In edit mode without bank
                // account ids, the formatted label with the full number is written back; the other
                // modes write the bank id, with the account number in dueDateText.
                if (isSameSource(details.getStatusText(), sourceNames[i], accountNumbers[i])) {
                    selectedSourceIndex = i;

                    if (session.usesBankAccountIds()) {
                        details.setStatusText(bankIds[i]);
                        details.setDueDateText(accountNumbers[i]);
                    } else if (editMode) {
                        details.setStatusText(formatSourceLabel(sourceNames[i], accountNumbers[i]));
                    } else {
                        details.setStatusText(bankIds[i]);
                        details.setDueDateText(accountNumbers[i]);
                    }
                }
            }

            // With no stored source, the first account is chosen: its bank id becomes statusText
            // and its label becomes amountText, the text shown in the source row.
            if (details.getStatusText() == null) {
                selectedSourceIndex = 0;
                details.setStatusText(bankIds[0]);
                details.setAmountText(sourceNames[0]);
            }
            session.getTrackerState().refresh();

            // This last entry opens the add-bank view when chosen; sourceSelectedListener
            // recognizes it by index accountsCount.
            sourceNames[accountsCount] = getResources().getString(R.string.sypi_payments_add_source);
            sourceRow.setOnClickListener(sourceListClickListener(accountsCount, editPayment));
        }

        // Tracker state's amountText holds the source label here, not a money amount.
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                sourceText.setText(session.getTrackerState().getAmountText());
            }
        });

        updateNextButtonState();
        PlugInController.getInstance().hideLoading();
    }

    /**
     * Replaces this step with the first add-bank view, carrying over the editPayment flag.
     */
    private void showAddSourceView(final boolean editPayment) {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                AddBankStep1View addBankView = new AddBankStep1View(AppSession.getContextForView(PaymentStepView.this));
                addBankView.setEditMode(editPayment);
                PlugInController.getInstance().showView(PlugInController.Destination.PAYMENT, addBankView, false);
            }
        });
    }

    @NonNull
    private OnClickListener sourceListClickListener(final int accountsCount, final boolean editPayment) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackEvent("Payments", getPageTitle(), "Select Source");
                String title = PluginConfig.getInstance().getStringRes("pmt_schedulesource_header_label_text", R.string.sypi_payments_select_source);
                final int oldSelectedIndex = selectedSourceIndex;
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppSession.getContextForView(PaymentStepView.this));
                dialogBuilder.setTitle(title)
                             .setSingleChoiceItems(sourceNames, selectedSourceIndex, sourceSelectionListener)
                             .setPositiveButton(R.string.sypi_select, sourceSelectedListener(accountsCount, editPayment))
                             .setNegativeButton(R.string.sypi_cancel, new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface arg0, int arg1) {
                                     selectedSourceIndex = oldSelectedIndex;
                                 }
                             })
                             .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {
                                     selectedSourceIndex = oldSelectedIndex;
                                 }
                             });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        };
    }

    @NonNull
    private DialogInterface.OnClickListener sourceSelectedListener(final int accountsCount, final boolean editPayment) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                int selectedIndex = selectedSourceIndex;
                if (selectedIndex == accountsCount) {
                    showAddSourceView(editPayment);
                    return;
                }

                PaymentDetails details = session.getTrackerState();
                // Uses the same per-mode forms as handleBankAccounts. In edit mode the stored text
                // is the label plus the full number, so "Checking (...6789)" and "123456789" give
                // "Checking (...6789) (...123456789)", which isSameSource matches on a later load.
                if (session.usesBankAccountIds()) {
                    details.setStatusText(bankIds[selectedIndex]);
                    details.setDueDateText(accountNumbers[selectedIndex]);
                } else if (editMode) {
                    details.setStatusText(formatSourceLabel(sourceNames[selectedIndex], accountNumbers[selectedIndex]));
                } else {
                    details.setStatusText(bankIds[selectedIndex]);
                    details.setDueDateText(accountNumbers[selectedIndex]);
                }

                details.setAmountText(sourceNames[selectedIndex]);
                sourceText.setText(details.getAmountText());
                updateNextButtonState();
            }
        };
    }

    /**
     * Records each tap in the list; arg1 is the tapped row, so the add-source row gives
     * accountsCount.
     */
    DialogInterface.OnClickListener sourceSelectionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            selectedSourceIndex = arg1;
        }
    };

    /**
     * Handles the step 1 response from submitPayment. In edit mode, success stores the
     * confirmation number and user message that PaymentConfirmationView2 is built after; otherwise
     * success moves on to getNextStepView. Failure shows the errors text or the generic error, and
     * the user stays on this step.
     */
    private final ResponseCallback paymentCallback = new ResponseCallback() {

        @Override
        public void onResponse(JsonObject result) throws IOException {
            PlugInController.getInstance().hideLoading();
            Logger.info("user_payment (1)", result.toString());
            if (JsonTool.getBoolean(result, "success", false)) {
                if (editMode) {
                    session.getTrackerState().setConfirmationNumber(JsonTool.getStringOrEmpty(result, "confirmation_number"));
                    session.getTrackerState().setUserMessage(JsonTool.getStringOrEmpty(result, "user_message"));
                    PaymentConfirmationView2 confirmationView = new PaymentConfirmationView2(AppSession.getContextForView(PaymentStepView.this));
                    PlugInController.getInstance().showView(PlugInController.Destination.PAYMENT, confirmationView, false);
                } else {
                    PlugInController.getInstance().showView(PlugInController.Destination.PAYMENT, getNextStepView(), true);
                }
            } else {
                showErrorDialog(JsonTool.getString(result, "errors", getResources().getString(R.string.sypi_error)));
            }
        }

        @Override
        public void onFailure(Exception t) {
            PlugInController.getInstance().hideLoading();
            t.printStackTrace();
            showErrorDialog(getResources().getString(R.string.sypi_error));
        }

    };

    /**
     * Posted to the UI thread. No dialog is shown when there is no fragment context to attach it
     * to.
     */
    private static void showErrorDialog(final String errors) {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                Context context = AppSession.getFragmentContext();
                if (context == null) {
                    return;
                }
                new AlertDialog.Builder(context).setMessage(errors)
                        .setNegativeButton(R.string.sypi_ok, null).show();
            }
        });
    }

    /**
     * Builds the list label from a nickname and the last four characters of the number: "Checking"
     * and "123456789" give "Checking (...6789)". A number shorter than four characters adds
     * nothing, so "Savings" and "12" give "Savings", and both empty give an empty string.
     */
    public static String buildSourceLabel(String account, String accountNumber) {
        StringBuilder source = new StringBuilder();

        if (!TextUtils.isEmpty(account)) {
            source.append(account);
        }
        if (TextUtils.isEmpty(accountNumber)) {
            return source.toString();
        }
        if (accountNumber.length() >= 4) {
            source.append(" (...");
            for (int i = accountNumber.length() - 4, max = accountNumber.length(); i < max; i++) {
                source.append(accountNumber.charAt(i));
            }
            source.append(")");
        }
        return source.toString();
    }

    /**
     * Decides whether a stored statusText refers to the given account; any null argument means no
     * match.
     */
    protected boolean isSameSource(String statusText, String bankName, String accountNumber) {
        if (statusText == null || bankName == null || accountNumber == null) {
            return false;
        }
        // Outside edit mode the label is cut at its last "(" and trimmed, so "Checking (...6789)"
        // is compared as "Checking"; in edit mode the full label must prefix statusText. Either
        // way statusText, with every ")" removed, must end with the full account number. For
        // example, "Checking (...123456789)" matches "Checking" and "123456789".
        if (!editMode) {
            int hyphenIndex = bankName.lastIndexOf("(");
            if (hyphenIndex != -1) {
                bankName = bankName.substring(0, hyphenIndex).trim();
            }
        }
        return statusText.startsWith(bankName) && statusText.replace(")", "").endsWith(accountNumber);
    }

    /**
     * Unlike buildSourceLabel, this appends the whole account number, not the last four
     * characters; an empty number returns bankName unchanged.
     */
    protected String formatSourceLabel(String bankName, String accountNumber) {
        if (TextUtils.isEmpty(accountNumber)) {
            return bankName;
        }
        return bankName + " (..." + accountNumber + ")";
    }

    /**
     * Request type for both step requests; loadBankAccounts also compares it with "edit_payment".
     */
    protected String getRequestType() {
        return "user_payment";
    }

    @NonNull
    protected String getPageTitle() {
        return "Make a Payment";
    }

    /**
     * Checks every input again in a task posted to the UI thread, so it can be called from any
     * thread. Next is enabled only with an account id; an amount that is neither null nor "0.00"
     * and whose text is not the select-amount placeholder; all three date parts; and a source in
     * both statusText and amountText.
     */
    private void updateNextButtonState() {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                if ( accountId != null &&
                     !amountText.getText().toString().equals(getResources().getString(R.string.sypi_payments_select_amount)) &&
                     session.getTrackerState().getPaymentMethod() != null &&
                     !session.getTrackerState().getPaymentMethod().equals("0.00") &&
                     session.getTrackerState().getDescription() != null &&
                     session.getTrackerState().getReference() != null &&
                     session.getTrackerState().getAccountNumber() != null &&
                     session.getTrackerState().getStatusText() != null &&
                     session.getTrackerState().getAmountText() != null ) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Protected so a subclass can choose the view shown after a successful step outside edit mode.
     */
    protected SchedulePaymentView getNextStepView() {
        return new SchedulePaymentView(AppSession.getContextForView(this));
    }

    /**
     * Protected hook so a subclass can add fields to the step 0 and step 1 requests.
     */
    protected void onPrepareRequest(SypiRequest request) { /* do nothing, no extra request params needed */ }

    @Override
    public void onDateSet(DatePicker datePicker, final int year, final int month, final int day) {
        session.getTrackerState().setDescription(String.valueOf(year));
        session.getTrackerState().setReference(String.format("%02d", month + 1));
        session.getTrackerState().setAccountNumber(String.format("%02d", day));
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                dateText.setText(dateFormat.format(new GregorianCalendar(year, month, day).getTime()));
            }
        });
        updateNextButtonState();
    }

}
