/*
 * Drives the username step of sign-in for a LoginView3. It prefills a remembered username, enables
 * Next only for a non-empty username, and sends a "login" request with step 0 and the user
 * identifier on the SDK's background executor. On success it stores the username if remember was
 * checked, applies the profile and account info, and routes the host to the security question view
 * or the challenge question. On failure it shows the error, and four failures in a row close the
 * login. username, rememberMe, usernameAvailable and failureCount are cleared on every attach and
 * reset.
 */
package com.obrito.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.network.SdkNetworkException;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;

import java.lang.ref.WeakReference;

public class UsernameStepPresenter
    implements ViewFactory {

    private final LoginController host;

    private AppSession session;

    private PluginConfig strings;

    private WeakReference<LoginView3> loginView = new WeakReference<>(null);

    private int failureCount = 0;
    /**
     * The stored user id captured at attach; compared with the field to notice when a prefilled
     * name is edited.
     */
    private String username;
    /**
     * True only while the field still holds the remembered id; once the text differs it is dropped
     * and comes back only on the next attach.
     */
    private boolean rememberMe = false;
    /**
     * The checkbox state captured at submit, so a success stores the username only if remember was
     * checked at that moment.
     */
    private boolean usernameAvailable = false;

    public UsernameStepPresenter(final LoginController host) {
        this.host = host;

        session = AppSession.getInstance();
        strings = PluginConfig.getInstance();
        reset();
    }

    public void reset() {
        attachView(null);
        clearState();
    }

    @Override
    public View createView(final Context context) {
        return attachView(new LoginView3(context));
    }

    /**
     * Clears all state, then for a non-null view prefills the stored id. A non-empty stored id
     * fills the field and checks the box, with rememberMe true; an empty one leaves the field
     * alone and unchecks it.
     */
    synchronized LoginView3 attachView(final LoginView3 view) {
        final LoginView3 otherView = loginView.get();
        if (otherView != null) {
            otherView.setListener(null);
        }

        clearState();

        loginView = new WeakReference<>(view);

        if (view != null) {
            view.setListener(this);
            username = session.getStoredUserId();
            rememberMe = !TextUtils.isEmpty(username);
            if (rememberMe) {
                view.setUsername(username);
            }
            view.setRememberChecked(rememberMe);
        }

        return view;
    }

    private void clearState() {
        failureCount = 0;
        rememberMe = false;
        usernameAvailable = false;
        username = "";
    }

    /**
     * Next is enabled for any non-empty text. Once the field stops matching the remembered id,
     * rememberMe goes false, so submitUsername later passes false to getUserIdentifier.
     */
    private void updateNextState(final LoginView3 view) {
        final String username = view.getUsername();
        view.setNextButtonEnabled(username.length() > 0);

        if (rememberMe) {
            if (!CommonUtils.equalsNonEmpty(this.username, view.getUsername())) {
                rememberMe = false;
            }
        }
    }

    /**
     * Only BANNERS events are handled; they reapply the host's login banners to the view's banner
     * image, and nothing happens without a view.
     */
    public void onContentEvent(final StateListener.StateEvent event) {
        final LoginView3 view = currentView();
        if (view == null) return;
        switch (event) {
        case BANNERS:
            host.applyLoginBanners(view.getBannerImage());
            break;
        }
    }

    private synchronized LoginView3 currentView() {
        return loginView.get();
    }

    public void refreshBanner() {
        final LoginView3 view = currentView();
        host.applyLoginBanners(view.getBannerImage());
    }

    public void onHelpClicked(final View v) {
        host.showTermsAndConditions();
    }

    public void onRegisterClicked(final View v) {
        host.showPrivacyPolicy();
    }

    public void onForgotPasswordClicked(final View v) {
        host.showRegisterDialog();
    }

    public void onForgotUsernameClicked(final View v) {
        host.showApplyDialog();
    }

    public void onTextChanged(final CharSequence s, final int start, final int before,
            final int count) {
        refreshNextState();
    }

    private void refreshNextState() {
        final LoginView3 view = currentView();
        updateNextState(view);
    }

    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            submitUsername();
            return true;
        }
        return false;
    }

    public void onNextClicked(final View v) {
        submitUsername();
    }

    private void submitUsername() {
        final LoginView3 view = currentView();
        if (!view.isNextButtonEnabled()) {
            return;
        }

        // Remember the checkbox state now; the username is only stored after the
        // login request succeeds.
        usernameAvailable = view.isRememberChecked();
        // Unchecking remember clears any stored id at once, before the request result is known.
        if (!usernameAvailable) {
            session.clearUserId();
        }

        try {
            view.disableFields();

            // rememberMe is still true only if the field shows the stored id unchanged; the
            // session builds the identifier from that flag and the typed name.
            final String userId = session.getUserIdentifier(rememberMe, view.getUsername());

            final SypiRequest request = new SypiRequest("login");
            request.addElement("step", 0);
            request.addElement("user", userId);

            PlugInController.getInstance().showProgress();

            WelsavelSdk.execute(new Runnable() {
                @Override
                public void run() {
                    handleResponse(request);
                }
            });

            // Tracked once the request is queued, before the result is known; an exception earlier
            // in the block re-enables the fields and skips this event.
            EventTracker.trackEvent("Account", "Sign In");
        } catch (Exception e) {
            e.printStackTrace();
            view.enableFields();
        }
    }

    private void handleResponse(final SypiRequest request) {
        JsonObject response = null;
        try {
            response = request.fetchResponse();
        } catch (SdkNetworkException e) {
            e.printStackTrace();
        }

        if (response == null) {
            handleRequestError();
        } else {
            final boolean success = JsonTool.getBoolean(response, "success", false);
            if (success) {
                handleSuccess(response);
            } else {
                handleFailure(response);
            }
        }
    }

    /**
     * A transport failure or empty response re-enables the fields, resets the host's login state
     * and logs out, and does not count toward failureCount.
     */
    private void handleRequestError() {
        UiThreadUtil.post(refreshTask);
        host.resetLoginState();
        session.logout();
    }

    private void handleSuccess(final JsonObject response) {

        // Store the username on success if the checkbox was checked at the time the next
        // button was pressed
        if (usernameAvailable) {
            final LoginView3 view = currentView();
            if (view != null) {
                final String username = view.getUsername();
                session.storeMaskedUserId(username);
            }
        }
        // Cleared after use so a later success cannot store a name without a new checked submit.
        usernameAvailable = false;

        session.applyProfile(response);
        UiThreadUtil.post(refreshTask);
        final PlugInController nav = PlugInController.getInstance();
        nav.hideProgress();

        final AccountSession sessionInfo = session.getSessionState();
        sessionInfo.updateAccountInfo(response);

        // if there isn't a securiy question, go to next step
        if (!sessionInfo.updateSecurityQuestion(response)) {
            // No question in the response sends the host straight to the security question view.
            host.showSecurityQuestionView();
        } else {
            // The challenge is marked in the session before the host shows the challenge question.
            session.markChallenge();
            host.showChallengeQuestion();
        }
    }

    /**
     * With no fragment context the session is logged out and nothing is shown. Otherwise the
     * fields are re-enabled and the count rises. On the fourth failure the count resets to 0,
     * clearTask empties the username on the UI thread and the login closes. Before that, the error
     * goes to the host or falls back to a dialog showing the "errors" text or the configured
     * default.
     */
    private void handleFailure(final JsonObject response) {
        EventTracker.trackEvent("Account", "Sign In", "Failure");

        final Context context = AppSession.getFragmentContext();

        if (context == null) {
            session.logout();
            return;
        }
        UiThreadUtil.post(refreshTask);
        final PlugInController nav = PlugInController.getInstance();
        nav.hideProgress();

        ++failureCount;

        if (failureCount >= 4) {
            failureCount = 0;
            UiThreadUtil.post(clearTask);
            LoginController.close(null);
        } else {
            final String errorStatus =
                    JsonTool.getString(response, "error_status", "");
            final String defValue = strings.getStringRes("login_error_popup_text", R.string.sypi_error);
            final String errorMessage = JsonTool.getString(response, "errors", defValue);

            // if the host doesn't use error status, fall back to showing the error message
            // as a dialog
            if (!host.handleErrorStatus(context, errorStatus, errorMessage)) {
                ErrorDialogs.showMessage(errorMessage);
            }
        }
    }

    /**
     * Re-enables the fields and re-runs updateNextState, which sets Next again and may drop
     * rememberMe if the text has changed.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            LoginView3 view = currentView();
            if (view != null) {
                view.enableFields();
                updateNextState(view);
            }
        }
    };

    /**
     * Posted only when the login closes after repeated failures, leaving the username field empty.
     */
    private final Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            LoginView3 view = currentView();
            if (view != null) {
                view.setUsername("");
            }
        }
    };
}
