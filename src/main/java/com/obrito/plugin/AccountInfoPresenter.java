/*
 * Builds a SnapshotView and fills it with the signed-in session's account list. attachView
 * registers the view, shows progress and posts populateView to the UI thread. populateView asks
 * the controller to load the bottom banner image. It then either asks the session to fetch account
 * info, when none is held yet, or copies the account list into the view and hides progress 200 ms
 * later. Only a weak reference to the current view is kept, so BANNERS and ACCOUNT_INFO events
 * from onBannerEvent act only while that view is still alive. Back and overlay actions go to the
 * LoginController.
 */
package com.obrito.plugin;

import android.content.Context;
import android.view.View;

import com.obrito.plugin.model.Gen5Account;
import com.welsavel.sdk.utility.UiThreadUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AccountInfoPresenter implements ViewFactory {
    private final LoginController callbacks;
    private AppSession session;
    /**
     * Weak, so the presenter never keeps a discarded view alive. It starts empty, so currentView
     * returns null until a view is attached.
     */
    private WeakReference<SnapshotView> viewRef = new WeakReference<>(null);

    @Override
    public View createView(Context context) {
        return createAccountView(context);
    }

    public AccountInfoPresenter(LoginController callbacks) {
        this.callbacks = callbacks;
        this.session = AppSession.getInstance();
    }

    public synchronized SnapshotView createAccountView(Context context) {
        return attachView(new SnapshotView(context));
    }

    /**
     * The previous view's listener is cleared first, so it stops calling back here; passing null
     * only detaches. Population is posted to the UI thread rather than run inline.
     */
    public synchronized SnapshotView attachView(final SnapshotView view) {
        SnapshotView prev = viewRef.get();
        if (null != prev) prev.setListener(null);
        viewRef = new WeakReference<SnapshotView>(view);
        if (view != null) {
            PlugInController.getInstance().showProgress();
            view.setListener(this);
            UiThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    populateView(view);
                }
            });
        }
        return view;
    }

    private void populateView(final SnapshotView view) {

        // The banner load runs on every populate, including the early return below.
        sendBottomSnapshot();

        AccountSession sessionState = session.getSessionState();
        // With no account info yet, the session is asked to fetch it and progress stays shown. The
        // ACCOUNT_INFO case of onBannerEvent runs populateView again through refreshAccountInfo.
        if (sessionState.getAccountInfo() == null) {
            session.fetchSnapshot(null);
            return;
        }

        view.applyThemeStrings(PluginConfig.getInstance());
        List<Gen5Account> accounts;
        // The list is copied under the session state's lock, so later changes to the session's
        // list do not alter what the view received.
        synchronized (sessionState) {
            accounts = new ArrayList<>(sessionState.getAccounts());
        }
        view.setAccounts(accounts);

        // Progress is hidden 200 ms after the accounts are set, and only on this path.
        UiThreadUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                PlugInController.getInstance().hideProgress();
            }
        }, 200);
    }

    private void sendBottomSnapshot() {

        SnapshotView snapshotView = currentView();
        if (snapshotView == null) return;

        callbacks.loadBannerImage(
                snapshotView.getBottomImageView(),
                "snapshot_page_bottom", "snapshot_page_bottom");
    }

    private synchronized SnapshotView currentView() {
        return viewRef.get();
    }

    /**
     * Event kinds other than these two fall through the switch and are ignored.
     */
    public void onBannerEvent(StateListener.StateEvent event) {
        switch (event) {
            case BANNERS:
                sendBottomSnapshot();
                break;
            case ACCOUNT_INFO:
                refreshAccountInfo();
                break;
        }
    }

    private void refreshAccountInfo() {
        SnapshotView view = currentView();
        if (view == null) return;

        populateView(view);
    }

    public void showLoginOverlay() {
        callbacks.postLoginScreen();
    }

    public void onBackClick() {
        callbacks.requestLogin();
    }


}
