/*
 * Holds the on/off state of each alert type and converts it to and from the server's flag form.
 * fromJson parses a get-alerts response, rejecting it unless the three required flags are present.
 * buildGetAlertsRequest and buildSetAlertsRequest create the server requests from the session's
 * fs_auth and profile id, returning null when either is missing. Flags travel as strings, "1" for
 * on and "0" for off, and parseFlag turns them back into booleans.
 */
package com.obrito.plugin;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Every flag starts on when built directly; fromJson overwrites five of them from the response.
 */
public class AlertSettings {

    private boolean paymentReceived = true;
    private boolean paymentDue = true;
    private boolean promoExpiration = true;
    private boolean accountPastDue = true;
    private boolean offerEnrollment = true;
    /**
     * Never set by fromJson or sent by buildSetAlertsRequest; only setExtraFlag changes it, and
     * areEqual compares it.
     */
    private boolean extraFlag = true;

    /**
     * Example: {"PaymentReceivedFlag":"1","PaymentDueFlag":"0","AccountPastDueFlag":"Y"} yields
     * received on, due off, past due on, and promo and offer off, because missing optional keys
     * parse as off rather than keeping the field default.
     */
    public static AlertSettings fromJson( JsonObject json ) {
        if ( !hasRequiredFlags(json) ) {
            return null;
        }
        AlertSettings settings = new AlertSettings();
        settings.paymentReceived = parseFlag(json, "PaymentReceivedFlag");
        settings.paymentDue = parseFlag(json, "PaymentDueFlag");
        settings.offerEnrollment = parseFlag(json, "offer_enrollment");
        settings.promoExpiration = parseFlag(json, "PromoExpirationFlag");
        settings.accountPastDue = parseFlag(json, "AccountPastDueFlag");
        return settings;
    }

    /**
     * A null object or one missing any of these three keys is rejected; the promo and offer flags
     * are optional.
     */
    public static boolean hasRequiredFlags( JsonObject json ) {
        if ( json == null ) {
            return false;
        }

        return json.has("PaymentReceivedFlag") && json.has("PaymentDueFlag") && json.has("AccountPastDueFlag");
    }

    // A missing or null flag is off; any value other than "0" is on.
    private static boolean parseFlag( JsonObject json, String key ) {
        if ( !json.has(key) ) {
            return false;
        }
        JsonElement element = json.get(key);
        if ( element.isJsonNull() ) {
            return false;
        }
        // A JSON number 0 reads as "0" too, so it also means off.
        return !"0".equalsIgnoreCase(element.getAsString());
    }

    /**
     * Returns false when either side is null, including when both are.
     */
    public static boolean areEqual( AlertSettings a, AlertSettings b ) {
        return a != null && b != null && a.paymentReceived == b.paymentReceived && a.paymentDue == b.paymentDue &&
                a.promoExpiration == b.promoExpiration && a.accountPastDue == b.accountPastDue &&
                a.offerEnrollment == b.offerEnrollment && a.extraFlag == b.extraFlag;
    }

    /**
     * Returns null when notifications are disabled in configuration, when the profile id is null
     * or empty, or when the session has no fs_auth; callers must check.
     */
    public static SypiRequest buildGetAlertsRequest() {
        if ( !PluginConfig.getInstance().isNotificationsEnabled() ) {
            return null;
        }

        final JsonElement fsAuth = AppSession.getInstance().getFsAuthJson();
        final String profileId = AppSession.getInstance().getProfileId();
        if ( !TextUtils.isEmpty(profileId) && fsAuth != null ) {
            // Uses an anonymous subclass whose instance initializer adds the elements, so the
            // request is complete when returned.
            return new SypiRequest("get_alerts") {{
                addElement("fs_auth", fsAuth);
                addElement("gps_syf_profileid", profileId);
            }};
        }
        return null;
    }

    public boolean isPaymentReceived() {
        return paymentReceived;
    }

    public void setPaymentReceived( boolean paymentReceived ) {
        this.paymentReceived = paymentReceived;
    }

    public boolean isPaymentDue() {
        return paymentDue;
    }

    public void setPaymentDue( boolean paymentDue ) {
        this.paymentDue = paymentDue;
    }

    public boolean isPromoExpiration() {
        return promoExpiration;
    }

    public void setPromoExpiration( boolean promoExpiration ) {
        this.promoExpiration = promoExpiration;
    }

    public boolean isAccountPastDue() {
        return accountPastDue;
    }

    public void setAccountPastDue( boolean accountPastDue ) {
        this.accountPastDue = accountPastDue;
    }

    public boolean isOfferEnrollment() {
        return offerEnrollment;
    }

    public void setOfferEnrollment( boolean offerEnrollment ) {
        this.offerEnrollment = offerEnrollment;
    }

    public void setExtraFlag( boolean extraFlag ) {
        this.extraFlag = extraFlag;
    }

    /**
     * extraFlag is not counted.
     */
    public boolean hasAnyAlert() {
        return paymentReceived || paymentDue || promoExpiration || accountPastDue || offerEnrollment;
    }

    /**
     * Inverse of parseFlag: true gives "1", false gives "0".
     */
    static String toFlagString( boolean flag ) {
        return flag ? "1" : "0";
    }

    /**
     * Sends all five parsed flags in "1"/"0" form; returns null under the same missing profile id
     * or fs_auth rule as the get request.
     */
    public SypiRequest buildSetAlertsRequest() {
        final JsonObject fsAuth = AppSession.getInstance().getFsAuthJson();
        final String profileId = AppSession.getInstance().getProfileId();
        if ( !TextUtils.isEmpty(profileId) && fsAuth != null ) {
            return new SypiRequest("set_alerts") {{
                addElement("fs_auth", fsAuth);
                addElement("gps_syf_profileid", profileId);
                addElement("PaymentDueFlag", toFlagString(paymentDue));
                addElement("AccountPastDueFlag", toFlagString(accountPastDue));
                addElement("PromoExpirationFlag", toFlagString(promoExpiration));
                addElement("PaymentReceivedFlag", toFlagString(paymentReceived));
                addElement("offer_enrollment", toFlagString(offerEnrollment));
            }};
        }
        return null;
    }

}
