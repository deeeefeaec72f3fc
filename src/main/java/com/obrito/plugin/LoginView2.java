/*
 * Presents the sign-in form: username and password fields, remember-me and fingerprint checkboxes,
 * sign-in, register and apply buttons, and terms and privacy links. The constructor inflates the
 * layout, applies theme colors and configured text, wires every input to a LoginPresenter, and
 * registers with the AppSession singleton so state events reach the presenter as banner events.
 * The presenter drives the form back through the getters and setters, enabling or disabling inputs
 * and reading or writing the credentials. Every callback checks the presenter for null, so any
 * input arriving before setListener is ignored.
 */
package com.obrito.plugin;

import android.content.Context;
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

public class LoginView2 extends FrameLayout implements StateListener {

    /**
     * Target of every click, text and key callback. It stays null until setListener runs, and each
     * callback tests it before use.
     */
    private LoginPresenter listener = null;

    private final ImageView bottomBanner;
    private final TextView loginText;
    private final TextView introText;
    private final EditText usernameField;
    private final EditText passwordField;
    private final AppCompatCheckBox rememberCheckbox;
    private final AppCompatCheckBox fpCheckBox;
    private final AppCompatButton loginButton;
    private final AppCompatButton registerButton;
    private final AppCompatButton applyButton;
    private final TextView disclaimerText;
    private final TextView termsLink;
    private final TextView privacyLink;


    public LoginView2(Context context) {
        super(context);
        // Inflating with attachToRoot true places the layout's children inside this FrameLayout,
        // so the field lookups that follow can find them.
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

        applyThemeAndText(context);
        bindListeners();

        // Registers this view with the session so onStateChanged can forward state events. The
        // registration happens before any presenter exists, so events that arrive that early are
        // dropped by the null check in onStateChanged.
        AppSession.getInstance().addListener(this);

        // Only this call makes the fingerprint checkbox visible, and nothing here hides it again.
        // isFpCheckBoxChecked depends on this visibility, so on devices without the hardware the
        // box always reads as unchecked.
        if (FingerprintSettings.isHardwareAvailable(context)) {
            fpCheckBox.setVisibility(VISIBLE);
        }
    }

    /**
     * Themes every widget and fills its text from PluginConfig. Edit fields get a tint plus a font
     * color and take their labels as hints. Checkboxes get a button tint. Links get link colors.
     * Sign-in uses primary button colors, while register and apply use secondary ones.
     */
    private void applyThemeAndText(Context context) {
        PluginConfig config = PluginConfig.getInstance();

        ThemeColors.applyProgressTint(usernameField, context);
        ThemeColors.applyFontColor(usernameField, "font_color");
        usernameField.setHint(config.getString("login_un_label_text"));

        ThemeColors.applyProgressTint(passwordField, context);
        ThemeColors.applyFontColor(passwordField, "font_color");
        passwordField.setHint(config.getString("login_pw_label_text"));

        ThemeColors.applyButtonTint(rememberCheckbox);
        ThemeColors.applyFontColor(rememberCheckbox, "font_color");
        // getStringRes, unlike getString, also receives a bundled string resource id alongside the
        // configuration key. The same pattern is used for the fingerprint label and both links.
        rememberCheckbox.setText(config.getStringRes("login_rememberme_label_text",
                R.string.sypi_remember_username));

        ThemeColors.applyButtonTint(fpCheckBox);
        // The fingerprint checkbox text takes its color from its own key,
        // "login_biometrics_checkbox_color", rather than the shared "font_color" used for the
        // remember-me box.
        ThemeColors.applyFontColor(fpCheckBox, "login_biometrics_checkbox_color");
        fpCheckBox.setText(config.getStringRes("login_biometrics_label_text",
                R.string.sypi_use_fingerprint));

        ThemeColors.applyFontColor(loginText, "font_color");
        loginText.setText(config.getString("login_title_label_text"));

        ThemeColors.applyFontColor(introText, "font_color");
        introText.setText(config.getString("login_header_label_text"));

        ThemeColors.applyFontColor(disclaimerText, "font_color");
        disclaimerText.setText(config.getString("login_legaldisclaimer_label_text"));

        ThemeColors.applyLinkColor(termsLink, "login_terms_link_text_color");
        termsLink.setText(config.getStringRes("login_terms_link_text",
                R.string.sypi_more_terms_conditions));

        ThemeColors.applyLinkColor(privacyLink, "login_privacy_link_text_color");
        privacyLink.setText(config.getStringRes("login_privacy_link_text",
                R.string.sypi_more_privacy_policy));

        ThemeColors.applyButtonColors(loginButton, "login_signin_button_color", "button_font_color");
        loginButton.setText(config.getString("login_signin_button_text"));

        ThemeColors.applySecondaryButtonColors(registerButton, "login_register_button_color", "login_register_button_text_color");
        registerButton.setText(config.getString("login_register_button_text"));

        ThemeColors.applySecondaryButtonColors(applyButton, "login_apply_button_color", "login_apply_button_text_color");
        applyButton.setText(config.getString("login_apply_button_text"));
    }

    /**
     * The links, register and apply buttons map to the presenter's numbered link callbacks: terms
     * to first, privacy to second, register to third, apply to fourth. Sign-in maps to
     * onSubmitClick.
     */
    private void bindListeners() {
        termsLink.setOnClickListener(termsClickListener);
        privacyLink.setOnClickListener(privacyClickListener);
        loginButton.setOnClickListener(loginClickListener);
        registerButton.setOnClickListener(registerClickListener);
        applyButton.setOnClickListener(applyClickListener);
        usernameField.addTextChangedListener(usernameWatcher);
        passwordField.addTextChangedListener(passwordWatcher);
        // Only the password field gets a key listener, so the presenter's onEnterKey sees key
        // events from that field alone.
        passwordField.setOnKeyListener(passwordKeyListener);
    }

    private final OnClickListener termsClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onFirstLinkClick(view);
            }
        }
    };

    private final OnClickListener privacyClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onSecondLinkClick(view);
            }
        }
    };

    private final OnClickListener loginClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onSubmitClick(view);
            }
        }
    };

    private final OnClickListener registerClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onThirdLinkClick(view);
            }
        }
    };

    private final OnClickListener applyClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onFourthLinkClick(view);
            }
        }
    };

    /**
     * Only onTextChanged is forwarded. Its arguments follow the TextWatcher contract: in s, count
     * characters starting at start replaced old text of length before. For example, typing "c"
     * after "ab" gives start 2, before 0, count 1.
     */
    private final TextWatcher usernameWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (listener != null) {
                listener.onUsernameTyped(s, start, before, count);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Mirrors the username watcher, but forwards to onPasswordTyped.
     */
    private final TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (listener != null) {
                listener.onPasswordTyped(s, start, before, count);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Returns whatever onEnterKey decides. True consumes the key event. With no presenter it
     * returns false, so the EditText still handles the key normally.
     */
    private final View.OnKeyListener passwordKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            if (listener != null) {
                return listener.onEnterKey(view, keyCode, keyEvent);
            }
            return false;
        }
    };

    @Override
    public void onStateChanged(StateListener.StateEvent event) {
        // Copying the field into a local keeps the null check and the call on the same reference,
        // even if setListener runs in between.
        LoginPresenter listener = this.listener;
        if (listener != null) {
            listener.onBannerEvent(event);
        }
    }

    /**
     * Replaces the presenter used by every callback. Passing null silences them all without
     * unbinding anything.
     */
    public void setListener(LoginPresenter listener) {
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

    public String getPassword() {
        return passwordField.getText().toString();
    }

    /**
     * setText on the password field triggers passwordWatcher, so the presenter receives
     * onPasswordTyped for text set from code as well as for typing. The same holds for setUsername
     * and onUsernameTyped.
     */
    public void setPassword(String password) {
        passwordField.setText(password);
    }

    /**
     * The change listener is cleared first so this programmatic check fires no change callback. It
     * is not restored afterwards, so any listener set earlier stays removed.
     */
    public void setFpCheckBoxChecked(boolean checked) {
        fpCheckBox.setOnCheckedChangeListener(null);
        fpCheckBox.setChecked(checked);
    }

    /**
     * Hidden means unsupported hardware here. A box that is checked but not visible therefore
     * still reports false.
     */
    public boolean isFpCheckBoxChecked() {
        if (fpCheckBox.getVisibility() != VISIBLE) {
            return false;
        }
        return fpCheckBox.isChecked();
    }

    /**
     * Only the two text fields and three buttons are toggled. Both checkboxes and both links stay
     * usable, and enableInputs restores exactly the same five widgets.
     */
    public void disableInputs() {
        usernameField.setEnabled(false);
        passwordField.setEnabled(false);
        loginButton.setEnabled(false);
        registerButton.setEnabled(false);
        applyButton.setEnabled(false);
    }

    public void enableInputs() {
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        loginButton.setEnabled(true);
        registerButton.setEnabled(true);
        applyButton.setEnabled(true);
    }

    /**
     * Toggles only the sign-in button, leaving the other inputs as disableInputs or enableInputs
     * last set them.
     */
    public void setEnabledLoginButton(boolean enabled) {
        loginButton.setEnabled(enabled);
    }

    public boolean isLoginButtonEnabled() {
        return loginButton.isEnabled();
    }

    public ImageView getBottomBanner() {
        return bottomBanner;
    }
}
