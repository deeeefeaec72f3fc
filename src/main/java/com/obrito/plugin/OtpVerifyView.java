/*
 * Shows a passcode field with verify, cancel and resend controls, whose texts and colors
 * applyTexts reads from PluginConfig and ThemeColors. A text watcher enables verify once the code
 * reaches PinInputView.pinLength characters. A key listener lets Enter in the field call the same
 * listener the verify button uses, but only while the button is enabled. The key listener is
 * attached in applyTexts, so Enter does nothing special until that has run. getPassCode rejects
 * only an empty code, flagging the field and returning null.
 */
package com.obrito.plugin;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrito.plugin.widget.PinInputView;

import java.lang.ref.WeakReference;

public class OtpVerifyView extends LinearLayout {

    private EditText passCodeInput;
    private TextView otpLabel;
    private TextView resendLink;

    private AppCompatButton verifyButton;
    private AppCompatButton cancelButton;

    private WeakReference<OnClickListener> verifyListener = new WeakReference<>(null);

    public OtpVerifyView(Context context) {
        // The four-argument LinearLayout constructor applies the sleeve style as the default style
        // resource; orientation is then forced to vertical.
        super(context, null, 0, R.style.sypi_digitalCardSleeve);
        setOrientation(VERTICAL);
        initViews();
    }

    private void initViews() {
        View root = LayoutInflater.from(getContext()).
                inflate(R.layout.sypi_one_time_passcode_verify_view, this, true);

        verifyButton = root.findViewById(R.id.btnVerify);
        cancelButton = root.findViewById(R.id.btnCancel);
        otpLabel = root.findViewById(R.id.otpLabel);
        resendLink = root.findViewById(R.id.otpResendLink);
        passCodeInput = root.findViewById(R.id.otpInputLabel);

        // The watcher is added at construction, so the button state follows the text even before
        // applyTexts runs.
        passCodeInput.addTextChangedListener(textWatcher);
    }

    public void applyTexts() {
        ThemeColors.applyBackgroundColor(this,"background_color");

        PluginConfig remoteConfig = PluginConfig.getInstance();

        otpLabel.setText(remoteConfig.getStringRes(
                "card_otpcode_label_text", R.string.sypi_optLabel));
        ThemeColors.applyFontColor(otpLabel);

        passCodeInput.setHint(remoteConfig.getStringRes(
                "card_otpcodeinput_label_text", R.string.sypi_enterCode));
        passCodeInput.setOnKeyListener(keyListener);

        resendLink.setText(remoteConfig.getStringRes(
                "card_otpcoderesend_link_text", R.string.sypi_resendLinkLabel));
        ThemeColors.applyLinkColor(resendLink,"card_otpcoderesend_link_text_color");

        verifyButton.setText(remoteConfig.getStringRes(
                "card_otpcodeverify_button_text", R.string.sypi_next));
        ThemeColors.applyButtonColors(verifyButton,
                "card_otpcodeverify_button_color","card_otpcodeverify_button_text_color");

        cancelButton.setText(remoteConfig.getStringRes(
                "card_otpcodecancel_button_text", R.string.sypi_cancel));
        ThemeColors.applySecondaryButtonColors(cancelButton,
                "card_otpcodecancel_button_color","card_otpcodecancel_button_text_color");
    }

    public void setVerifyButtonCb(OnClickListener verifyListener) {
        // Kept weakly for the Enter key path and also set on the button, which holds it for as
        // long as that listener stays attached.
        this.verifyListener = new WeakReference<>(verifyListener);
        this.verifyButton.setOnClickListener(verifyListener);
    }

    public void setCancelButtonCb(OnClickListener cancelListener) {
        this.cancelButton.setOnClickListener(cancelListener);
    }

    public void setResendCb(OnClickListener resendListener) {
        this.resendLink.setOnClickListener(resendListener);
    }

    public String getPassCode() {
        String passCode = passCodeInput.getText().toString();
        // Only emptiness is checked here; the length rule comes from the verify button's enabled
        // state.
        if (TextUtils.isEmpty(passCode)) {
            passCodeInput.setError("Invalid Pass Code");
            passCode = null;
        }
        return passCode;
    }

    public void clearInput() {
        // Deferred to the message queue; the emptied field re-runs the watcher, which re-evaluates
        // the verify button.
        post(clearInputRunnable);
    }

    private final Runnable clearInputRunnable = new Runnable() {
        @Override
        public void run() {
            OtpVerifyView.this.passCodeInput.setText("");
        }
    };

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String passCode = OtpVerifyView.this.passCodeInput.getText().toString();
            int min =  PinInputView.pinLength;
            // With pinLength 6, five characters keep verify disabled and the sixth enables it;
            // longer input keeps it enabled.
            if (passCode.length() < min) {
                verifyButton.setEnabled(false);
            } else {
                verifyButton.setEnabled(true);
            }
        }
    };

    private OnKeyListener keyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
            OnClickListener clickListener = verifyListener.get();
            if (clickListener != null) {
                // While a listener is set, Enter is consumed on both key-down and key-up, so the
                // field never handles Enter itself. The click fires once, on key-down, and only
                // while verify is enabled. Other keys, or Enter with no listener left, return
                // false for default handling.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        // only react once per key press, not on key up as well
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && verifyButton.isEnabled()) {
                            // The listener receives the passcode field as its view, not the verify
                            // button.
                            clickListener.onClick(v);
                        }
                        return true;
                    default:
                        break;
                }
            }
            return false;
        }
    };

    public void hideKeyboard() {
        Context context = getContext();
        // Prefers the window of the focused view when the context is an Activity that has one;
        // otherwise it uses this view's own window token.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (context instanceof Activity) {
            View view = ((Activity) context).getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return;
            }
        }
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
