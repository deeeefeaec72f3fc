/*
 * Collects the request constants for the promotions service (base URL, endpoint, query parameter
 * names and form field keys) together with small helpers. The helpers build a display name for the
 * device, keep a persistent identifier in shared preferences, log an outgoing POST and a set of
 * headers, and map a small state code to fixed coordinates.
 */
package com.quanetra.promotions;

import android.os.Build;

import com.quanetra.utils.Log;
import com.quanetra.utils.SharedPreferencesHelper;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class Utils {

  /**
   * The quanetra.promotionsBaseUrl system property overrides the host part, and "/api/app/" is
   * appended in either case.
   */
  public static final String CHEVRON_API_BASE_URL = System.getProperty("quanetra.promotionsBaseUrl", "https://promotions-api.example") + "/api/app/";

  public static final String RELATIVE_URL_FOR_PROMOTIONS = "ws_getChevronTexacoPromotions_r2.aspx";

  public static final String PARAM_LAT = "lat";
  public static final String PARAM_LNG = "lng";
  public static final String PARAM_PROMO_TYPE = "promoType";

  /**
   * The bracketed names nest each form field under data[User] in a form-encoded post.
   */
  public static final String PARAM_IDENTIFIER = "data[User][identifier]";
  public static final String PARAM_PHONE_MODEL = "data[User][phone_model]";
  public static final String PARAM_PHONE_OS = "data[User][phone_os]";
  public static final String PARAM_LATITUDE = "data[User][latitude]";
  public static final String PARAM_LONGITUDE = "data[User][longitude]";
  public static final String PARAM_STATE = "data[User][state]";
  public static final String PARAM_OPTED_IN = "data[User][opted_in]";
  public static final String PARAM_CHEVRON_STATION = "data[User][chevron_station]";

  public static final String SALT = "SALT_PLACEHOLDER";
  public static final String USER = "USER_PLACEHOLDER";
  public static final String PASS = "PASSWORD_PLACEHOLDER";


  public static final String EXTRA_STATE = "state";
  public static final String EXTRA_OPTED_IN = "opted_in";
  public static final String EXTRA_STATION_ID = "station_id";

  public static final String FAILURE = "fail";
  public static final String SUCCESS = "success";

  //Location
  public static final String case0Latitude = "32.775805";
  public static final String case0Longitude = "-96.796700";
  public static final String case1Latitude = "32.775000";
  public static final String case1Longitude = "-96.790000";
  public static final String case2Latitude = "37.783300";
  public static final String case2Longitude = "-122.416700";
  public static final String case3Latitude = "32.807381";
  public static final String case3Longitude = "-96.682277";

  //Redirect URL Param
  public static final String EXTRA_REDIRECT_URL = "redirect_url";
  public static final String DEFAULT_WEBVIEW_URL = "https://promotions-web.example/";

  public static final String ARG_SECTION_NUMBER = "section_number";


  public static String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // The match is case-sensitive. Example: manufacturer "acme" with model "acme X1" gives "Acme
    // X1", and with model "X1" gives "Acme X1"; model "Acme X1" gives "Acme Acme X1".
    if (model.startsWith(manufacturer)) {
      return capitalize(model);
    } else {
      return capitalize(manufacturer) + " " + model;
    }
  }

  private static String capitalize(String s) {
    // Null or empty input gives an empty string; only the first character is ever changed.
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first)) {
      return s;
    } else {
      return Character.toUpperCase(first) + s.substring(1);
    }
  }

  public static String getUUID() {
    String uuidStr = SharedPreferencesHelper.getUUIDForAscent();
    // An empty stored value triggers a new random UUID with dashes removed (32 hex characters); it
    // is saved, so later calls return the same value.
    if (uuidStr.equals("")) {
      UUID uuid = UUID.randomUUID();
      uuidStr = uuid.toString().replaceAll("-", "");
      SharedPreferencesHelper.setUUIDForAscent(uuidStr);
    }
    return uuidStr;
  }

  public static void printRequest(HttpPost post) throws IOException {
    Log.d("Request *************************************");
    Log.d("uri: " + post.getURI().toString());
    // Reads the request's whole entity body into the log.
    Log.d("params: " + EntityUtils.toString(post.getEntity()));
    Log.d("*************************************");
  }

  public static void printHeaders(Header[] headers) {
    Log.d("Headers *************************************");
    // headers must not be null, since the loop dereferences it.
    for (Header header : headers) {
      Log.d(header.getName() + " - " + header.getValue());
    }
    Log.d("*************************************");
  }

  public static String getLat(int stateCode) {
    // Codes 0 to 2 return fixed coordinates, and any other code returns null; getLon uses the same
    // codes and must stay aligned with this method.
    switch (stateCode){
      case 0:
        return case0Latitude;

      case 1:
        return case1Latitude;

      case 2:
        return case2Latitude;

      default:
        break;
    }

    return null;
  }

  public static String getLon(int stateCode) {
    switch (stateCode){
      case 0:
        return case0Longitude;

      case 1:
        return case1Longitude;

      case 2:
        return case2Longitude;

      default:
        break;
    }

    return null;
  }
}
