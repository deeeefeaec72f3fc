/*
 * Gates actions and sign-in behind a fingerprint scan. runWithFingerprint runs a task at once when
 * fingerprint use is off or no hardware is found; otherwise it shows the scan dialog through
 * FingerprintLogin and runs the task only after a successful scan. tryFingerprintLogin scans with
 * scanRunnable, which loads the stored login request and sends it on a background thread through
 * signIn. A successful response goes to LoginResultHandler; a failed one clears the stored token
 * and shows the login screen. saveFingerprintLogin stores the remembered-user token and the
 * enabled flag that tryFingerprintLogin later checks.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;
import com.iovation.mobile.android.DevicePrint;

public class FingerprintCoordinator {

    private final AppSession session;
    private final LoginController authController;
    private final FingerprintManagerCompat fingerprintManager;
    private final LoginResultHandler signInHandler;
    private final boolean fingerprintAvailable;
    private FingerprintLogin fingerprintLogin;

    public FingerprintCoordinator(AppSession session, LoginController authController, Context context) {
        this.session = session;
        this.authController = authController;
        // The runnable passed to the handler has an empty body, so whatever LoginResultHandler
        // does with it adds no action from this class.
        this.signInHandler = new LoginResultHandler(authController, new Runnable() {
            @Override
            public void run() {
            }
        }, true);
        this.fingerprintManager = FingerprintManagerCompat.from(context);
        // Computed once at construction. When it is false, all three public methods skip the scan:
        // the task runs directly, saving returns, and tryFingerprintLogin does nothing.
        this.fingerprintAvailable = FingerprintSettings.isHardwareAvailable(context);
        // Null below API M, or when no finger is enrolled, no hardware is found or the lock screen
        // is not secure. runWithFingerprint tries to create it again later.
        this.fingerprintLogin = FingerprintLogin.create(context);

    }

    public void runWithFingerprint(final Runnable runnable, boolean fingerprintEnabled) {
        if (runnable == null) {
            throw new IllegalArgumentException("Runnable can not be null");
        }
        // With fingerprints disabled by the caller or no hardware, the task runs at once on the
        // calling thread with no scan.
        if (!fingerprintEnabled || !fingerprintAvailable) {
            runnable.run();
            return;
        }
        // The hardware is present but no finger is enrolled, so an error dialog is shown and the
        // task is not run.
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            FingerprintSettings.showNoFingerprintError();
            return;
        }
        // without a fingerprint login nothing is run
        if (fingerprintLogin == null) {
            fingerprintLogin = FingerprintLogin.create(session.getAppContext());
        }
        if (fingerprintLogin == null) {
            return;
        }
        // authenticate shows a dialog, so it is posted to the UI thread. The task runs later from
        // the scan's success callback.
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                fingerprintLogin.authenticate(runnable, null);
            }
        });
    }

    public void saveFingerprintLogin(boolean fingerprintEnabled, String existingToken) {
        if (!fingerprintAvailable) return; // fingerprint hardware not available
        authController.setRememberedUser(true, existingToken);
        FingerprintSettings.setFingerprintEnabled(fingerprintEnabled);
    }


    private final Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            // Null when no token or profile id is stored; the scan then ends without a sign-in.
            final SypiRequest request = FingerprintSettings.loadFingerprintLogin();
            if (request == null) {
                return;
            }
            PlugInController.getInstance().reset();
            // signIn blocks on fetchResponse, so it runs through WelsavelSdk.execute and not in
            // the scan callback.
            WelsavelSdk.execute(new Runnable() {
                @Override
                public void run() {
                    signIn(request);
                }
            });
        }
    };

    public void tryFingerprintLogin() {
        // only while the LoginController has not been dismissed
        if (!authController.isDismissed() && fingerprintAvailable && fingerprintLogin != null && FingerprintSettings.isLoginEnabled()) {
            // do fingerprint login
            UiThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    fingerprintLogin.authenticate(scanRunnable, null);
                }
            });
        }
    }

    private void signIn(final SypiRequest request) {
        JsonObject response = null;
        try {
            // need to compute device fingerprint at login
            request.addElement("device_fingerprint", DevicePrint.getBlackbox(AppSession.getInstance().getAppContext()));
            response = request.fetchResponse();
        }
        catch (Throwable e) {
            e.printStackTrace();
            PlugInController.getInstance().showLogin();
            return;
        }
        final boolean success = JsonTool.getBoolean(response, "success", false);
        // A missing "success" field counts as failure. The stored token is then removed, so later
        // isLoginEnabled checks in tryFingerprintLogin return false.
        if (!success) {
            PlugInController.getInstance().showLogin();
            FingerprintSettings.saveCredentials(null); // clear the stored token
            return;
        }
        signInHandler.handleResponse(response);
    }
}
