/*
 * Builds the password step of a login flow: it inflates its layout, labels and themes the views
 * from PluginConfig and ThemeColors, and shows a security image decoded from the session state.
 * Key presses, text edits and login clicks are forwarded to a PasswordStepPresenter set through
 * setListener, which in turn uses the setters to enable or disable the field and the button.
 */
package com.obrito.plugin;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class PasswordLoginView extends FrameLayout {
    private final ImageView securityImage;
    private final TextView securityText;
    private final EditText passwordField;
    private final AppCompatButton loginButton;
    /**
     * Null until setListener is called; every forwarder checks it and ignores events while it is
     * unset.
     */
    private PasswordStepPresenter listener = null;

    public PasswordLoginView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.sypi_rc_password_login, this, true);
        securityImage = (ImageView) findViewById(R.id.securityImageView);
        securityText = (TextView) findViewById(R.id.securityText);
        passwordField = (EditText) findViewById(R.id.passwordField);
        loginButton = (AppCompatButton) findViewById(R.id.loginButton);

        setupViews(context);
        bindListeners();
    }

    private void setupViews(Context context) {
        PluginConfig config = PluginConfig.getInstance();
        AppSession plugIn = AppSession.getInstance();

        ThemeColors.applyFontColor(securityText, "font_color");
        securityText.setText(config.getString("login_signin_imagelabel_text"));

        ThemeColors.applyProgressTint(passwordField, context);
        ThemeColors.applyFontColor(passwordField, "font_color");
        passwordField.setHint(PluginConfig.getInstance().getString("login_pw_label_text"));

        ThemeColors.applyButtonColors(loginButton, "login_signin_button_color", "button_font_color");
        loginButton.setText(PluginConfig.getInstance().getString("login_signin_button_text"));

        // The session holds the image as Base64 text; a null value leaves the image view as
        // inflated.
        String imageData = plugIn.getSessionState().getImageData();
        if (imageData != null) {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is logged
            // instead of failing construction; bytes that are not an image make decodeByteArray
            // return null, which simply leaves the view without a bitmap.
            try {
                byte[] bytes = Base64.decode(imageData, Base64.DEFAULT);
                securityImage.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            } catch (Throwable e) {
                Logger.error("pwdLogin", e.getMessage());
            }
        }
    }

    private void bindListeners() {
        passwordField.setOnKeyListener(keyListener);
        passwordField.addTextChangedListener(textWatcher);
        loginButton.setOnClickListener(clickListener);
    }

    /**
     * With no presenter, returning false lets the password field handle the key itself.
     */
    private final OnKeyListener keyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (listener != null) {
                return listener.onKey(v, keyCode, event);
            }
            return false;
        }
    };

    /**
     * Only onTextChanged is forwarded; the other two callbacks exist to satisfy the interface.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (listener != null) {
                listener.onTextChanged(s, start, before, count);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // do nothing
        }
    };

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onSubmitClicked(v);
            }
        }
    };

    public void setListener(PasswordStepPresenter listener) {
        this.listener = listener;
    }

    public String getPassword() {
        return passwordField.getText().toString();
    }

    public void setPassword(String password) {
        passwordField.setText(password);
    }

    /**
     * Unlike enableFields, these setters change one view each and do not notify the presenter.
     */
    public void setEnabledPasswordField(boolean isEnabled) {
        passwordField.setEnabled(isEnabled);
    }

    public void setEnabledLoginButton(boolean isEnabled) {
        loginButton.setEnabled(isEnabled);
    }

    public boolean isLoginEnabled() {
        return loginButton.isEnabled();
    }

    public void disableFields() {
        passwordField.setEnabled(false);
        loginButton.setEnabled(false);
    }

    /**
     * After enabling both views the presenter is asked to refresh, so it can re-apply its own
     * login-button state, which enabling has just overridden.
     */
    public void enableFields() {
        passwordField.setEnabled(true);
        loginButton.setEnabled(true);
        notifyReady();
    }

    private void notifyReady() {
        // Reads the field once into a local so the null check and the call use the same presenter.
        PasswordStepPresenter listener = this.listener;
        if (listener != null) {
            listener.refreshLoginState();
        }
    }
}
