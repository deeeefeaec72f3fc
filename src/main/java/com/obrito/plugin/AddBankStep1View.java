/*
 * Collects the first step of adding a bank account: account type, a nine-character routing number,
 * the account number typed twice, and an optional nickname. The fields are prefilled from the
 * shared session's feature-set state, so values saved earlier (for example when the user comes
 * back from the confirmation step) reappear. Radio-group and text changes re-run
 * updateNextEnabled, which enables Next only when every rule passes. submitStep, reached from Next
 * or Enter in the nickname field, writes the entries back into the same feature-set state and then
 * navigates to AddBankStep2View, which reads them.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v4.widget.TintableCompoundButton;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;

class AddBankStep1View extends RelativeLayout {

    /**
     * Session singleton; its feature-set state is the hand-off between this step and
     * AddBankStep2View: flag holds the type ('C' or 'S'), title the routing number, message the
     * account number, hint the nickname.
     */
    final AppSession session = AppSession.getInstance();

    /**
     * When true the type choice is hidden and the account is always validated and saved as
     * checking.
     */
    private boolean typeLocked;
    private RadioGroup accountTypeGroup;
    private EditText routingField, accountField, confirmField, nicknameField;
    private AppCompatButton cancelButton, nextButton;

    /**
     * Inclusive length bounds for the account number, read once from configuration when the view
     * is built.
     */
    private int checkingMinLength;
    private int checkingMaxLength;
    private int savingsMinLength;
    private int savingsMaxLength;

    /**
     * Not read while building the view, only in submitStep, so setting it after construction still
     * takes effect.
     */
    private boolean editMode = false;

    public AddBankStep1View( Context context ) {
        super(context);
        bindViews();
    }

    protected void bindViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.sypi_payment_addbank_step1, this, true);
        // Retail-card and Gen5 sessions get no type choice.
        typeLocked = session.isRetailCard() || session.isGen5();

        // Defaults are 4–16 digits for checking and 5–16 for savings; a configured value that is
        // not an integer makes parseInt throw NumberFormatException and the view cannot be built.
        checkingMinLength = Integer.parseInt(PluginConfig.getInstance().getString("min_checking_account_length", "4"));
        checkingMaxLength = Integer.parseInt(PluginConfig.getInstance().getString("max_checking_account_length", "16"));
        savingsMinLength = Integer.parseInt(PluginConfig.getInstance().getString("min_savings_account_length", "5"));
        savingsMaxLength = Integer.parseInt(PluginConfig.getInstance().getString("max_savings_account_length", "16"));

        TextView step1Text = (TextView) findViewById(R.id.sypi_payment_addbank_step1_text_step1);
        accountTypeGroup = (RadioGroup) findViewById(R.id.sypi_payment_addbank_step1_group_type);
        AppCompatRadioButton checkingRadio = (AppCompatRadioButton) findViewById(R.id.sypi_payment_addbank_step1_radio_checking);
        AppCompatRadioButton savingsRadio = (AppCompatRadioButton) findViewById(R.id.sypi_payment_addbank_step1_radio_savings);
        routingField = (EditText) findViewById(R.id.sypi_payment_addbank_step1_edittext_routing);
        accountField = (EditText) findViewById(R.id.sypi_payment_addbank_step1_edittext_account);
        confirmField = (EditText) findViewById(R.id.sypi_payment_addbank_step1_edittext_account_confirm);
        nicknameField = (EditText) findViewById(R.id.sypi_payment_addbank_step1_edittext_nickname);
        cancelButton = (AppCompatButton) findViewById(R.id.sypi_payment_addbank_step1_button_cancel);
        nextButton = (AppCompatButton) findViewById(R.id.sypi_payment_addbank_step1_button_next);

        ThemeColors.applyProgressTint(routingField, getContext());
        ThemeColors.applyProgressTint(accountField, getContext());
        ThemeColors.applyProgressTint(confirmField, getContext());
        ThemeColors.applyProgressTint(nicknameField, getContext());
        ThemeColors.applyButtonTint((TintableCompoundButton) checkingRadio);
        ThemeColors.applyButtonTint((TintableCompoundButton) savingsRadio);

        ThemeColors.applyBackgroundColor(step1Text, "background_color_subnav");
        ThemeColors.applyFontColor(step1Text, "font_color_subnav");
        ThemeColors.applyFontColor(checkingRadio, "font_color");
        ThemeColors.applyFontColor(savingsRadio, "font_color");
        ThemeColors.applySecondaryButtonColors(cancelButton, "addbank_cancel_button_color", "addbank_cancel_button_text_color");
        ThemeColors.applyButtonColors(nextButton, "addbank_next_button_color", "addbank_next_button_text_color");
        ThemeColors.applyFontColor(routingField, "font_color");
        ThemeColors.applyFontColor(accountField, "font_color");
        ThemeColors.applyFontColor(confirmField, "font_color");
        ThemeColors.applyFontColor(nicknameField, "font_color");

        step1Text.setText( PluginConfig.getInstance().getString("addbank_sourcestep1_label_text") );
        routingField.setHint( PluginConfig.getInstance().getString("addbank_routingnum_label_text") );
        accountField.setHint( PluginConfig.getInstance().getString("addbank_actnum_label_text") );
        confirmField.setHint( PluginConfig.getInstance().getString("addbank_actnumconf_label_text") );
        nicknameField.setHint( PluginConfig.getInstance().getString("addbank_actnickname_label_text") );

        // Restores a previously chosen type; any other flag value leaves the radios as the layout
        // defines them.
        if ( session.getFeatureSetState().getFlag() == 'C' ) {
            checkingRadio.setChecked(true);
            savingsRadio.setChecked(false);
        } else if ( session.getFeatureSetState().getFlag() == 'S' ) {
            checkingRadio.setChecked(false);
            savingsRadio.setChecked(true);
        }

        // These setText calls run before the text watchers are attached below, so they do not
        // trigger validation by themselves. The confirm field gets the account number too, so a
        // restored draft already matches.
        routingField.setText( session.getFeatureSetState().getTitle() );
        accountField.setText( session.getFeatureSetState().getMessage() );
        confirmField.setText( session.getFeatureSetState().getMessage() );
        nicknameField.setText( session.getFeatureSetState().getHint() );

        // Attached after the radios are restored, so that restore does not fire it either.
        accountTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateNextEnabled();
            }
        });

        if (typeLocked) {
            accountTypeGroup.setVisibility(View.GONE);
        }

        // Only routing, account and confirmation are watched; the nickname has no rule and does
        // not affect Next.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        routingField.addTextChangedListener(watcher);
        accountField.addTextChangedListener(watcher);
        confirmField.addTextChangedListener(watcher);

        // Enter in the nickname field submits. Both the down and up events are consumed so the key
        // has no default effect, but only the down event submits, so one key press submits once.
        nicknameField.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        submitStep();
                    }
                    return true;
                }
                return false;
            }
        });

        // Only the first banner of the "addbank_page_check" group is shown; with no group or an
        // empty one the image view is left untouched.
        JsonArray checkBanners = JsonTool.getJsonArray(session.getBannerGroups(), "addbank_page_check");
        if (checkBanners !=  null && checkBanners.size() > 0) {
            final JsonObject checkBanner = (JsonObject)checkBanners.get(0);
            // The banner's "image" value is appended to a fixed base path to form the image
            // address.
            String checkUrl = "https://static.images.example/img/md5/" + JsonTool.getStringOrEmpty(checkBanner, "image");
            ImageView bannerImage = (ImageView) findViewById(R.id.sypi_payment_addbank_step1_image);
            bannerImage.setContentDescription(JsonTool.getStringOrEmpty(checkBanner, "label"));
            ImageLoader.load(checkUrl, bannerImage);
            bannerImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.trackEvent("Banner", JsonTool.getStringOrEmpty(checkBanner, "position_name"), JsonTool.getStringOrEmpty(checkBanner, "banner_id"));
                    // A banner without script fields runs action type "NA" with an empty value.
                    PlugInController.getInstance().runAction(JsonTool.getString(checkBanner, "script_type", "NA"), JsonTool.getString(checkBanner, "script_value", ""));
                }
            });
        }

        cancelButton.setText( PluginConfig.getInstance().getStringRes("addbank_cancel_button_text", R.string.sypi_cancel) );
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PlugInController.getInstance().goBack();
            }
        });
        nextButton.setText( PluginConfig.getInstance().getStringRes("addbank_next_button_text", R.string.sypi_next) );
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitStep();
            }
        });
        // Needed because prefilled text and radios were set before any listener existed; without
        // it Next keeps the layout's state even when the restored draft is valid.
        updateNextEnabled();
        EventTracker.trackEvent("Payments", "Add a Bank", "Step 1");
    }

    /**
     * Recomputes whether Next is enabled from the current type, field lengths and equality. It is
     * the only place the button's enabled state is set, and submitStep relies on it as its gate.
     */
    private void updateNextEnabled() {
        // With no lock and no radio checked, the type is invalid. Both checking and savings below
        // are then false, so the length checks pass trivially and only this flag blocks Next.
        boolean isAccountTypeInvalid = !typeLocked && accountTypeGroup.getCheckedRadioButtonId() == -1;
        Editable accountNumber = accountField.getText();
        Editable confirmNumber = confirmField.getText();
        // A locked type counts as checking, so the checking bounds apply.
        boolean checking = typeLocked || accountTypeGroup.getCheckedRadioButtonId() == R.id.sypi_payment_addbank_step1_radio_checking;
        boolean savings = !typeLocked && accountTypeGroup.getCheckedRadioButtonId() == R.id.sypi_payment_addbank_step1_radio_savings;
        // Example with defaults: savings selected and account "1234" gives length 4 < 5, so it is
        // invalid; the same input under checking (minimum 4) passes.
        boolean isAccountNumberInvalid = checking && (accountNumber.length() < checkingMinLength || accountNumber.length() > checkingMaxLength) ||
                savings && (accountNumber.length() < savingsMinLength || accountNumber.length() > savingsMaxLength);
        boolean isConfirmNumberInvalid = checking && (confirmNumber.length() < checkingMinLength || confirmNumber.length() > checkingMaxLength) ||
                savings && (confirmNumber.length() < savingsMinLength || confirmNumber.length() > savingsMaxLength);
        // The routing number must be exactly 9 characters, and the two account entries must match
        // as strings, not just both be valid.
        if ( !isAccountTypeInvalid &&
                routingField.getText().length() == 9 && !isAccountNumberInvalid && !isConfirmNumberInvalid &&
                accountNumber.toString().equals( confirmNumber.toString() ) ) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    /**
     * Saves the draft into the session and moves to the confirmation step.
     */
    private void submitStep() {
        // Enter in the nickname field bypasses the button, so this check stops an invalid form
        // from being submitted.
        if (!nextButton.isEnabled()) {
            return;
        }
        CommonUtils.hideKeyboard();
        if (!typeLocked) {
            if (accountTypeGroup.getCheckedRadioButtonId() == R.id.sypi_payment_addbank_step1_radio_checking) {
                session.getFeatureSetState().setFlag('C');
            } else if (accountTypeGroup.getCheckedRadioButtonId() == R.id.sypi_payment_addbank_step1_radio_savings) {
                session.getFeatureSetState().setFlag('S');
            } else {
                // no type selected
                return;
            }
        } else {
            // a locked type is checking (see updateNextEnabled)
            session.getFeatureSetState().setFlag('C');
        }

        // These writes must happen before AddBankStep2View is constructed, because its constructor
        // reads them to fill its labels and capture the nickname.
        session.getFeatureSetState().setTitle( routingField.getText().toString() );
        session.getFeatureSetState().setMessage( accountField.getText().toString() );
        session.getFeatureSetState().setHint( nicknameField.getText().toString() );
        AddBankStep2View v = new AddBankStep2View(getContext());
        // Carries the edit flag forward so step 2 can choose its destination after success.
        v.setEditMode(editMode);
        PlugInController.getInstance().navigate(PlugInController.Destination.PAYMENT, v, false);
    }

    /**
     * Call right after construction; the value is only used when the step is submitted.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
}
