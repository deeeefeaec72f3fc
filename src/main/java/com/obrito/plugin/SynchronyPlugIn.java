package com.obrito.plugin;

import android.content.Context;
import android.content.res.Resources;

import com.obrito.plugin.digitalcard.models.DigitalCard;
import com.obrito.plugin.model.Account;
import com.obrito.plugin.model.Offer;
import com.obrito.plugin.model.Store;

import java.util.List;
import java.util.Map;

/**
 * The host's entry point to the card plug-in. setContext starts the session with the client
 * id, name, key, web host and beacon key from the string resources obrito_client_id,
 * obrito_client_name, obrito_client_key, obrito_host and obrito_beacon_key.
 */
public final class SynchronyPlugIn {

    public interface ConfigListener {
        void onConfigUpdated();
    }

    public interface AccountCallback {
        /**
         * @param account the account, or null when none is cached
         */
        void onSuccess(Account account);

        void onFailure(Exception e);
    }

    public interface SnapshotCallback {
        void onSuccess(List<Account> accounts);

        void onFailure(Exception e);
    }

    public interface OffersCallback {
        void onSuccess(List<Offer> offers, Map<Long, Store> stores);

        void onFailure(Exception e);
    }

    public interface DigitalCardCallback {
        void onSuccess(DigitalCard card);

        void onFailure(Exception e);
    }

    private static final SynchronyPlugIn instance = new SynchronyPlugIn();

    public static SynchronyPlugIn getInstance() {
        return instance;
    }

    private SynchronyPlugIn() {
    }

    /**
     * Starts (or, for a new client or host, restarts) the plug-in session.
     */
    public void setContext(Context context) {
        Resources res = context.getResources();
        AppSession.getInstance().initialize(context,
                Integer.parseInt(res.getString(R.string.obrito_client_id).trim()),
                res.getString(R.string.obrito_client_name),
                res.getString(R.string.obrito_client_key),
                System.getProperty("obrito.host", res.getString(R.string.obrito_host)),
                res.getString(R.string.obrito_beacon_key));
    }

    /**
     * True when Back is taken inside the plug-in: by the open card sleeve or by an earlier
     * plug-in screen.
     */
    public boolean canGoBack() {
        return DigitalCardController.getInstance().isInteractive()
                || PlugInController.getInstance().canGoBack();
    }

    public void onBackPressed() {
        if (!DigitalCardController.getInstance().handleBack()) {
            PlugInController.getInstance().goBack();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppSession.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static String getVersionText() {
        return "Version " + SdkInfo.getVersion() + " (" + SdkInfo.getBuildId() + ")";
    }
}
