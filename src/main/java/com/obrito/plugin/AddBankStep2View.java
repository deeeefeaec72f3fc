/*
 * Shows the bank details saved by step 1 for confirmation and sends them to the server. The
 * constructor reads routing number, account number and nickname from the session's feature-set
 * state into labels, hiding the nickname rows when it is empty. Edit rebuilds a prefilled
 * AddBankStep1View from the same state. Confirm builds an "add_bank_account" request, shows the
 * loading indicator and runs it asynchronously. responseHandler hides the indicator in every case,
 * then shows an error, or on success moves to the payment page chosen by editMode.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;

import java.io.IOException;

class AddBankStep2View extends RelativeLayout {

    /**
     * Source of every value shown and sent; step 1 must have filled its feature-set state first.
     */
    final AppSession session = AppSession.getInstance();
    /**
     * Decides the page opened after a successful add; it is read only when the response arrives.
     */
    private boolean editMode = false;

    private AppCompatButton editButton, confirmButton;

    public AddBankStep2View( Context context ) {
        super(context);
        bindViews();
    }

    protected void bindViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.sypi_payment_addbank_step2, this, true);
        TextView step2Text = (TextView) findViewById(R.id.sypi_payment_addbank_step2_text_step2);
        TextView confirmationText = (TextView) findViewById(R.id.sypi_payment_addbank_step2_text_confirmation);
        TextView routingLabel = (TextView) findViewById(R.id.sypi_payment_addbank_step2_text_routing_label);
        TextView routingValue = (TextView) findViewById(R.id.sypi_payment_addbank_step2_text_routing);
        TextView accountLabel = (TextView) findViewById(R.id.sypi_payment_addbank_step2_text_account_label);
        TextView accountValue = (TextView) findViewById(R.id.sypi_payment_addbank_step2_text_account);
        TextView nicknameLabel = (TextView) findViewById(R.id.sypi_payment_addbank_step2_text_nickname_label);
        TextView nicknameValue = (TextView) findViewById(R.id.sypi_payment_addbank_step2_text_nickname);
        TextView authorizationText = (TextView) findViewById(R.id.sypi_payment_addbank_step2_text_authorization);
        editButton = (AppCompatButton) findViewById(R.id.sypi_payment_addbank_step2_button_edit);
        confirmButton = (AppCompatButton) findViewById(R.id.sypi_payment_addbank_step2_button_confirm);

        ThemeColors.applyBackgroundColor(step2Text, "background_color_subnav");
        ThemeColors.applyFontColor(step2Text, "font_color_subnav");
        ThemeColors.applyFontColor(confirmationText, "font_color");
        ThemeColors.applyFontColor(routingLabel, "font_color");
        ThemeColors.applyFontColor(routingValue, "font_color");
        ThemeColors.applyFontColor(accountLabel, "font_color");
        ThemeColors.applyFontColor(accountValue, "font_color");
        ThemeColors.applyFontColor(nicknameLabel, "font_color");
        ThemeColors.applyFontColor(nicknameValue, "font_color");
        ThemeColors.applyFontColor(authorizationText, "font_color");
        ThemeColors.applySecondaryButtonColors(editButton, "addbank_edit_button_color", "addbank_edit_button_text_color");
        ThemeColors.applyButtonColors(confirmButton, "addbank_confirm_button_color", "addbank_confirm_button_text_color");

        // Captured once at construction; the request sends this value, while type, routing and
        // account are read from the session again at click time.
        final String nickname = session.getFeatureSetState().getHint();

        step2Text.setText( PluginConfig.getInstance().getString("addbank_sourcestep2_label_text") );
        confirmationText.setText( PluginConfig.getInstance().getString("addbank_bankconf_label_text") );
        routingLabel.setText( PluginConfig.getInstance().getString("addbank_routingnum_label_text") );
        routingValue.setText( session.getFeatureSetState().getTitle() );
        accountLabel.setText( PluginConfig.getInstance().getString("addbank_actnum_label_text") );
        accountValue.setText( session.getFeatureSetState().getMessage() );
        nicknameLabel.setText( PluginConfig.getInstance().getString("addbank_actnickname_label_text") );
        nicknameValue.setText( nickname );
        authorizationText.setText( PluginConfig.getInstance().getString("addbank_auth_label_text") );

        // A null or empty nickname hides both its label and its value instead of showing an empty
        // row.
        if (nickname == null || nickname.isEmpty()) {
            nicknameLabel.setVisibility(View.GONE);
            nicknameValue.setVisibility(View.GONE);
        }

        editButton.setText( PluginConfig.getInstance().getStringRes("addbank_edit_button_text", R.string.sypi_edit) );
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Step 1 rebuilds from the session state, so the user sees the entries they just
                // reviewed, and the edit flag is passed back so it survives the round trip.
                AddBankStep1View v1 = new AddBankStep1View(AppSession.getContextForView(AddBankStep2View.this));
                v1.setEditMode(editMode);
                PlugInController.getInstance().navigate(PlugInController.Destination.PAYMENT, v1, false);
            }
        });
        confirmButton.setText( PluginConfig.getInstance().getStringRes("addbank_confirm_button_text", R.string.sypi_confirm) );
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SypiRequest req = new SypiRequest("add_bank_account");
                req.addProfileId();
                req.addElement("accountID", session.getSessionState().getAccountId());
                // Sends the 'C' or 'S' flag written by step 1 as the account type id.
                req.addElement("account_type_id", Character.valueOf(session.getFeatureSetState().getFlag()));
                req.addElement("bank_routing_number", session.getFeatureSetState().getTitle());
                req.addElement("bank_account_number", session.getFeatureSetState().getMessage());
                req.addElement("account_nickname", nickname);
                // Shown before the async call; every branch of responseHandler dismisses it.
                PlugInController.getInstance().showLoading();
                req.executeAsync(responseHandler);
            }
        });
        EventTracker.trackEvent("Payments", "Add a Bank", "Step 2");
    }

    /**
     * Declared as a field, so it is initialized before the constructor body runs bindViews and is
     * ready when Confirm is pressed.
     */
    private final ResponseCallback responseHandler = new ResponseCallback() {
        @Override
        public void onError( Exception e ) {
            // Shows the error and hides the loading indicator, leaving this view in place so the
            // user can retry or edit.
            ErrorDialogs.showException( e );
            PlugInController.getInstance().dismissLoading();
            e.printStackTrace();
        }

        @Override
        public void onSuccess( JsonObject result ) throws IOException {
            PlugInController.getInstance().dismissLoading();
            Logger.info("add_bank_account", result.toString());
            // A missing "success" key counts as failure and goes to showError with the whole
            // response.
            if ( JsonTool.getBoolean(result, "success", false) ) {
                // Navigation is posted through UiThreadUtil, so the next view is built and shown
                // on the UI thread whichever thread delivers this callback.
                UiThreadUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        // In edit mode the edit payment page opens; otherwise the standard payment
                        // step view. Both fit the PaymentStepView type.
                        PaymentStepView v = (editMode) ? new EditPaymentPage(getContext())
                                : new PaymentStepView(getContext());
                        PlugInController.getInstance().navigate(PlugInController.Destination.PAYMENT, v, false);
                    }
                });
            } else {
                ErrorDialogs.showError(result);
            }
        }
    };

    /**
     * Set right after construction; it is only read when Edit is pressed or a successful response
     * arrives.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
}
