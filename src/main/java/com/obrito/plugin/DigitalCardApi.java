package com.obrito.plugin;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.utility.UiThreadUtil;
import com.iovation.mobile.android.DevicePrint;
import com.obrito.plugin.digitalcard.models.CardViewResponse;
import com.obrito.plugin.digitalcard.models.CreatePinResponse;
import com.obrito.plugin.digitalcard.models.DigitalCard;
import com.obrito.plugin.digitalcard.models.OtpPhoneAndDeliveryMethods;
import com.obrito.plugin.digitalcard.models.OtpResponse;

import java.io.IOException;

/**
 * Static helpers for the mopay requests. One shared Gson instance parses every response.
 */
public class DigitalCardApi {

    private static final Gson gson = new Gson();

    /**
     * Initiate an activation request and processing.
     *
     * @param callback The callback to be used for the resulting data
     */
    static void initiateActivation(final ResponseCallback callback) {
        // FingerprintTask adds the device fingerprint in the background before sending.
        final SypiRequest request = new SypiRequest("mopay_activation_initiate");
        request.addProfileId();
        request.setCallback(callback);
        new FingerprintTask(request).execute();
    }

    /**
     * Parse the OTP reply.
     *
     * @param response The reply received from activation request.
     * @return The corresponding object.
     */
    static OtpPhoneAndDeliveryMethods parseOtpPhoneMethods(final JsonObject response) {
        return gson.fromJson(response, OtpPhoneAndDeliveryMethods.class);
    }

    /**
     * Request an OTP code be sent to the user.
     *
     * @param deliveryMethodId The {@code deliveryMethod.id} from the OTP JSON object.
     * @param phoneId The {@code phoneNumber.id} from the OTP JSON object.
     * @param resend If {@code true}, the request carries the reset flag.
     * @param callback The callback to use for the resulting data.
     */
    static void requestOtp(final String deliveryMethodId, final String phoneId, final boolean resend, final ResponseCallback callback) {
        // Sent without a device fingerprint, unlike activation and OTP submit.
        final SypiRequest request = new SypiRequest("mopay_otp_request");
        request.addProfileId();
        request.addElement("delivery_method_id", deliveryMethodId);
        request.addElement("phone_id", phoneId);
        // The reset element is added only when resending; otherwise it is absent rather than
        // false.
        if (resend) {
            request.addElement("reset", true);
        }
        request.executeAsync(callback);
    }

    /**
     * Parse the reply from the OTP request.
     *
     * @param response The JSON received from OTP request.
     * @return The corresponding response object.
     */
    static OtpResponse parseOtpResponse(final JsonObject response) {
        return gson.fromJson(response, OtpResponse.class);
    }

    /**
     * Submit the code sent to the user's delivery method.
     *
     * @param value The value passcode from the user.
     * @param resend {@code true} if the request carries the reset flag.
     * @param callback The callback to get the resulting data.
     */
    static void submitOtp(final String value, final boolean resend, final ResponseCallback callback) {
        final SypiRequest request = new SypiRequest("mopay_otp_submit");
        request.addElement("otp", value);

        if (resend) {
            request.addElement("reset", true);
        }

        request.addProfileId();

        final FingerprintTask task = new FingerprintTask(request);
        request.setCallback(callback);
        task.execute();
    }

    /**
     * Parse the OTP reply.
     *
     * @param response The reply received from OTP request.
     * @return The corresponding object.
     */
    static OtpResponse parseOtpSubmitResponse(final JsonObject response) {
        return gson.fromJson(response, OtpResponse.class);
    }

    static void createPin(final String pin, final boolean resend, final ResponseCallback callback) {
        final SypiRequest request = new SypiRequest("mopay_pin_create");
        // If encryption yields nothing, this returns without sending and the callback is never
        // invoked.
        final String encrypted = AppSession.getInstance().encryptQuietly(pin);
        if (TextUtils.isEmpty(encrypted)) {
            return;
        }

        request.addElement("pin", encrypted);

        if (resend) {
            request.addElement("reset", true);
        }
        request.addProfileId();
        request.executeAsync(callback);
    }

    static CreatePinResponse parseCreatePinResponse(final JsonObject response) {
        return gson.fromJson(response, CreatePinResponse.class);
    }

    /**
     * Fetch the digital card for the current session. The rendering of the card is the responsibility
     * of the caller from the fetched information.
     *
     * @param listener The listener receiving the response.
     */
    public static void fetchDigitalCard(SynchronyPlugIn.DigitalCardCallback listener) {
        // A null listener throws at once. Every other precondition failure goes to onFailure on
        // the calling thread, not posted.
        if( listener == null ) {
            throw new IllegalArgumentException("DigitalCardCallback can not be null");
        }

        final AppSession manager = AppSession.getInstance();
        if (!manager.isReady()) {
            listener.onFailure( new IOException("You must initialize the Synchrony Plugin first") );
            return;
        }

        if (!manager.hasSession()) {
            listener.onFailure( new Exception("Must be logged in"));
            return;
        }

        final PluginConfig config = PluginConfig.getInstance();

        if( !config.isApiCardEnabled() ) {
            listener.onFailure( new Exception("Digital card API is not enabled") );
            return;
        }

        final SypiRequest request = new SypiRequest("mopay_card_view");
        request.addProfileId();
        // Fingerprinting and the network call block, so both run on the SDK background thread.
        WelsavelSdk.execute(new Runnable() {
            @Override
            public void run() {
                deliverCardView(request, listener);
            }
        });
    }

    /*package*/
    static void deliverCardView(final SypiRequest request, final SynchronyPlugIn.DigitalCardCallback callback){

        request.addElement("device_fingerprint", DevicePrint.getBlackbox(AppSession.getInstance().getAppContext()));

        try {
            final JsonObject json = request.fetchResponse();
            // A null response, a failed parse and a missing card all end in onFailure. The
            // callback is invoked exactly once, on the UI thread.
            if (json == null) {
                throw new Exception("Invalid response for digital card");
            }

            final CardViewResponse response = parseCardViewResponse(json);
            if (response == null) {
                throw new Exception("Invalid response for digital card");
            }

            final DigitalCard digitalCard = response.getDigitalCard();
            if (digitalCard == null) {
                throw new Exception("Invalid response for digital card");
            }

            UiThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(digitalCard);
                }
            });

        } catch( final Exception e ) {
            UiThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e);
                }
            });
        }
    }

    /**
     * Parse {@code mopay_card_view} responses.
     *
     * @param response Serialized {@link JsonObject} of the response.
     * @return The corresponding {@link CardViewResponse}.
     */
    static CardViewResponse parseCardViewResponse(final JsonObject response) {
        return gson.fromJson(response, CardViewResponse.class);
    }

    /**
     * Request a card view.
     *
     * @param callback The callback to receive the response.
     */
    static void requestCardView(final ResponseCallback callback) {
        final SypiRequest request = new SypiRequest("mopay_card_view");
        request.addProfileId();
        final FingerprintTask task = new FingerprintTask(request);
        request.setCallback(callback);
        task.execute();
    }

    /**
     * Request a card view with PIN.
     *
     * @param cardId The card ID.
     * @param pin The PIN as typed by the user.
     * @param callback The callback to receive the response.
     */
    static void requestCardViewWithPin(final String cardId, String pin, final ResponseCallback callback) {
        // The locator is saved before encryption, so it is stored even when the PIN cannot be
        // encrypted and nothing is sent.
        saveCardLocator(cardId);

        final SypiRequest request = new SypiRequest("mopay_card_view");

        final JsonObject locator = new JsonObject();
        locator.addProperty("id", cardId);
        request.addElement("card_locator", locator);

        final String encrypted = AppSession.getInstance().encryptQuietly(pin);
        if (TextUtils.isEmpty(encrypted)) {
            return;
        }

        request.addElement("pin", encrypted);

        // The profile id is added only with a session; this request is built without requiring
        // one.
        if (AppSession.getInstance().hasSession()) {
            request.addProfileId();
        }

        final FingerprintTask task = new FingerprintTask(request);
        request.setCallback(callback);
        task.execute();
    }

    /**
     * Save the locator object per profile.
     *
     * @param cardId The locator ID to save.
     */
    static void saveCardLocator(final String cardId) {
        // Without a profile id nothing is stored, not even the locator.
        final String profileId = AppSession.getInstance().getProfileId();
        if (TextUtils.isEmpty(profileId)) {
            return;
        }

        final String key = prefKeyFor(profileId);
        final String profile = null;

        // getSavedCardId reads only the "c" field of this object.
        final String locator = String.format("{\"c\":\"%s\",\"p\":\"%s\"}", cardId, profile);
        final SharedPreferences.Editor editor = PreferencesStore.edit();
        editor.putString(key, locator);

        // The profile pointer is updated only for a non-empty card id, but the per-profile locator
        // is written either way.
        if (!TextUtils.isEmpty(cardId)) {
            editor.putString("sypi.ioushrol", profileId);
        } else {
            editor.remove(key).remove("sypi.ioushrol");
        }

        editor.commit();
    }

    /**
     * One key per profile, e.g. profile "abc" gives "sypi.waymedyn_abc".
     */
    private static String prefKeyFor(final String profileId) {
        return String.format("sypi.waymedyn_%s", profileId);
    }

    /**
     * Initiate the reset process.
     *
     * @param callback The callback to receive the response.
     */
    static void initiateReset(final ResponseCallback callback) {
        final SypiRequest request = new SypiRequest("mopay_reset_initiate");
        request.addProfileId();
        request.setCallback( callback );
        new FingerprintTask(request).execute();
    }

    /**
     * Check whether the device had previously seen a locator.
     * @return {@code true} if a locator was previously seen, {@code false} otherwise.
     */
    static boolean hasSavedLocator() {
        // Checks only the profile pointer, not that a locator exists behind it.
        return PreferencesStore.getPreferences().contains("sypi.ioushrol");
    }

    /**
     * Get the card ID associated with whatever profile is attached to this device.
     *
     * @return The saved card ID, or {@code null} if not found.
     */
    static String getSavedCardId() {
        final JsonObject locator = readSavedLocator();
        // A pointer without a usable locator is removed, so hasSavedLocator is false afterwards.
        if (locator == null || !locator.has("c")) {
            final SharedPreferences.Editor editor = PreferencesStore.edit();
            editor.remove("sypi.ioushrol");
            editor.commit();
            return null;
        }

        return locator.get("c").getAsString();
    }

    /**
     * Find the locator of the last saved profile.
     *
     * @return The {@link JsonObject} corresponding to the locator, or {@code null} if not found.
     */
    static JsonObject readSavedLocator() {
        final String profile = PreferencesStore.getPreferences().getString("sypi.ioushrol", null);
        if (TextUtils.isEmpty(profile)) {
            return null;
        } else {
            return readSavedCard(profile);
        }
    }

    /**
     * Read the saved card JSON object.
     *
     * @param profileId The profile whose locator to read.
     * @return The {@link JsonObject} that corresponds to the locator.
     */
    static JsonObject readSavedCard(final String profileId) {
        final String key = prefKeyFor(profileId);
        final String json = PreferencesStore.getPreferences().getString(key, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            // The stored text must parse as a JSON object, or this throws.
            return new JsonParser().parse(json).getAsJsonObject();
        }
    }

    /**
     * Validate the format of the user's PIN.
     * @param pin The PIN to validate.
     * @return {@code null} if it passes, an error string otherwise.
     */
    public static String validatePinFormat(final String pin) {
        if (TextUtils.isEmpty(pin)) {
            return "Empty PIN";
        }

        // Only length is checked: any value of four or more characters passes.
        if (pin.length() < 4) {
            return "PIN must be 4 digits";
        }

        return null;
    }

    /**
     * Confirm the format of two user-entered PINs.
     * @param pin The user-entered PIN.
     * @param confirm The verification PIN to check for.
     * @return {@code null} if it passes, an error string otherwise.
     */
    public static String validatePinConfirmation(final String pin, final String confirm) {
        if (TextUtils.isEmpty(pin)) {
            return "Empty PIN";
        }

        if (pin.length() < 4) {
            return "PIN must be 4 digits";
        }

        // A null confirm fails this check.
        if (!pin.equalsIgnoreCase(confirm)) {
            return "Re-enter pin is not equal";
        }

        // Reject PINs whose first four digits ascend by one
        boolean allAscending = true;
        try {
            // Checks the first four characters: "1234" and "0123" are rejected, while "1235"
            // passes.
            int expect = Integer.parseInt(pin.substring(0, 1));
            for (int i = 1; i < 4; i++) {
                int next = Integer.parseInt(pin.substring(i, i + 1));
                if (next != expect + 1) {
                    allAscending = false;
                    break;
                } else {
                    expect = next;
                }
            }
        } catch (NumberFormatException ignored) {
            allAscending = false;
        }

        if (allAscending) {
            return "PIN is too easy to guess";
        }

        return null;
    }

    /**
     * See if the help overlay has been shown yet.
     * @return {@code true} if shown previously, {@code false} if not.
     */
    public static boolean isHelpOverlayShown() {
        return PreferencesStore.getPreferences().getBoolean("sypi.helpOverlay", false);
    }

    /**
     * Set the pref for help overlay to true.
     */
    public static void markHelpOverlayShown() {
        final SharedPreferences.Editor editor = PreferencesStore.getPreferences().edit();
        editor.putBoolean("sypi.helpOverlay", true);
        editor.commit();
    }

    /**
     * See if this user has a card saved.
     * @return {@code true} is saved else {@code false}.
     */
    public static boolean hasCardSavedForUser() {
        final String profileId = AppSession.getInstance().getProfileId();
        if (TextUtils.isEmpty(profileId)) {
            return false;
        }

        final String key = prefKeyFor(profileId);
        return PreferencesStore.getPreferences().contains(key);
    }

    /**
     * AsyncTask that adds the device fingerprint off the main thread, then sends. Callers set the
     * callback before execute().
     */
    static class FingerprintTask extends AsyncTask<Void, Void, Void> {

        final SypiRequest request;

        public FingerprintTask(final SypiRequest request) {
            this.request = request;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String bb;
            try {
                bb = DevicePrint.getBlackbox(AppSession.getInstance().getAppContext());
                request.addElement("device_fingerprint", bb);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            request.send();
            return null;
        }
    }
}
