/*
 * Builds the login form: it inflates the layout, applies theme colors and configured texts, and
 * forwards every click, text change and key press to a LoginFormPresenter. Each forwarder checks
 * the presenter for null, so events before setListener are dropped and key presses fall through to
 * default handling. The constructor registers the view with the session as a state listener, and
 * each state event is passed on as a banner update. The fingerprint checkbox appears only on
 * devices with fingerprint hardware, and its checked state counts only while visible. The
 * remaining methods let the presenter read and set fields and lock or unlock input during sign-in.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v4.widget.TintableCompoundButton;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class LoginView extends FrameLayout implements StateListener {

    /**
     * Receives all user events; stays null until setListener is called.
     */
    private LoginFormPresenter listener = null;

    private final ImageView bottomBanner;
    private final TextView loginText, introText;
    private final EditText usernameField, passwordField;
    private final AppCompatCheckBox rememberCheckbox, fpCheckBox;
    private final AppCompatButton loginButton, registerButton, applyButton;
    private final TextView disclaimerText, termsLink, privacyLink;

    /**
     * These listeners and watchers are field initializers, so they exist before the constructor
     * body runs bindListeners.
     */
    private final View.OnClickListener termsListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            if ( listener != null ) {
                listener.onTermsClick(v);
            }
        }
    };
    private final View.OnClickListener privacyListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            if ( listener != null ) {
                listener.onPrivacyClick(v);
            }
        }
    };
    private final View.OnClickListener signInListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            if ( listener != null ) {
                listener.onSubmitClick(v);
            }
        }
    };
    private final View.OnClickListener registerListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            if ( listener != null ) {
                listener.onRegisterClick(v);
            }
        }
    };
    private final View.OnClickListener applyListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            if ( listener != null ) {
                listener.onApplyClick(v);
            }
        }
    };
    private final TextWatcher usernameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
        @Override
        public void onTextChanged( CharSequence s, int start, int before, int count ) {
            if ( listener != null ) {
                listener.onUsernameChanged(s, start, before, count);
            }
        }
        @Override
        public void afterTextChanged( Editable s ) {}
    };
    private final TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
        @Override
        public void onTextChanged( CharSequence s, int start, int before, int count ) {
            if ( listener != null ) {
                listener.onPasswordChanged(s, start, before, count);
            }
        }
        @Override
        public void afterTextChanged( Editable s ) {}
    };
    private final View.OnKeyListener passwordKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey( View v, int keyCode, KeyEvent event ) {
            // Reports the key as handled only when a presenter exists and says so; otherwise the
            // field processes the key normally.
            return listener != null && listener.onKeyPressed(v, keyCode, event);

        }
    };

    public LoginView( Context context ) {
        super(context);
        // Views are looked up right after inflation because the final fields must be assigned in
        // the constructor.
        LayoutInflater.from(context).inflate(R.layout.sypi_gen5login, this, true);
        bottomBanner = (ImageView) findViewById(R.id.bottomBanner);
        loginText = (TextView) findViewById(R.id.loginText);
        introText = (TextView) findViewById(R.id.introText);
        usernameField = (EditText) findViewById(R.id.usernameField);
        passwordField = (EditText) findViewById(R.id.passwordField);
        rememberCheckbox = (AppCompatCheckBox) findViewById(R.id.rememberCheckbox);
        fpCheckBox = (AppCompatCheckBox) findViewById(R.id.fpCheckBox);
        loginButton = (AppCompatButton) findViewById(R.id.loginButton);
        registerButton = (AppCompatButton) findViewById(R.id.registerButton);
        applyButton = (AppCompatButton) findViewById(R.id.applyButton);
        disclaimerText = (TextView) findViewById(R.id.disclaimerText);
        termsLink = (TextView) findViewById(R.id.termsLink);
        privacyLink = (TextView) findViewById(R.id.privacyLink);
        // Strings and theming must be applied before listeners are bound, so initial setup does
        // not call the presenter.
        bindStrings(context);
        bindListeners();
        // Registers for session state changes; onStateChanged forwards them to the presenter.
        AppSession.getInstance().addListener(this);
        // The checkbox stays in the layout's default visibility unless hardware is present, and
        // isFpCheckBoxChecked returns false while it is not visible.
        if ( FingerprintSettings.isHardwareAvailable(context) ) {
            fpCheckBox.setVisibility(VISIBLE);
        }
    }

    private void bindStrings( Context context ) {
        PluginConfig config = PluginConfig.getInstance();

        ThemeColors.applyProgressTint(usernameField, context);
        ThemeColors.applyFontColor(usernameField, "font_color");
        usernameField.setHint(config.getString("login_un_label_text"));

        ThemeColors.applyProgressTint(passwordField, context);
        ThemeColors.applyFontColor(passwordField, "font_color");
        passwordField.setHint(config.getString("login_pw_label_text"));

        ThemeColors.applyButtonTint((TintableCompoundButton) rememberCheckbox);
        ThemeColors.applyFontColor(rememberCheckbox, "font_color");
        rememberCheckbox.setText( config.getStringRes("login_rememberme_label_text", R.string.sypi_remember_username) );

        ThemeColors.applyButtonTint((TintableCompoundButton) fpCheckBox);
        // Text color comes from a biometrics-specific key, not the general font color used by the
        // other controls.
        ThemeColors.applyFontColor(fpCheckBox, "login_biometrics_checkbox_color");
        fpCheckBox.setText( config.getStringRes("login_biometrics_label_text", R.string.sypi_use_fingerprint) );

        ThemeColors.applyFontColor(loginText, "font_color");
        loginText.setText( config.getString("login_title_label_text") );

        ThemeColors.applyFontColor(introText, "font_color");
        introText.setText( config.getString("login_header_label_text") );

        ThemeColors.applyFontColor(disclaimerText, "font_color");
        disclaimerText.setText( config.getString("login_legaldisclaimer_label_text") );

        ThemeColors.applyLinkColor(termsLink, "login_terms_link_text_color");
        termsLink.setText( config.getStringRes("login_terms_link_text", R.string.sypi_more_terms_conditions) );

        ThemeColors.applyLinkColor(privacyLink, "login_privacy_link_text_color");
        privacyLink.setText( config.getStringRes("login_privacy_link_text", R.string.sypi_more_privacy_policy) );

        ThemeColors.applyButtonColors(loginButton, "login_signin_button_color", "button_font_color");
        // The sign-in text has no resource fallback, unlike the checkboxes and links that use
        // getStringRes.
        loginButton.setText( config.getString("login_signin_button_text") );

        ThemeColors.applySecondaryButtonColors(registerButton, "login_register_button_color", "login_register_button_text_color");
        registerButton.setText( config.getString("login_register_button_text") );

        ThemeColors.applySecondaryButtonColors(applyButton, "login_apply_button_color", "login_apply_button_text_color");
        applyButton.setText( config.getString("login_apply_button_text") );
    }

    private void bindListeners() {
        termsLink.setOnClickListener(termsListener);
        privacyLink.setOnClickListener(privacyListener);
        loginButton.setOnClickListener(signInListener);
        registerButton.setOnClickListener(registerListener);
        applyButton.setOnClickListener(applyListener);
        usernameField.addTextChangedListener(usernameWatcher);
        passwordField.addTextChangedListener(passwordWatcher);
        passwordField.setOnKeyListener(passwordKeyListener);
    }

    @Override
    public void onStateChanged( StateEvent event ) {
        if ( listener != null ) {
            listener.onBannersUpdated(event);
        }
    }

    /**
     * Replaces any earlier presenter; passing null silences all forwarded events.
     */
    public void setListener( LoginFormPresenter listener ) {
        this.listener = listener;
    }

    public String getUsername() {
        return usernameField.getText().toString();
    }

    public void setUsername(String username) {
        usernameField.setText(username);
    }

    public void setRememberChecked(boolean checked) {
        rememberCheckbox.setChecked(checked);
    }

    public boolean isRememberChecked() {
        return rememberCheckbox.isChecked();
    }

    /**
     * Clears the change listener first, so setting the value from code notifies no previously
     * attached listener, and none stays attached afterward.
     */
    public void setFpCheckBoxChecked( boolean checked ) {
        fpCheckBox.setOnCheckedChangeListener(null);
        fpCheckBox.setChecked(checked);
    }

    /**
     * Hidden means no fingerprint hardware was found, so the stored checked state is ignored.
     */
    public boolean isFpCheckBoxChecked() {
        if ( fpCheckBox.getVisibility() != VISIBLE ) {
            return false;
        }
        return fpCheckBox.isChecked();
    }

    public String getPassword() {
        return passwordField.getText().toString();
    }

    public void setPassword(String password) {
        passwordField.setText(password);
    }

    /**
     * Locks the text fields and all three buttons; the checkboxes and the terms and privacy links
     * stay usable.
     */
    public void disableInputs() {
        usernameField.setEnabled(false);
        passwordField.setEnabled(false);
        loginButton.setEnabled(false);
        registerButton.setEnabled(false);
        applyButton.setEnabled(false);
    }

    /**
     * Reverses disableInputs for the same five controls only.
     */
    public void enableInputs() {
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        loginButton.setEnabled(true);
        registerButton.setEnabled(true);
        applyButton.setEnabled(true);
    }

    /**
     * Toggles only the sign-in button, independent of the other inputs.
     */
    public void setEnabledLoginButton(boolean enable) {
        loginButton.setEnabled(enable);
    }

    public boolean isLoginButtonEnabled() {
        return loginButton.isEnabled();
    }

    /**
     * Exposes the banner image so the presenter can load banner content into it, for example after
     * onBannersUpdated.
     */
    public ImageView getBottomBanner() {
        return bottomBanner;
    }

}
