/*
 * Builds the username step of a login flow as a FrameLayout. The constructor inflates the layout,
 * looks up every child view, styles and labels them from PluginConfig and ThemeColors, attaches
 * the widget listeners, and then registers the view with the AppSession singleton for state
 * events. All user input (clicks, key presses and text edits) is forwarded to a
 * UsernameStepPresenter set through setListener, and each forwarder does nothing while no
 * presenter is set. The presenter drives the view back through the getters and setters at the
 * bottom, such as enabling the next button or reading the username.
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

/**
 * Every child view is final and assigned once in the constructor; only the presenter reference
 * changes after construction.
 */
public class LoginView3 extends FrameLayout implements StateListener {
    private final ImageView bannerImage;
    private final TextView loginText;
    private final TextView introText;
    private final EditText usernameField;
    private final AppCompatCheckBox rememberCheckbox;
    private final AppCompatButton nextButton;
    private final AppCompatButton registerButton;
    private final AppCompatButton applyButton;
    private final TextView disclaimerText;
    private final TextView termsLink;
    private final TextView privacyLink;
    /**
     * Null until setListener is called; events that arrive before then are dropped by the null
     * checks in each listener.
     */
    private UsernameStepPresenter listener = null;

    public LoginView3(Context context) {
        super(context);

        // Attaching to this view (third argument true) makes the inflated children part of this
        // FrameLayout, so the findViewById lookups below search the inflated tree.
        LayoutInflater.from(context).inflate(R.layout.sypi_rclogin, this, true);
        bannerImage = (ImageView) findViewById(R.id.bannerImage);
        loginText = (TextView) findViewById(R.id.loginText);
        introText = (TextView) findViewById(R.id.introText);
        usernameField = (EditText) findViewById(R.id.usernameField);
        rememberCheckbox = (AppCompatCheckBox) findViewById(R.id.rememberCheckbox);
        nextButton = (AppCompatButton) findViewById(R.id.nextButton);
        registerButton = (AppCompatButton) findViewById(R.id.registerButton);
        applyButton = (AppCompatButton) findViewById(R.id.applyButton);
        disclaimerText = (TextView) findViewById(R.id.disclaimerText);
        termsLink = (TextView) findViewById(R.id.termsLink);
        privacyLink = (TextView) findViewById(R.id.privacyLink);

        // Styling runs before bindListeners, so the text watcher never sees the text set during
        // setup.
        setupText(context);
        bindListeners();

        // Registration comes after every field is assigned; from here on AppSession state events
        // reach onStateChanged.
        AppSession.getInstance().addListener(this);
    }

    /**
     * Each view gets its theme colour first, then its text. Labels use getString with only a
     * config key, while the remember-me box, both links and the next button use getStringRes,
     * which is also passed an app string resource.
     */
    void setupText(Context context) {
        PluginConfig config = PluginConfig.getInstance();

        ThemeColors.applyProgressTint(usernameField, context);
        ThemeColors.applyFontColor(usernameField, "font_color");
        usernameField.setHint(config.getString("login_un_label_text"));

        // The cast selects the ThemeColors overload that takes a TintableCompoundButton.
        ThemeColors.applyButtonTint((TintableCompoundButton) rememberCheckbox);
        ThemeColors.applyFontColor(rememberCheckbox, "font_color");
        rememberCheckbox.setText(config.getStringRes("login_rememberme_label_text", R.string.sypi_remember_username));

        ThemeColors.applyFontColor(loginText, "font_color");
        loginText.setText(config.getString("login_title_label_text"));

        ThemeColors.applyFontColor(introText, "font_color");
        introText.setText(config.getString("login_header_label_text"));

        ThemeColors.applyFontColor(disclaimerText, "font_color");
        disclaimerText.setText(config.getString("login_legaldisclaimer_label_text"));

        ThemeColors.applyLinkColor(termsLink, "login_terms_link_text_color");
        termsLink.setText(config.getStringRes("login_terms_link_text", R.string.sypi_more_terms_conditions));
        ThemeColors.applyLinkColor(privacyLink, "login_privacy_link_text_color");
        privacyLink.setText(config.getStringRes("login_privacy_link_text", R.string.sypi_more_privacy_policy));

        // The next button is themed from two login-specific keys plus two general button keys; how
        // they combine is decided inside ThemeColors.
        ThemeColors.applyButtonColorsWithKeys(nextButton, "login_next_button_color", "login_next_button_text_color", "button_color", "button_font_color");
        nextButton.setText(config.getStringRes("login_next_button_text", R.string.sypi_log_in));

        ThemeColors.applySecondaryButtonColors(registerButton, "login_register_button_color", "login_register_button_text_color");
        registerButton.setText(config.getString("login_register_button_text"));
        ThemeColors.applySecondaryButtonColors(applyButton, "login_apply_button_color", "login_apply_button_text_color");
        applyButton.setText(config.getString("login_apply_button_text"));
    }

    /**
     * The listener objects are field initialisers, which Java runs before the constructor body, so
     * they already exist when this is called from the constructor.
     */
    private void bindListeners() {
        termsLink.setOnClickListener(termsClickListener);
        privacyLink.setOnClickListener(privacyClickListener);
        registerButton.setOnClickListener(registerClickListener);
        applyButton.setOnClickListener(applyClickListener);
        nextButton.setOnClickListener(nextClickListener);
        usernameField.setOnKeyListener(usernameKeyListener);
        usernameField.addTextChangedListener(usernameTextWatcher);
    }

    /**
     * Forwards AppSession state events to the presenter as content events; they are dropped while
     * no presenter is set.
     */
    @Override
    public void onStateChanged(StateListener.StateEvent notification) {
        if (listener != null) {
            listener.onContentEvent(notification);
        }
    }

    /**
     * Each time the view is attached, the presenter reloads the banner, so reattaching after a
     * detach refreshes it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (listener != null) {
            listener.refreshBanner();
        }
    }

    /**
     * The terms link forwards to the presenter's onHelpClicked.
     */
    private final View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onHelpClicked(v);
            }
        }
    };

    /**
     * The privacy link forwards to the presenter's onRegisterClicked.
     */
    private final View.OnClickListener privacyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onRegisterClicked(v);
            }
        }
    };

    /**
     * The register button forwards to the presenter's onForgotPasswordClicked.
     */
    private final View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onForgotPasswordClicked(v);
            }
        }
    };

    /**
     * The apply button forwards to the presenter's onForgotUsernameClicked.
     */
    private final View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onForgotUsernameClicked(v);
            }
        }
    };

    private final View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onNextClicked(v);
            }
        }
    };

    /**
     * Returning the presenter's result lets it consume a key; with no presenter, false lets the
     * EditText handle the key normally.
     */
    private final View.OnKeyListener usernameKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (listener != null) {
                return listener.onKey(v, keyCode, event);
            }
            return false;
        }
    };

    /**
     * Only onTextChanged is forwarded; the other two callbacks are required by the interface and
     * left empty.
     */
    private final TextWatcher usernameTextWatcher = new TextWatcher() {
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

    /**
     * Replaces any earlier presenter and may be called at any time; passing null stops all
     * forwarding.
     */
    public void setListener(UsernameStepPresenter listener) {
        this.listener = listener;
    }

    public void setRememberChecked(boolean isChecked) {
        rememberCheckbox.setChecked(isChecked);
    }

    public boolean isRememberChecked() {
        return rememberCheckbox.isChecked();
    }

    public String getUsername() {
        // Returns the text exactly as typed, with no trimming, so an empty field yields an empty
        // string.
        return usernameField.getText().toString();
    }

    public void setUsername(String username) {
        usernameField.setText(username);
    }

    public boolean isNextButtonEnabled() {
        return nextButton.isEnabled();
    }

    public void setNextButtonEnabled(boolean isEnabled) {
        nextButton.setEnabled(isEnabled);
    }

    public ImageView getBannerImage() {
        return bannerImage;
    }

    /**
     * Disables the username field and the three action buttons; the two links and the remember
     * checkbox stay active.
     */
    public void disableFields() {
        usernameField.setEnabled(false);
        nextButton.setEnabled(false);
        registerButton.setEnabled(false);
        applyButton.setEnabled(false);
    }

    /**
     * Re-enables the same four views unconditionally, so a next button the presenter had disabled
     * is enabled again until the presenter calls setNextButtonEnabled.
     */
    public void enableFields() {
        usernameField.setEnabled(true);
        nextButton.setEnabled(true);
        registerButton.setEnabled(true);
        applyButton.setEnabled(true);
    }
}
