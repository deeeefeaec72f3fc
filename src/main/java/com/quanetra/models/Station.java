/*
 * Holds one station record whose fields stay as the strings read from JSON and are converted on
 * read. Text getters return non-null strings, numeric getters fall back to 0, and the has* methods
 * turn flag strings into booleans. formatAddressTexts rewrites the stored address in place, which
 * changes what later getAddress calls return. serialize and deserialize send the whole object
 * through Gson, including the isFilterExpanded view flag.
 */
package com.quanetra.models;

import android.text.Html;
import android.text.Spanned;

import com.quanetra.utils.Common;
import com.quanetra.utils.Log;
import com.quanetra.utils.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.regex.Pattern;

public class Station {

	public static final String BRAND_CHEVRON = "Chevron";
	public static final String BRAND_TEXACO = "Texaco";
	public static final String BRAND_ANY = "ChevronTexaco";

	private String id;
	private String name;
	private String brand;
	private String address;
	private String city;
	private String state;
	private String zip;
	private String phone;
	/**
	 * These are public and bypass the getters, which turn null or unparsable text into 0.
	 */
	public String lat;
	public String lng;
	private String ccc;
	private String extramile;
	private String cstore;
	private String carwash;
	private String loyalty; // used for Groceries
	private String loyalty_icon;
	private String loyalty_title;
	private String servicebay;
	private String truckshop;
	private String diesel;

	/**
	 * Gson maps the JSON key nfc onto this field.
	 */
	@SerializedName("nfc")
	private String tapToPay;

	private String giftcard;
	private String distance;
	/**
	 * This is view state, not station data, but Gson still writes and reads it because it is not
	 * transient.
	 */
	private boolean isFilterExpanded = false;

	/**
	 * Both ids are -1, while getId() yields 0, not -1, for a missing or non-numeric id.
	 */
	public static final long DIRECTIONS_DUMMY_STATION_ID = -1;
	public static final long TECHRON_PROMO_DUMMY_STATION_ID = -1;

	public void print() {
		Log.d("=========id = " + id);
		Log.d("name        = " + name);
		Log.d("brand       = " + brand);
		Log.d("address     = " + address);
		Log.d("city        = " + city);
		Log.d("state       = " + state);
		Log.d("zip  \t   = " + zip);
		Log.d("phone       = " + phone);
		Log.d("lat         = " + lat);
		Log.d("lng         = " + lng);
		Log.d("ccc\t\t   = " + ccc);
		Log.d("extramile   = " + extramile);
		Log.d("cstore      = " + cstore);
		Log.d("carwash     = " + carwash);
		Log.d("loyalty     = " + loyalty);
		Log.d("loyalty_icon= " + loyalty_icon);
		Log.d("servicebay  = " + servicebay);
		Log.d("truckshop   = " + truckshop);
		Log.d("diesel      = " + diesel);
		Log.d("tap_to_pay      = " + tapToPay);

		Log.d("giftcard    = " + giftcard);
		Log.d("distance    = " + distance);
	}

	public void formatAddressTexts() {
		// getAddress() turns null into '', so a null address is skipped the same way as an empty
		// one.
		if (!getAddress().equals("")) {
			doAddressFormatting(address);
		}
	}

	public long getId() {
		long temp;

		try {
			// For example '1042' gives 1042, while null, '' or 'A12' all end up as 0 through the
			// NumberFormatException branch.
			temp = Long.parseLong(id);
		} catch (NumberFormatException e) {
			temp = 0;
		}

		return temp;
	}

	public void setId(long id) {
		this.id = String.valueOf(id);
	}

	public String getName() {
		return Common.getNullSafeString(name);
	}

	public String getBrand() {
		return Common.getNullSafeString(brand);
	}

	public String getAddress() {
		return Common.getNullSafeString(address);
	}

	public Spanned getSpannedAddress() {
		// Parses the address as HTML, so any entities or tags in it are rendered, not shown as
		// text.
		return Html.fromHtml(Common.getNullSafeString(address));
	}

	public String getCity() {
		return Common.getNullSafeString(city);
	}

	public String getState() {
		return Common.getNullSafeString(state);
	}

	public String getZip() {
		return Common.getNullSafeString(zip);
	}

	public String getPhone() {
		return Common.getNullSafeString(phone);
	}

	public double getLat() {
		// The null check is needed because Double.parseDouble(null) throws NullPointerException,
		// which the catch below does not handle.
		if (lat == null) {
			return 0;
		}

		try {
			return Double.parseDouble(lat);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public double getLng() {
		if (lng == null) {
			return 0;
		}

		try {
			return Double.parseDouble(lng);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean hasExtramile() {
		// Any non-null value other than '0' counts, so '', '2' or 'Y' give true. hasGrocery and
		// hasTapToPay accept only '1'.
		if (extramile != null && !extramile.equals("0")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasCstore() {
		if (cstore != null && !cstore.equals("0")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasCarwash() {
		if (carwash != null && !carwash.equals("0")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasGrocery() {
		if (loyalty != null && loyalty.equals("1")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasTapToPay() {
		return tapToPay != null && tapToPay.equals("1");
	}

	public boolean hasServicebay() {
		if (servicebay != null && !servicebay.equals("0")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasTruckshop() {
		if (truckshop != null && !truckshop.equals("0")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasDiesel() {
		if (diesel != null && !diesel.equals("0")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasGiftcard() {
		if (giftcard != null && !giftcard.equals("0")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unlike the other text getters, this one can return null.
	 */
	public String getGroceryIcon() {
		return loyalty_icon;
	}

	public void setGroceryIcon(String icon) {
		loyalty_icon = icon;
	}

	public String getGroceryText() {
		return Strings.notEmpty(loyalty_title) ? loyalty_title : "";
	}

	public void setGroceryText(String text) {
		loyalty_title = text;
	}

	public String getDistance() {
		String temp = Common.getNullSafeString(distance);
		// Only values that contain a dot are parsed and rounded to one decimal, e.g. '3.14159'
		// gives '3.1', while '12' is returned as it is. Locale.ENGLISH keeps '.' as the separator
		// whatever the device locale.
		if (!temp.equals("") && (temp.indexOf('.') != -1)) {
			float fTemp = Float.parseFloat(temp);
			return String.format(Locale.ENGLISH, "%.1f", fTemp);
		} else {
			return Common.getNullSafeString(distance);
		}
	}

	/**
	 * Every pattern ignores case and is bounded by \b, so only whole words change: '100 Main
	 * Street' becomes '100 Main St', while 'Streeter' is left alone. Each short form matches its
	 * own pattern and maps to itself, so formatting twice gives the same result.
	 */
	private void doAddressFormatting(String address) {
		// replace long street suffixes with their short forms using regex
		String temp = Pattern.compile("\\b(STREET|STR|ST\\.|ST)\\b", Pattern.CASE_INSENSITIVE).matcher(address).replaceAll("St");
		temp = Pattern.compile("\\b(AVENUE|AVE|AV)\\b", Pattern.CASE_INSENSITIVE).matcher(temp).replaceAll("Ave");
		temp = Pattern.compile("\\b(BOULEVARD|BLVRD|BLVD)\\b", Pattern.CASE_INSENSITIVE).matcher(temp).replaceAll("Blvd");
		temp = Pattern.compile("\\b(CENTER|CNTR|CENTR|CTR)\\b", Pattern.CASE_INSENSITIVE).matcher(temp).replaceAll("Ctr");
		temp = Pattern.compile("\\b(CIRCLE|CRCLE|CIR)\\b", Pattern.CASE_INSENSITIVE).matcher(temp).replaceAll("Cir");
		temp = Pattern.compile("\\b(COURT|CRT|CT)\\b", Pattern.CASE_INSENSITIVE).matcher(temp).replaceAll("Ct");
		temp = Pattern.compile("\\b(DRIVE|DRIV|DR)\\b", Pattern.CASE_INSENSITIVE).matcher(temp).replaceAll("Dr");
		temp = Pattern.compile("\\b(EXPRESSWAY|EXPRESS|EXPWAY|EXPY)\\b", Pattern.CASE_INSENSITIVE).matcher(temp).replaceAll("Expy");
		temp = Pattern.compile("\\b(LANE|LANES|LN)\\b", Pattern.CASE_INSENSITIVE).matcher(temp).replaceAll("Ln");
		temp = Pattern.compile("\\b(ROUTE|RTE)\\b", Pattern.CASE_INSENSITIVE).matcher(temp).replaceAll("Rte");
		temp = Pattern.compile("\\b(ROADS|ROAD|RD)\\b", Pattern.CASE_INSENSITIVE).matcher(temp).replaceAll("Rd");

		// The long-form address is overwritten and cannot be recovered.
		this.address = temp;
	}

	public static String serialize(Station station) {
		GsonBuilder builder = new GsonBuilder();
		Gson gson = builder.create();
		return gson.toJson(station);
	}

	public static Station deserialize(String json) {
		Type type = new TypeToken<Station>() {
		}.getType();

		Station station;

		Gson gson = new Gson();
		// Fields absent from the JSON stay null, or false for isFilterExpanded, and the null-safe
		// getters and has* checks already cover that.
		station = gson.fromJson(json, type);

		return station;
	}

	public boolean isFilterExpanded() {
		return isFilterExpanded;
	}

	public void setFilterExpanded(boolean filterExpanded) {
		this.isFilterExpanded = filterExpanded;
	}
}
