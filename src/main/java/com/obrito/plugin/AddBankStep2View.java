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

/**
 * Second step: shows the stored bank details for confirmation and sends the add_bank_account
 * request.
 */
class AddBankStep2View extends RelativeLayout {

    final AppSession session = AppSession.getInstance();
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

        ColorResolver.applyBackgroundColor(step2Text, "background_color_subnav");
        ColorResolver.applyFontColor(step2Text, "font_color_subnav");
        ColorResolver.applyFontColor(confirmationText, "font_color");
        ColorResolver.applyFontColor(routingLabel, "font_color");
        ColorResolver.applyFontColor(routingValue, "font_color");
        ColorResolver.applyFontColor(accountLabel, "font_color");
        ColorResolver.applyFontColor(accountValue, "font_color");
        ColorResolver.applyFontColor(nicknameLabel, "font_color");
        ColorResolver.applyFontColor(nicknameValue, "font_color");
        ColorResolver.applyFontColor(authorizationText, "font_color");
        ColorResolver.applySecondaryButtonColors(editButton, "addbank_edit_button_color", "addbank_edit_button_text_color");
        ColorResolver.applyButtonColors(confirmButton, "addbank_confirm_button_color", "addbank_confirm_button_text_color");

        // Read once here. The displayed nickname and the one sent on confirm are both this
        // captured value.
        final String nickname = session.getFeatureSetState().getNickname();

        step2Text.setText( RemoteConfig.getInstance().getString("addbank_sourcestep2_label_text") );
        confirmationText.setText( RemoteConfig.getInstance().getString("addbank_bankconf_label_text") );
        routingLabel.setText( RemoteConfig.getInstance().getString("addbank_routingnum_label_text") );
        routingValue.setText( session.getFeatureSetState().getRoutingNumber() );
        accountLabel.setText( RemoteConfig.getInstance().getString("addbank_actnum_label_text") );
        accountValue.setText( session.getFeatureSetState().getAccountNumber() );
        nicknameLabel.setText( RemoteConfig.getInstance().getString("addbank_actnickname_label_text") );
        nicknameValue.setText( nickname );
        authorizationText.setText( RemoteConfig.getInstance().getString("addbank_auth_label_text") );

        // A null or empty nickname hides both its label and its value.
        if (nickname == null || nickname.isEmpty()) {
            nicknameLabel.setVisibility(View.GONE);
            nicknameValue.setVisibility(View.GONE);
        }

        editButton.setText( RemoteConfig.getInstance().getStringRes("addbank_edit_button_text", R.string.sypi_edit) );
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a fresh step 1, which reloads its fields from the session state, so the
                // earlier entries reappear.
                AddBankStep1View v1 = new AddBankStep1View(AppSession.getContextForView(AddBankStep2View.this));
                v1.setEditMode(editMode);
                PlugInController.getInstance().navigate(PlugInController.Destination.PAYMENT, v1, false);
            }
        });
        confirmButton.setText( RemoteConfig.getInstance().getStringRes("addbank_confirm_button_text", R.string.sypi_confirm) );
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SypiRequest req = new SypiRequest("add_bank_account");
                req.addProfileId();
                req.addElement("accountID", session.getSessionState().getAccountId());
                // The stored type char is sent boxed as a Character.
                req.addElement("account_type_id", Character.valueOf(session.getFeatureSetState().getAccountType()));
                req.addElement("bank_routing_number", session.getFeatureSetState().getRoutingNumber());
                req.addElement("bank_account_number", session.getFeatureSetState().getAccountNumber());
                req.addElement("account_nickame", nickname);
                // Loading is shown before the async call, and both callback paths below dismiss
                // it.
                PlugInController.getInstance().showLoading();
                req.executeAsync(responseHandler);
            }
        });
        Analytics.trackEvent("Payments", "Add a Bank", "Step 2");
    }

    /**
     * A missing "success" value counts as failure, and the result is shown as an error.
     */
    private final ResponseCallback responseHandler = new ResponseCallback() {
        @Override
        public void onError( Exception e ) {
            Toaster.showException( e );
            PlugInController.getInstance().dismissLoading();
            e.printStackTrace();
        }

        @Override
        public void onSuccess( JsonObject result ) throws IOException {
            // Loading is dismissed first, so it also closes on failure responses.
            PlugInController.getInstance().dismissLoading();
            LogSettings.info("add_bank_account", result.toString());
            if ( JsonTool.getBoolean(result, "success", false) ) {
                // Navigation is posted to the UI thread so the view change happens there, whatever
                // thread delivers the response.
                UiThreadUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        // EditPaymentPage is used in edit mode and PaymentStepView otherwise. Both
                        // are held as a PaymentStepView.
                        PaymentStepView v = (editMode) ? new EditPaymentPage(getContext())
                                : new PaymentStepView(getContext());
                        PlugInController.getInstance().navigate(PlugInController.Destination.PAYMENT, v, false);
                    }
                });
            } else {
                Toaster.showError(result);
            }
        }
    };

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
}
