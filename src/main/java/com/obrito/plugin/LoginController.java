package com.obrito.plugin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.welsavel.sdk.network.SdkNetworkException;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;
import com.obrito.plugin.digitalcard.models.OtpPhoneAndDeliveryMethods;

import java.util.Random;

/**
 * Routes the user between the possible login screens - login form, inline challenge, snapshot registration,
 * unlock account, and error states.
 */
public class LoginController {

    /**
     * Presenters below are created lazily by their getters and kept for the controller's lifetime,
     * so each screen type reuses one presenter.
     */
    private UsernameStepPresenter loginView = null;
    private LoginPresenter loginPresenter = null;
    private ChallengePresenter challengeView = null;    // Screen for answering a challenge question during login
    private SnapshotOptInPresenter snapshotPromptView = null;    // Screen for enrolling in snapshot registration
    private PasswordStepPresenter passwordStepPresenter = null;
    private AccountInfoPresenter unlockView = null;         // Screen for unlocking an account
    private LoginViewProvider reAuthView = null;
    private OtpDeliveryPresenter otpStepOneView = null;  // Screen for supplying OTP delivery method
    private OtpCodePresenter otpCodeView = null; // Screen for supplying the received OTP code
    private LoginFormPresenter loginFormView = null;    // Combined form for username and password
    private boolean snapshotOptInRequired = false;      // Set when the server asks for a snapshot opt-in
    private boolean paymentPending = false;
    private boolean otpRequested = false;
    private AppSession session;
    private String pendingUserId;    // User ID whose credentials are saved after a successful login

    /**
     * Guards only the dismissed flag; the other fields are read and written without this lock.
     */
    private final Object lock = new Object();   // For thread-safe dismissed flag
    private boolean dismissed = false;    // Set when the login flow has been dismissed
    private boolean rememberUser = false; // True when the user's credentials should be saved on login

    /**
     * A listener for dismissing the login flow when some other screen is shown.
     */
    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Told when the login flow was closed by close(Callback).
     */
    public interface Callback {
        void onClosed();
    }

    /**
     * Closes the login flow after repeated failures: automatic sign-in stays off for this flow,
     * its screens are released and login starts over.
     *
     * @param callback told once the flow is closed, or null
     */
    public static void close(Callback callback) {
        LoginController controller = PlugInController.getInstance().getLoginController();
        controller.markDismissed();
        controller.releaseViews();
        PlugInController.getInstance().hideProgress();
        PlugInController.getInstance().showLogin();
        if (callback != null) {
            callback.onClosed();
        }
    }

    public LoginController() {
        session = AppSession.getInstance();
    }

    /**
     * Marks the current login flow as dismissed.
     */
    public void markDismissed() {
        // Synchronized so a dismissal from one thread is seen by isDismissed on another.
        synchronized (lock) {
            dismissed = true;
        }
    }

    /**
     * True when #markDismissed() was called prior to this.
     */
    public boolean isDismissed() {
        synchronized (lock) {
            return dismissed;
        }
    }

    /**
     * Shows a confirmation dialog for the user that prompts them if they would like to attempt
     * looking up their forgotten user ID.
     *
     * @param listener A listener for when the dialog is dismissed.
     */
    public static void showLookupUserIdDialog(final DismissListener listener) {
        // Without a fragment context no dialog can be shown, so the session is logged out instead.
        final Context context = AppSession.getFragmentContext();
        if(context == null) {
            AppSession.getInstance().logout();
            return;
        }
        PluginConfig config = PluginConfig.getInstance();
        final String userIdUrl = config.getString("sources_url");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.sypi_prompt_lookup_user_id)
                .setNegativeButton(R.string.sypi_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The listener is notified only on cancel; choosing the lookup opens the
                        // browser without calling it.
                        if (listener != null)
                            listener.onDismiss();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.sypi_lockup_user_id, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(userIdUrl));
                        context.startActivity(intent);
                    }
                });
        ErrorDialogs.showDialog(builder);
    }

    /**
     * Releases references to all views by this controller and its descendants.
     */
    public void releaseViews() {
        // Resets the login flags together with the presenters so a later login starts with no
        // pending payment, snapshot or OTP state.
        clearFlags();
        if (loginView != null)
            loginView.reset();
        if (loginPresenter != null)
            loginPresenter.clearView();
        if (challengeView != null)
            challengeView.reset();
        if (snapshotPromptView != null)
            snapshotPromptView.reset();
        if (passwordStepPresenter != null)
            passwordStepPresenter.reset();
        if (otpStepOneView != null)
            otpStepOneView.reset();
        if (otpCodeView != null)
            otpCodeView.reset();
        if (loginFormView != null)
            loginFormView.reset();
        if (unlockView != null)
            unlockView.attachView(null);
    }

    /**
     * Leaves rememberUser, pendingUserId and the dismissed flag unchanged.
     */
    void clearFlags() {
        snapshotOptInRequired = false;
        paymentPending = false;
        otpRequested = false;
    }

    /**
     * Displays the inline login view allowing the user to immediately log in in the currently active
     * screen. We'll show pending payment views once the user has logged in successfully.
     */
    public void showLoginView() {
        // Set before anything else so finishLogin posts the payment screen once this login
        // succeeds.
        paymentPending = true;
        Context context = AppSession.getFragmentContext();
        if (context == null) {
            session.logout();
            return;
        }
        LoginView3 view = new LoginView3(context);
        LoginView3 loginView = getLoginView().attachView(view);
        PlugInController controller = PlugInController.getInstance();
        controller.navigate(PlugInController.Destination.LOGIN, loginView, false);
    }

    /**
     * Retrieves the singleton for managing the form.
     *
     * @return the login presenter
     */
    UsernameStepPresenter getLoginView() {
        if (loginView == null)
            loginView = new UsernameStepPresenter(this);
        return loginView;
    }

    /**
     * Displays the view for the user to log in. A pending payment screen will be shown once the login
     * sequence concludes.
     */
    public void requestLogin() {
        paymentPending = true;
        postLoginScreen();
    }

    /**
     * Posts the login screen for display to the UI thread. The login can be presented from various
     * locations that are on different threads.
     */
    public void postLoginScreen() {
        // Posted because callers run on different threads; the context is read when the runnable
        // executes, not when it is posted.
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                Context context = AppSession.getFragmentContext();
                if (context == null) {
                    session.logout();
                    return;
                }
                LoginView2 view = getLoginPresenter().createLoginView(context);
                PlugInController.getInstance().navigate(PlugInController.Destination.LOGIN, view, false);
            }
        });
    }

    /**
     * Retrieves the singleton presenter for the login view.
     */
    LoginPresenter getLoginPresenter() {
        if (loginPresenter == null)
            loginPresenter = new LoginPresenter(this);
        return loginPresenter;
    }

    /**
     * Handles a successful login response.
     *
     * @param response The login response.
     */
    void onLoginResponse(JsonObject response) {
        // Must run before completeLogin, which reads snapshotOptInRequired to decide whether to
        // show the snapshot prompt.
        checkSnapshotOptIn(response);
        completeLogin(response);
    }

    /**
     * True when the response asks the user to opt in to snapshot.
     */
    boolean isSnapshotOptIn(JsonObject response) {
        return JsonTool.getStringOrEmpty(response, "error_status").equals("snapshot_opt_in");
    }

    void checkSnapshotOptIn(JsonObject response) {
        // Sticky: once true it stays true until clearFlags or showSnapshotPrompt resets it, even
        // if a later response lacks the status.
        snapshotOptInRequired = isSnapshotOptIn(response) || snapshotOptInRequired;
    }

    /**
     * Applies the login response to the session and continues with the snapshot prompt, the account
     * details or the alerts as needed.
     */
    void completeLogin(JsonObject response) {
        // pendingUserId comes from setRememberedUser, and the credentials are saved before the
        // session is updated from the response.
        if (rememberUser) {
            FingerprintSettings.saveCredentials(pendingUserId);
        }
        session.updateFromLogin(response);
        // The non-short-circuit | evaluates both operands; either a server flag or a pending
        // opt-in marks snapshot as available.
        if (JsonTool.getBoolean(response, "snapshot_available", false) | snapshotOptInRequired) {
            session.getSessionState().setSnapshotAvailable(true);
        }
        // The snapshot prompt replaces the rest of the sequence, so onLogin, account refresh,
        // details and alerts are all skipped here.
        if (snapshotOptInRequired) {
            PlugInController.getInstance().dismissOverlay();
            showSnapshotPrompt();
            return;
        }
        SessionEvents.getInstance().onLogin();
        if (!LoginPreferences.isTutorialComplete()) {
            PlugInController.getInstance().preloadHome();
        }
        session.refreshAll();
        // A restricted login skips both the account details and the alerts fetch.
        if (session.isRestrictedLogin()) {
            session.applyRestrictedLogin();
            finishLogin();
            return;
        }
        if (session.needsAccountDetails()) {
            loadAccountDetails();
            return;
        }
        loadAlerts();
    }

    /**
     * Fetches the account details and continues with the alerts.
     */
    private void loadAccountDetails() {
        // Without a request the details step is skipped and login continues with alerts.
        SypiRequest request = AccountDetails.buildRequest();
        if (request == null) {
            loadAlerts();
            return;
        }
        JsonObject response = null;
        // fetchResponse blocks the calling thread; a network error only leaves the response null,
        // and login still continues with alerts.
        try {
            response = request.fetchResponse();
        } catch (SdkNetworkException e) {
            e.printStackTrace();
        }
        if (response != null) {
            AccountDetails.save(response);
        }
        loadAlerts();
    }

    /**
     * Fetches the alerts and stores them in the session before finishing the login.
     */
    private void loadAlerts() {
        // A missing alerts request is logged but still finishes the login, so the user is never
        // stuck on this step.
        SypiRequest request = AlertSettings.buildGetAlertsRequest();
        if (request == null) {
            Logger.error("sypi", "Unable to build get_alerts request");
            finishLogin();
            return;
        }
        JsonObject response = null;
        try {
            response = request.fetchResponse();
        } catch (SdkNetworkException e) {
            e.printStackTrace();
        }
        // On a failed fetch the session's existing alerts are left unchanged.
        if (response != null) {
            AlertSettings alerts = AlertSettings.fromJson(response);
            session.setDeviceSession(alerts);
        }
        finishLogin();
    }

    /**
     * Leaves the login flow, showing the pending payment screen if one is expected.
     */
    private void finishLogin() {
        // When the tutorial is shown this returns before clearing paymentPending, so
        // showPendingPayment can still show the payment screen later.
        if (showPersistentLoginTutorial()) {
            return;
        }
        PlugInController.getInstance().showHome();
        // Checked after showHome; without a fragment context the session is logged out and no
        // payment screen is posted.
        if (AppSession.getFragmentContext() == null) {
            session.logout();
            return;
        }
        if (paymentPending) {
            // Cleared before posting so a second call cannot queue the payment screen twice.
            paymentPending = false;
            UiThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    Context context = AppSession.getFragmentContext();
                    if (context != null) {
                        PaymentStepView view = new PaymentStepView(context);
                        PlugInController.getInstance().navigate(PlugInController.Destination.PAYMENT, view, false);
                    }
                    // Runs even when the context is gone, so the overlay is always dismissed on
                    // this path.
                    PlugInController.getInstance().dismissOverlay();
                }
            });
            return;
        }
        PlugInController.getInstance().dismissOverlay();
    }

    /**
     * Shows the persistent login tutorial once, if it is available.
     *
     * @return True if the tutorial is being shown.
     */
    private boolean showPersistentLoginTutorial() {
        // Marked as shown before the post, so the tutorial appears at most once even if this is
        // called again before the runnable runs.
        if (LoginPreferences.isPlEnabled() && !LoginPreferences.isTutorialComplete()) {
            LoginPreferences.setTutorialComplete(true);
            UiThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    Context context = AppSession.getFragmentContext();
                    if (context != null) {
                        PersistentLoginView view = new PersistentLoginView(context);
                        PlugInController.getInstance().navigate(PlugInController.Destination.LOGIN, view, false);
                        EventTracker.trackEvent("App Tutorial", "Persistent Login 1");
                    }
                    // Called even without a context, after the tutorial view was navigated to when
                    // one exists.
                    PlugInController.getInstance().showTutorial();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Displays the payment view if one is currently expecting login. This can be called at any time
     * without any side effects if there is no ongoing login process.
     */
    public void showPendingPayment() {
        // Does nothing when no payment is pending, so it can be called at any time.
        if (paymentPending) {
            paymentPending = false;
            UiThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    Context context = AppSession.getFragmentContext();
                    if (context != null) {
                        PaymentStepView view = new PaymentStepView(context);
                        PlugInController.getInstance().navigate(PlugInController.Destination.PAYMENT, view, false);
                    }
                }
            });
        }
    }

    /**
     * Any error encountered during login should call this to restore the UI
     * to a displayable state.
     */
    void resetLoginState() {
        // Flags are cleared first so a retry does not inherit a pending payment, snapshot opt-in
        // or OTP request.
        clearFlags();
        returnToLogin();
    }

    /**
     * Shows the login error and dismisses the overlay.
     */
    void returnToLogin() {
        ErrorDialogs.showLoginError();
        PlugInController.getInstance().dismissOverlay();
    }

    /**
     * Retrieves the singleton for the simple login form.
     */
    LoginFormPresenter getLoginFormView() {
        if (loginFormView == null)
            loginFormView = new LoginFormPresenter(this);
        return loginFormView;
    }

    /**
     * Retrieves the one-time passcode login step one view singleton.
     */
    OtpDeliveryPresenter getOtpStepOneView() {
        if (otpStepOneView == null)
            otpStepOneView = new OtpDeliveryPresenter(this);
        return otpStepOneView;
    }

    /**
     * Retrieves the one-time passcode login step two view singleton.
     */
    OtpCodePresenter getOtpCodeView() {
        if (otpCodeView == null)
            otpCodeView = new OtpCodePresenter(this);
        return otpCodeView;
    }

    public View createCurrentView(Context context) {
        AppSession session = AppSession.getInstance();
        // The login state is checked before the card type, so snapshot and challenge screens take
        // precedence over any login form.
        AccountSession.LoginState state = AppSession.getInstance().getSessionState().getLoginState();
        ViewGroup view;
        if (state == AccountSession.LoginState.SNAPSHOT_PROMPT) {
            EnrollSnapshotView enroll = new EnrollSnapshotView(context);
            view = getSnapshotPromptView().attachView(enroll);
        } else if (state == AccountSession.LoginState.SNAPSHOT) {
            view = new SnapshotView2(context);
        } else if (state == AccountSession.LoginState.CHALLENGE) {
            SecurityQuestionView questionView = new SecurityQuestionView(context);
            view = getChallengeView().attachView(questionView);
        } else if (session.isRetailCard()) {
            LoginView3 loginView = new LoginView3(context);
            view = getLoginView().attachView(loginView);
        } else if (session.isGen5()) {
            PlugInController controller = PlugInController.getInstance();
            controller.clearStack();
            controller.clearStack();
            view = getReAuthView().buildLoadingView(context);
        } else {
            view = getLoginFormView().showLoginForm(context);
        }
        return view;
    }

    /**
     * Retrieves the singleton for handling the snapshot opt-in prompt.
     */
    SnapshotOptInPresenter getSnapshotPromptView() {
        if (snapshotPromptView == null)
            snapshotPromptView = new SnapshotOptInPresenter(this);
        return snapshotPromptView;
    }

    /**
     * Retrieves the singleton for handling a security question for the user.
     */
    ChallengePresenter getChallengeView() {
        if (challengeView == null)
            challengeView = new ChallengePresenter(this);
        return challengeView;
    }

    /**
     * Retrieves the singleton for building the loading view.
     */
    LoginViewProvider getReAuthView() {
        if (reAuthView == null)
            reAuthView = new LoginViewProvider(this);
        return reAuthView;
    }

    /**
     * Retrieves the appropriate login view for the current plugin session.
     *
     * @param context A valid context.
     * @return the login view matching the current session metadata
     */
    public View createLoginView(Context context) {
        View view;
        if (session.isRetailCard()) {
            view = getLoginView().createView(context);
        } else if (session.isGen5()) {
            view = getLoginPresenter().createLoginView(context);
        } else {
            view = getLoginFormView().showLoginForm(context);
        }
        return view;
    }

    /**
     * Called when a error status message is to be interpreted.
     *
     * @param context      A valid context for showing UI.
     * @param errorStatus  The error status code.
     * @param errorMessage The human-readable error description.
     * @return True if the error status was handled, false if the error should be treated generically.
     */
    boolean handleErrorStatus(Context context, String errorStatus, String errorMessage) {
        // Handle special server behaviors where error text needs to be replaced or a fullsite link opened
        PluginConfig config = PluginConfig.getInstance();
        // Status matching is case-insensitive; a null status matches nothing and returns false.
        if ("generic_syf_api_error".equalsIgnoreCase(errorStatus) || "site_error".equalsIgnoreCase(errorStatus)) {
            ErrorDialogs.showMessage(errorMessage);
            return true;
        } else if ("unlock_via_fullsite".equalsIgnoreCase(errorStatus)) {
            String unlockUrl = config.getString("fullsite_url");
            showLinkDialog(errorMessage, unlockUrl, R.string.sypi_go_to_site, R.string.sypi_cancel);
            return true;
        } else if ("partial_registration".equalsIgnoreCase(errorStatus)) {
            String sourcesUrl = config.getString("sources_url");
            showMessageDialog(errorMessage, sourcesUrl);
            return true;
        } else if ("password_reset".equalsIgnoreCase(errorStatus)) {
            String sourcesUrl = config.getString("sources_url");
            // An empty server message falls back to the local password-reset text.
            showMessageDialog(TextUtils.isEmpty(errorMessage) ? context.getString(R.string.sypi_password_reset_msg) : errorMessage, sourcesUrl);
            return true;
        }
        return false;
    }

    /**
     * Shows a message to the user providing a link back to the origin site if applicable.
     *
     * @param errorMessage The message to show.
     * @param urlLink      The full URL to open.
     */
    public static void showLinkDialog(String errorMessage, final String urlLink, int okRes, int cancelRes) {
        final Context context = AppSession.getFragmentContext();
        if (context == null) {
            AppSession.getInstance().logout();
            return;
        }
        // The session is logged out whether or not a context is available, before the dialog is
        // shown, so either button leaves the user logged out.
        AppSession.getInstance().logout();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(errorMessage)
                .setNegativeButton(cancelRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(okRes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // With an empty URL the positive button only closes the dialog.
                        if(TextUtils.isEmpty(urlLink))
                            return;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlLink));
                        context.startActivity(intent);
                    }
                });
        ErrorDialogs.showDialog(builder);
    }


    public static void showMessageDialog(String errorMessage, String urlLink) {
        // Same as showLinkDialog with OK and Cancel labels.
        showLinkDialog(errorMessage, urlLink, R.string.sypi_ok, R.string.sypi_cancel);
    }

    /**
     * Displays the snapshot opt-in screen as a prompt for the user to register their card.
     */
    public void showSnapshotPrompt() {
        // Cleared before posting so completeLogin does not route to the prompt again for the same
        // opt-in.
        snapshotOptInRequired = false;
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                Context context = AppSession.getFragmentContext();
                if (context == null) {
                    session.logout();
                    return;
                }
                EnrollSnapshotView enroll = new EnrollSnapshotView(context);
                enroll = getSnapshotPromptView().attachView(enroll);
                PlugInController.getInstance().navigate(PlugInController.Destination.LOGIN, enroll, false);
            }
        });
    }

    public void showUnlockView() {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                Context context = AppSession.getFragmentContext();
                if (context == null) {
                    session.logout();
                    return;
                }
                SnapshotView snapshotView = new SnapshotView(context);
                snapshotView = getUnlockView().attachView(snapshotView);
                PlugInController.getInstance().navigate(PlugInController.Destination.LOGIN, snapshotView, false);
            }
        });
    }

    /**
     * Retrieves the presenter that handles the account unlock prompt.
     */
    AccountInfoPresenter getUnlockView() {
        if (unlockView == null)
            unlockView = new AccountInfoPresenter(this);
        return unlockView;
    }

    /**
     * Displays the password step view to wait for the user's input.
     */
    public void showSecurityQuestionView() {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                Context context = AppSession.getFragmentContext();
                if(context == null) {
                    session.logout();
                    return;
                }
                PasswordLoginView displayView = new PasswordLoginView(context);
                displayView = getPasswordStepPresenter().attachView(displayView);
                PlugInController.getInstance().navigate(PlugInController.Destination.LOGIN, displayView, false);
            }
        });
    }

    /**
     * Retrieves the presenter for handling the password step of the account verification process.
     */
    PasswordStepPresenter getPasswordStepPresenter() {
        if (passwordStepPresenter == null)
            passwordStepPresenter = new PasswordStepPresenter(this);
        return passwordStepPresenter;
    }

    /**
     * Shows the display view to answer the security question returned by the server.
     */
    public void showChallengeQuestion() {
        UiThreadUtil.post(new Runnable() {
            public void run() {
                Context context = AppSession.getFragmentContext();
                if (context == null) {
                    session.logout();
                    return;
                }
                EventTracker.trackEvent("Account", "Challenge Question");
                SecurityQuestionView displayView = new SecurityQuestionView(context);
                displayView = getChallengeView().attachView(displayView);
                PlugInController.getInstance().navigate(PlugInController.Destination.LOGIN, displayView, false);
            }
        });
    }

    public void applyLoginBanners(ImageView bannerView) {
        // The top key is tried first and the bottom key only when the top group is missing or
        // empty.
        loadBannerImage(bannerView, "login_page_top", "login_page_bottom");
    }

    /**
     * Loads a randomized banner image from the main image or (if absent) the second image.
     *
     * @param bannerView         The view to load the banner into.
     * @param firstChoiceTagKey  The first key to lookup the banner image.
     * @param secondChoiceTagKey The backup key to lookup the banner image.
     */
    public void loadBannerImage(ImageView bannerView, String firstChoiceTagKey, String secondChoiceTagKey) {
        JsonArray topBannerArray = JsonTool.getJsonArray(session.getBannerGroups(), firstChoiceTagKey);
        // A missing or empty first group falls back to the second key; if both are empty the view
        // is left untouched.
        if (topBannerArray == null || topBannerArray.size() <= 0) {
            topBannerArray = JsonTool.getJsonArray(session.getBannerGroups(), secondChoiceTagKey);
        }
        if (topBannerArray != null && topBannerArray.size() > 0) {
            // nextInt(size) picks an index from 0 to size - 1; with 3 banners, one of indices 0, 1
            // or 2.
            JsonObject topBanner = (JsonObject) topBannerArray.get(new Random().nextInt(topBannerArray.size()));
            // The banner's image value is appended to a fixed base path; a missing value yields
            // the bare base path.
            String logoImage = "https://static.example/img/md5/" + JsonTool.getStringOrEmpty(topBanner, "image");
            bannerView.setContentDescription(JsonTool.getStringOrEmpty(topBanner, "label"));
            ImageLoader.load(logoImage, bannerView);
            // Each load replaces the click listener, so a tap opens the banner currently shown.
            bannerView.setOnClickListener(new BannerHelper.BannerClickListener(topBanner));
        }
    }

    /**
     * Shows the terms and conditions page for the plugin.
     */
    void showTermsAndConditions() {
        Context context = AppSession.getFragmentContext();
        PluginConfig config = PluginConfig.getInstance();
        final String title = config.getStringRes("login_terms_link_text", R.string.sypi_more_terms_conditions);
        EventTracker.trackEvent("Login", "Terms & Conditions");
        WebPageView view = new WebPageView(context);
        view.loadUrl(session.getAssetUrl("terms_and_conditions"));
        view.setTitle(title);
        PlugInController.getInstance().navigate(PlugInController.Destination.LOGIN, view);
    }

    /**
     * Shows the privacy policy for the plugin.
     */
    void showPrivacyPolicy() {
        Context context = AppSession.getFragmentContext();
        PluginConfig config = PluginConfig.getInstance();
        final String title = config.getStringRes("login_privacy_link_text", R.string.sypi_more_privacy_policy);
        EventTracker.trackEvent("Login", "Privacy Policy");
        WebPageView view = new WebPageView(context);
        view.loadUrl(session.getAssetUrl("privacy_policy"));
        view.setTitle(title);
        PlugInController.getInstance().navigate(PlugInController.Destination.LOGIN, view);
    }

    /**
     * Shows the dialog prompting the user to register, and launches a browser if the user accepts.
     */
    void showRegisterDialog() {
        final Context context = AppSession.getFragmentContext();
        final PluginConfig config = PluginConfig.getInstance();
        new AlertDialog.Builder(context)
                .setMessage(config.getString("login_register_button_message"))
                .setPositiveButton(R.string.sypi_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EventTracker.trackEvent("Account", "Register");
                        // Only a missing handler for the URL is caught; the dialog then closes
                        // without further feedback.
                        try {
                            String uriString = config.getString("login_register_url");
                            Uri registerUri = Uri.parse(uriString);
                            Intent launch = new Intent(Intent.ACTION_VIEW, registerUri);
                            context.startActivity(launch);
                        } catch (ActivityNotFoundException e) {
                            // Browser couldn't be opened
                        }
                    }
                })
                .setNegativeButton(R.string.sypi_cancel, null)
                .show();
    }

    /**
     * Opens the apply flow when it is enabled, otherwise shows the dialog prompting the user to apply
     * and launches a browser if the user accepts.
     */
    void showApplyDialog() {
        final Context context = AppSession.getFragmentContext();
        final PluginConfig config = PluginConfig.getInstance();
        // When apply is enabled the in-app flow opens directly and no dialog is shown.
        if (config.isApplyEnabled()) {
            PlugInController.getInstance().openApply();
        } else {
            new AlertDialog.Builder(context)
                    .setMessage(config.getString("login_apply_button_message"))
                    .setPositiveButton(R.string.sypi_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            EventTracker.trackEvent("Account", "Apply");
                            // The analytics event is sent before the launch attempt, so it is
                            // recorded even if no browser opens.
                            try {
                                String uriString = config.getString("login_apply_url");
                                Uri registerUri = Uri.parse(uriString);
                                Intent launch = new Intent(Intent.ACTION_VIEW, registerUri);
                                context.startActivity(launch);
                            } catch (ActivityNotFoundException e) {
                                //eat browser not found error
                            }
                        }
                    })
                    .setNegativeButton(R.string.sypi_cancel, null)
                    .show();
        }
    }

    /**
     * Called to display the first step of the one-time passcode form.
     * @param phoneNumbers The list of possible phone numbers to use to verify.
     * @param deliveryMethods The list of possible delivery methods for the received code.
     */
    void showOtpStepOne(OtpPhoneAndDeliveryMethods.MethodOrOption[] phoneNumbers,
                        OtpPhoneAndDeliveryMethods.MethodOrOption[] deliveryMethods) {
        Context context = AppSession.getFragmentContext();
        if(context == null) {
            session.logout();
            return;
        }
        // Reset before setting options so selections from an earlier OTP attempt do not carry
        // over.
        OtpDeliveryPresenter controller = getOtpStepOneView();
        controller.reset();
        controller.setOptions(phoneNumbers, deliveryMethods);
        // Builds and navigates directly on the calling thread instead of posting like the snapshot
        // and unlock screens.
        View view = controller.createOtpView(context);
        PlugInController.getInstance().navigate(PlugInController.Destination.LOGIN, view, false);
        EventTracker.trackEvent("Account", "OTP", "Step1");
    }

    /**
     * Called to display the second step of the one-time passcode form.
     * @param phoneNumbers The list of possible phone numbers to use to verify.
     * @param deliveryMethods The list of possible delivery methods for the received code.
     * @param autoSent Whether the code was automatically sent.
     */
    void showOtpCode(OtpPhoneAndDeliveryMethods.MethodOrOption[] phoneNumbers,
                     OtpPhoneAndDeliveryMethods.MethodOrOption[] deliveryMethods,
                     boolean autoSent) {
        Context context = AppSession.getFragmentContext();
        if(context == null) {
            session.logout();
            return;
        }
        OtpCodePresenter controller = getOtpCodeView();
        controller.reset();
        controller.setOptions(phoneNumbers, deliveryMethods);
        // When the code was sent automatically, the resend link is hidden.
        controller.setHideResendLink(autoSent);

        PasscodeVerifyView view = controller.createOtpCodeView(context);
        PlugInController.getInstance().navigate(PlugInController.Destination.LOGIN, view, false);
        EventTracker.trackEvent("Account", "OTP", "OTP Code");
    }

    /**
     * Creates a login request with validated properties for the authentication API.
     * @param userId The user ID string to submit.
     * @param password The password string to submit.
     * @return A valid login request populated with the specified credentials.
     */
    static public SypiRequest createLoginRequest(String userId, String password) {
        SypiRequest request = new SypiRequest("login");
        request.addElement("password", password);
        // Step 0 together with setAutoAuth(false) and removeProfileId() make this a fresh
        // credential login, not a session-authenticated call.
        request.addElement("step", 0);
        request.addElement("user", userId);
        JsonObject pmData = loadPmData();
        // pmdata is only sent when a previous response stored it.
        if (pmData != null) {
            request.addElement("pmdata", pmData);
        }
        request.setAutoAuth(false);
        request.removeProfileId();
        return request;
    }

    /**
     * Stores the pmdata object of a response, if present.
     *
     * @param response The response to examine.
     */
    static void savePmData(JsonObject response) {
        JsonObject pmData = JsonTool.getJsonObject(response, "pmdata");
        // A response without pmdata keeps the previously stored value; commit() writes the
        // preference synchronously.
        if (pmData != null) {
            String pmDataString = pmData.toString();
            PreferencesStore.edit().putString("PmData", pmDataString).commit();
        }
    }

    /**
     * Loads PmData from storage, or null if absent.
     */
    @Nullable
    public static JsonObject loadPmData() {
        String pmDataString = PreferencesStore.getPreferences().getString("PmData", null);
        JsonObject pmData = null;
        // A null or empty stored value yields null without parsing.
        if (pmDataString != null && !pmDataString.equals("")) {
            try {
                pmData = new Gson().fromJson(pmDataString, JsonObject.class);
            } catch (JsonSyntaxException e) {
                Logger.error("sypi", "error parsing saved pmdata");
                pmData = null;
            }
        }
        return pmData;
    }

    /**
     * Sets whether the credentials of the given user are saved once the login succeeds.
     *
     * @param checked Whether to save the credentials.
     * @param userId  The ID of the user we are binding to.
     */
    public void setRememberedUser(boolean checked, String userId) {
        // An empty user ID leaves both rememberUser and pendingUserId unchanged, even when checked
        // is false.
        if(TextUtils.isEmpty(userId))
            return;
        rememberUser = checked;
        pendingUserId = userId;
    }
}
