/*
 * Handles the snapshot opt-in prompt shown during login. Each of the three buttons tracks an event
 * and sends a "login_detour" request with action snapshot_optin and status "yes", "later" or "no".
 * "Yes" and "no" also record the choice in AppSession first. The request runs on the SDK's
 * background executor. A response goes to the host's onLoginResponse, while a network failure or
 * empty response resets the login state and logs out.
 */
package com.obrito.plugin;

import android.content.Context;
import android.view.View;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.network.SdkNetworkException;

import java.lang.ref.WeakReference;

public class SnapshotOptInPresenter
    implements ViewFactory {

    private final LoginController host;

    private AppSession session;
    private PluginConfig strings;

    /**
     * Held weakly and swapped only through attachView.
     */
    private WeakReference<EnrollSnapshotView> viewRef = new WeakReference<>(null);

    public SnapshotOptInPresenter(final LoginController host) {
        this.host = host;

        session = AppSession.getInstance();
        strings = PluginConfig.getInstance();
    }

    public void reset() {
        attachView(null);
    }

    @Override
    public View createView(final Context context) {
        return attachView(new EnrollSnapshotView(context));
    }

    /**
     * The previous view's listener is cleared so its buttons no longer reach this presenter; null
     * just detaches.
     */
    public synchronized EnrollSnapshotView attachView(final EnrollSnapshotView view) {
        final EnrollSnapshotView otherView = viewRef.get();
        if (otherView != null) {
            otherView.setListener(null);
        }

        viewRef = new WeakReference<>(view);

        if (view != null) {
            view.setListener(this);
        }

        return view;
    }

    public void onYesClicked(final View v) {
        EventTracker.trackEvent("Account", "Enable Snapshot",
                "Yes");
        session.setSnapshotOptIn(true);
        sendOptIn("yes");
    }

    void sendOptIn(final String optin) {
        final SypiRequest request = new SypiRequest("login_detour");
        request.addElement("action", "snapshot_optin");
        request.addElement("optin_status", optin);

        final PlugInController nav = PlugInController.getInstance();
        nav.showProgress();

        WelsavelSdk.execute(new Runnable() {
            @Override
            public void run() {
                handleOptInResponse(request);
            }
        });
    }

    /**
     * Runs on the background thread. A printed network exception and a null response take the same
     * path: the host's login state is reset before logout.
     */
    void handleOptInResponse(final SypiRequest request) {
        JsonObject response = null;
        try {
            response = request.fetchResponse();
        } catch (SdkNetworkException e) {
            e.printStackTrace();
        }

        if (response == null) {
            host.resetLoginState();
            session.logout();
        } else {
            host.onLoginResponse(response);
        }
    }

    /**
     * The only choice that leaves the stored opt-in value in AppSession untouched.
     */
    public void onNotNowClicked(final View v) {
        EventTracker.trackEvent("Account", "Enable Snapshot",
                "Not Now");
        sendOptIn("later");
    }

    public void onDontAskClicked(final View v) {
        EventTracker.trackEvent("Account", "Enable Snapshot",
                "Don't Ask Again");
        session.setSnapshotOptIn(false);
        sendOptIn("no");
    }
}
