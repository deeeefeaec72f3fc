/*
 * Supplies a loading view that starts a sign-in attempt when the view is attached to a window.
 * startLogin chooses persistent login, a snapshot request or the plain login screen, based on the
 * stored profile id and stored preferences. Network calls run through WelsavelSdk.execute. A
 * persistent success goes to LoginResultHandler, and an accepted snapshot goes to the unlock view.
 * The failure paths here end with the login view and the main screen. Only the most recently built
 * LoadingView keeps this provider as its presenter.
 */
package com.obrito.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.utility.JsonTool;
import com.iovation.mobile.android.DevicePrint;

import java.lang.ref.WeakReference;

public class LoginViewProvider implements ViewFactory {

    private AppSession session= AppSession.getInstance();
    private final LoginController authController;
    private final LoginResultHandler signInHandler;
    /**
     * Weak, so a discarded view can be collected; holding it lets the next build detach the old
     * view.
     */
    private WeakReference<LoadingView> currentView = new WeakReference<>(null);

    @Override
    public View createView(Context ctx) {
        return buildLoadingView(ctx);
    }

    public LoginViewProvider(LoginController authController) {
        this.authController = authController;
        this.signInHandler = new LoginResultHandler(authController, onSignInFailed, true);
    }

    public synchronized LoadingView buildLoadingView(Context context) {
        LoadingView loadingView = new LoadingView(context);
        LoadingView previous = currentView.get();
        if (previous != null) {
            // The old view loses its presenter, so if it is attached later it starts no login.
            previous.setPresenter(null);
        }
        currentView = new WeakReference<>(loadingView);
        loadingView.setPresenter(this);
        return loadingView;
    }

    void startLogin() {
        // With no stored profile id there is nothing to sign in with, so the login view is shown
        // directly.
        final String profileId = session.loadStoredProfileId();
        if (TextUtils.isEmpty(profileId)) {
            authController.showLoginView();
            PlugInController.getInstance().showMain();
            return;
        }
        // Persistent login is chosen over the snapshot path when both are enabled.
        if (LoginPreferences.isPlEnabled()) {
            signInPersistent();
        } else if (session.isBannerInitEnabled()) {
            signInWithPassword();
        } else {
            authController.showLoginView();
            PlugInController.getInstance().showMain();
        }
    }

    private void signInPersistent() {
        String profileId = AppSession.getInstance().getStoredId();
        // Falls back to the snapshot path or the login view, in the same way startLogin does when
        // persistent login is off.
        if (authController.isDismissed() || TextUtils.isEmpty(profileId)) {
            // auth controller dismissed or no stored id, so no persistent login
            if (session.isBannerInitEnabled()) {
                signInWithPassword();
            } else {
                authController.showLoginView();
                PlugInController.getInstance().showMain();
            }
            return;
        }
        final boolean plLoggedIn = LoginPreferences.getPlLoggedIn();
        // Persistent login is not marked as signed in, so the user signs in by hand.
        if (plLoggedIn == false) {
            authController.showLoginView();
            PlugInController.getInstance().showMain();
            return;
        }
        final SypiRequest request = LoginPreferences.createLoginRequest(profileId);
        // The attempt is tracked before the request is sent; success or failure is tracked when
        // the response is handled.
        EventTracker.trackEvent("Account", "Sign In", "Persistent Login");

        WelsavelSdk.execute(new Runnable() {
            @Override
            public void run() {
                handlePersistentResult(request);
            }
        });
    }

    private final Runnable onSignInFailed = new Runnable() {
        @Override
        public void run() {
            authController.showLoginView();
            PlugInController.getInstance().showMain();
        }
    };

    private void handlePersistentResult(SypiRequest request) {
        JsonObject response = null;
        try {
            request.addElement("device_fingerprint", DevicePrint.getBlackbox(AppSession.getInstance().getAppContext()));
            response = request.fetchResponse();
        }
        catch (Throwable e) {
            // A failed request leaves response null, which the success check below treats as
            // failure.
            e.printStackTrace();
        }
        final boolean success = JsonTool.getBoolean(response, "success", false);
        if (!success) {
            EventTracker.trackEvent("Account", "Sign In", "Persistent Login", "Failure");
            // The error dialog receives the response, which is null after an exception.
            ErrorDialogs.showError(response);
            onSignInFailed.run();
            return;
        }
        EventTracker.trackEvent("Account", "Sign In", "Persistent Login", "Success");
        signInHandler.handleResponse(response);
    }

    private void signInWithPassword() {
        session.loadFsAuth();
        final SypiRequest request = session.buildFetchSnapshotRequest();
        request.addProfileId();

        WelsavelSdk.execute(new Runnable() {
            @Override
            public void run() {
                handleLoginResponse(request);
            }
        });
    }

    private void handleLoginResponse(final SypiRequest request) {
        JsonObject response;
        try {
            response = request.fetchResponse();
            if (response == null) throw new Exception("response object was null");
            // Only a response that applySnapshotResponse accepts loads accounts and goes to the
            // unlock view. A null response, a rejected one or an exception all fall through to the
            // login view.
            if (session.applySnapshotResponse(response)) {
                session.getSessionState().loadAccounts(response);
                authController.showUnlockView();
                return;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        authController.showLoginView();
        PlugInController.getInstance().showMain();
    }

    public static final class LoadingView extends FrameLayout {


        LoginViewProvider presenter;

        public LoadingView(Context context) {
            super(context);
            setId(R.id.sypi_login_loading);
        }

        void setPresenter(LoginViewProvider presenter) {
            this.presenter = presenter;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();

            // Each attach starts a login attempt, so attaching the same view again signs in again.
            if (presenter != null) presenter.startLogin();
        }
    }
}
