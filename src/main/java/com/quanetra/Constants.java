/*
 * Holds shared string keys, endpoint paths and URLs used across the app. BASE_URL is read once at
 * class initialization from the system property "quanetra.baseUrl", falling back to the production
 * base. Link URLs are built by appending an item name to HELPER_BASE_URL.
 */
package com.quanetra;

public class Constants {
    public static final String GEO_LOCATION = "geoLoc";
    private static final String BASE_URL_PRODUCTION = "https://www.fuelbrand.example/api/app/mobile/";
    private static final String BASE_URL_DEBUG = "https://dev.fuelbrand.example/api/app/mobile/";
    /**
     * Computed during class initialization, so changing the property afterwards has no effect on
     * this value or on the URLs derived from it.
     */
    public static final String BASE_URL = System.getProperty("quanetra.baseUrl", BASE_URL_PRODUCTION);
    public static final String BASE_FEEDBACK_URL_PRODUCTION = "https://www.fuelbrand.example/";
    public static final String BASE_FEEDBACK_URL_DEBUG = "https://dev.fuelbrand.example/";

    public final static String RELATIVE_URL_FOR_NEAR_ME = "ws_getChevronTexacoNearMe_r2.aspx";
    public static final String RELATIVE_URL_FOR_PROMOTIONS = "ws_getChevronTexacoPromotions_r2.aspx";
    public final static String RELATIVE_URL_FOR_ALONG_ROUTE = "ws_getChevronTexacoAlongTheWay-polyline_r2.aspx";
    public static final String RELATIVE_URL_FOR_HOMEPROMO = "ws_getHomePromo_v2.aspx";

    /**
     * LOGIN_URL, for example, is BASE_URL + "ws_getLinks.aspx?item=" + "cardLogin".
     */
    public final static String HELPER_BASE_URL = BASE_URL + "ws_getLinks.aspx?item=";

    public static final String PROMO_TYPE = "promoType";
    /**
     * These feature keys are numbered strings, used exactly as they stand.
     */
    public static final String HAS_C_STORE = "search6";
    public static final String HAS_CAR_WASH = "search7";
    public static final String HAS_EXTRA_MILE = "search5";
    public static final String HAS_DIESEL = "search11";
    public static final String HAS_TAP_TO_PAY = "search15";
    public static final String HAS_LOYALTY="loyalty";
    /**
     * Not final, so any code can reassign it, unlike the constants around it.
     */
    public static String PREFIX_FOR_PROMOTION_LOGO_IMAGE = "PROMOTION_LOGO_";
    public static final int PROMOTION_LOGO_IMAGE_WIDTH = 138;
    public static final int PROMOTION_LOGO_IMAGE_HEIGHT = 138;


    public static final int MAX_WAYPOINTS = 8;
    /**
     * 24*60*60*1000 = 86,400,000 ms per day, times 5 gives 432,000,000. This is computed in int
     * arithmetic and fits below the int maximum before widening to long.
     */
    public static final long FIVE_DAYS_MILLIS = (24*60*60*1000*5);
    public static final String LATITUDE = "lat";
    public static final String LONGITUDE = "lng";
    public static final String ORIGIN_LATITUDE = "oLat";
    public static final String ORIGIN_LONGITUDE = "oLng";
    /**
     * This key has the same string value as RADIUS.
     */
    public static final String WITHIN_DISTANCE ="radius";
    public static final String VERTICES = "pVertices";
    public static final String ZOOM = "zoom";
    public static final String OUTPUT = "output";
    public static final String PROMO_AUTH_USERNAME = "chevron";
    public static final String PROMO_AUTH_PASSWORD = "<PROMO_AUTH_PASSWORD>";
    public static final String ZIP = "zip";
    public static final String BRAND = "brand";
    public static final String RADIUS = "radius";
    public static final String ADDRESS = "address";
    public static final String BRAND_NAME = "chevron";
    public static final String LOGIN_URL = HELPER_BASE_URL + "cardLogin";
    public static final String PRIVACY_POLICY_URL = HELPER_BASE_URL + "privacy";
    public static final String APPLY_CARD_URL = HELPER_BASE_URL + "cardApply";
    /**
     * Built from the production feedback base directly, so the base URL property does not affect
     * it.
     */
    public static final String FEEDBACK_URL = BASE_FEEDBACK_URL_PRODUCTION + "feedback?step=appraisal";
    public static final String NEW_APP_PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.stuzo.chevron";
    public static final String SERVER_TOO_BUSY_MSG = "Server didn't respond.";
    /**
     * Not final, like the other map constant below.
     */
    public static String GOOGLE_MAP= "googleMaps";
    public static String WAZE_MAP= "wazeMaps";
    public static final String PERSONAL_CHEVRON_CARD_LEARNMORE_URL= "http://www.fuelrewardscard.example/?siteCode=SITE0001&cmpid=CMP0001";
    public static final String BUSINESS_CHEVRON_CARD_LEARNMORE_URL="https://www.businessfuelcard.example/compare-fuel-business-cards/?cc=NRT";
}
