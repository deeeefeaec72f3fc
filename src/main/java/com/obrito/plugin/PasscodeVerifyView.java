/*
 * Presents a passcode field with verify, cancel and resend controls and forwards user actions to a
 * single VerifyListener. Clicks, text changes and key events on the field are passed on only when
 * a listener is set. Without one, they are dropped and key events are reported as unhandled. Texts
 * and colors come from remote config only when applyTexts is called, and that call also installs
 * the key listener, so the owner needs to call it after construction.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * View for verifying a one-time passcode.
 */
public class PasscodeVerifyView extends LinearLayout {
    private AppCompatButton verifyButton;
    private AppCompatButton cancelButton;
    private TextView resendLink;
    private TextView label;
    private EditText otpInput;
    /**
     * Null until setListener is called; every forwarding handler checks it first.
     */
    private VerifyListener listener = null;

    /**
     * Listener for events triggered by this View.
     */
    public interface VerifyListener {
        void onVerify();

        void onResend();

        void onCancel();

        /**
         * Receives the field's TextWatcher arguments unchanged.
         */
        void onTextChanged(CharSequence sequence, int start, int before, int count);

        void onAfterTextChanged(Editable editable);

        /**
         * The return value goes back to the field, where true consumes the key event.
         */
        boolean onKey(View view, int keyCode, KeyEvent event);
    }

    /**
     * Uses the card sleeve style as its default style resource, inflates the layout into itself
     * and wires the text watcher and click handlers; key handling waits for applyTexts.
     */
    public PasscodeVerifyView(Context context) {
        super(context, null, 0, R.style.sypi_digitalCardSleeve);

        setOrientation(VERTICAL);

        View v = LayoutInflater.from(context).inflate(R.layout.sypi_one_time_passcode_verify_view, this, true);
        verifyButton = (AppCompatButton) v.findViewById(R.id.btnVerify);
        cancelButton = (AppCompatButton) v.findViewById(R.id.btnCancel);
        label = (TextView) v.findViewById(R.id.otpLabel);
        resendLink = (TextView) v.findViewById(R.id.otpResendLink);
        otpInput = (EditText) v.findViewById(R.id.otpInputLabel);

        otpInput.addTextChangedListener(inputWatcher);

        verifyButton.setOnClickListener(verifyClickListener);
        cancelButton.setOnClickListener(cancelClickListener);
        resendLink.setOnClickListener(resendClickListener);
    }

    /**
     * Load remote config values for texts and apply the correct colors
     */
    public void applyTexts() {
        ThemeColors.applyBackgroundColor(this, "background_color");
        PluginConfig rc = PluginConfig.getInstance();

        label.setText(rc.getStringRes("card_otpcode_label_text", R.string.sypi_optLabel));
        ThemeColors.applyFontColor(label);
        otpInput.setHint(rc.getStringRes("card_otpcodeinput_label_text", R.string.sypi_enterCode));
        // The key listener is attached here instead of in the constructor, so key events reach the
        // listener only after applyTexts has run.
        otpInput.setOnKeyListener(keyListener);
        resendLink.setText(rc.getStringRes("card_otpcoderesend_link_text", R.string.sypi_resendLinkLabel));
        ThemeColors.applyLinkColor(resendLink, "card_otpcoderesend_link_text_color");
        verifyButton.setText(rc.getStringRes("card_otpcodeverify_button_text", R.string.sypi_next));
        ThemeColors.applyButtonColors(verifyButton, "card_otpcodeverify_button_color", "card_otpcodeverify_button_text_color");
        cancelButton.setText(rc.getStringRes("card_otpcodecancel_button_text", R.string.sypi_cancel));
        ThemeColors.applySecondaryButtonColors(cancelButton, "card_otpcodecancel_button_color", "card_otpcodecancel_button_text_color");
    }

    /**
     * Shows or hides the resend link.
     */
    public void setIsResendLinkVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden link takes no space in the layout.
        int state = (visible) ? View.VISIBLE : View.GONE;
        resendLink.setVisibility(state);
    }

    public void setListener(VerifyListener listener) {
        this.listener = listener;
    }

    public void setInputText(String text) {
        otpInput.setText(text);
    }

    public String getOtpInput() {
        // Returns the field's raw text without trimming.
        return otpInput.getText().toString();
    }

    public boolean isVerifyEnabled() {
        return verifyButton.isEnabled();
    }

    /**
     * Nothing in this view changes this state itself; the owner decides when the input is ready
     * for verifying.
     */
    public void setEnabledVerifyButton(boolean isEnabled) {
        verifyButton.setEnabled(isEnabled);
    }

    private final OnClickListener verifyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onVerify();
            }
        }
    };

    private final OnClickListener cancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onCancel();
            }
        }
    };

    private final OnClickListener resendClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onResend();
            }
        }
    };

    /**
     * beforeTextChanged is not forwarded because the listener interface has no matching method.
     */
    private final TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (listener != null) {
                listener.onTextChanged(s, start, before, count);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (listener != null) {
                listener.onAfterTextChanged(s);
            }
        }
    };

    /**
     * Without a listener, false leaves the key unhandled, so the field processes it as usual.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (listener != null) {
                return listener.onKey(v, keyCode, event);
            }
            return false;
        }
    };
}
