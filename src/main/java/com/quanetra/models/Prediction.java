/*
 * Models a place-search suggestion that Android can pass between components as a Parcelable and
 * the app can cache as JSON through Gson. Instances come from the constructors, from
 * createFromJson reading a search-result JSON object, or from Parcel and Gson round-trips. The id
 * field also acts as a marker, with reserved ids setting current-location, blank and location-less
 * entries apart from real results.
 */
package com.quanetra.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanetra.utils.Log;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Prediction implements Parcelable {

	/**
	 * Defaults to the current-location marker, so the no-arg constructor, and Gson building
	 * through it, keep that id unless something sets another.
	 */
	@SerializedName("id")
	private String id = CURRENT_LOCATION_PREDICTION_ID;

	@SerializedName("description")
	private String description;

	@SerializedName("reference")
	private String reference;

	/**
	 * Gson uses the key matchSubStrings here, while createFromJson reads matched_substrings, so
	 * the two JSON formats cannot be swapped.
	 */
	@SerializedName("matchSubStrings")
	private ArrayList<SubString> matchedSubStrings = new ArrayList<SubString>();

	@SerializedName("types")
	private ArrayList<String> types = new ArrayList<String>();

	@SerializedName("latLng")
	private LatLng latLng;

	public static final Parcelable.Creator<Prediction> CREATOR = new Parcelable.Creator<Prediction>() {
		public Prediction createFromParcel(Parcel in) {
			return new Prediction(in);
		}

		public Prediction[] newArray(int size) {
			return new Prediction[size];
		}
	};

	public Prediction() {

	}

	public Prediction(String description) {
		this.description = description;
		// Description-only entries are marked location-less and have no latLng.
		this.id = LOCATION_LESS_PREDICTION_ID;
	}

	/**
	 * Keeps the default current-location id, so callers wanting a real id must call setId.
	 */
	public Prediction(String description, LatLng latLng) {
		this.description = description;
		this.latLng = latLng;
	}

	public Prediction(LatLng latLng) {
		this.description = "Current Location";
		this.id = CURRENT_LOCATION_PREDICTION_ID;
		this.latLng = latLng;
	}

	// ---------- Parcelable implementation ----------- //

	public Prediction(Parcel in) {
		// Reads must follow the exact order of writeToParcel: id, description, substrings,
		// reference, types, latLng. Any mismatch misreads every later value.
		this.id = in.readString();
		this.description = in.readString();
		this.matchedSubStrings = new ArrayList<SubString>();
		in.readList(this.matchedSubStrings, SubString.class.getClassLoader());
		this.reference = in.readString();
		this.types = new ArrayList<String>();
		in.readList(this.types, String.class.getClassLoader());
		this.latLng = in.readParcelable(LatLng.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.id);
		out.writeString(this.description);
		out.writeList(this.matchedSubStrings);
		out.writeString(this.reference);
		out.writeList(this.types);
		out.writeParcelable(this.latLng, flags);
	}

	// ---------- Getters and Setters ----------- //

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String formatted_address) {
		this.description = formatted_address;
	}

	public ArrayList<SubString> getMatchedSubStrings() {
		return matchedSubStrings;
	}

	public void setMatchedSubStrings(ArrayList<SubString> matchedSubStrings) {
		this.matchedSubStrings = matchedSubStrings;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public ArrayList<String> getTypes() {
		return types;
	}

	public void setTypes(ArrayList<String> types) {
		this.types = types;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public void setLatLng(LatLng latLng) {
		this.latLng = latLng;
	}

	// ---------- StaticMethods ----------- //

	public static Prediction createFromJson(JSONObject jsonObj) {
		Prediction p = null;
		// Any missing key or wrong value type throws JSONException, and the whole prediction is
		// dropped for null instead of a partial object, so callers must check for null. Types stay
		// empty and latLng stays null.
		try {

			p = new Prediction();
			p.setId(jsonObj.getString("id"));
			p.setDescription(formatDescription(jsonObj.getString("description")));
			p.setReference(jsonObj.getString("reference"));

			JSONArray jArrayMatchedSubstrings = jsonObj.getJSONArray("matched_substrings");
			for (int j = 0; j < jArrayMatchedSubstrings.length(); j++) {
				JSONObject jObjMatchedSubstring = jArrayMatchedSubstrings.getJSONObject(j);
				// Note the argument order is length then offset, e.g. {offset: 4, length: 3} adds
				// SubString(3, 4).
				SubString ss = new SubString(jObjMatchedSubstring.getInt("length"), jObjMatchedSubstring.getInt("offset"));
				p.getMatchedSubStrings().add(ss);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return p;
	}

	public static String serializeCache(LinkedHashMap<String, ArrayList<Prediction>> map) {

		Gson gson = new Gson();
		// String keys become JSON property names, and LinkedHashMap keeps the cache keys in
		// insertion order.
		return gson.toJson(map);
	}

	public static LinkedHashMap<String, ArrayList<Prediction>> deserialize(String json) {
		// The TypeToken keeps the generic types, so the lists come back holding Prediction objects
		// rather than generic maps.
		Type type = new TypeToken<LinkedHashMap<String, ArrayList<Prediction>>>() {
		}.getType();

		LinkedHashMap<String, ArrayList<Prediction>> cache;

		GsonBuilder gb = new GsonBuilder();
		Gson gson = gb.enableComplexMapKeySerialization().setPrettyPrinting().create();
		cache = (LinkedHashMap<String, ArrayList<Prediction>>) gson.fromJson(json, type);

		return cache;
	}

	public static String serializeFrequencyCache(LinkedHashMap<Prediction, Integer> map) {

		// Prediction keys are objects, so complex map key serialization writes the map as a JSON
		// array of [prediction, count] pairs instead of using each key's toString() as a property
		// name.
		GsonBuilder gb = new GsonBuilder();
		Gson gson = gb.enableComplexMapKeySerialization().setPrettyPrinting().create();
		return gson.toJson(map);
	}

	public static LinkedHashMap<Prediction, Integer> deserializeFrequencyCache(String json) {
		Type type = new TypeToken<LinkedHashMap<Prediction, Integer>>() {
		}.getType();
		Gson gs = new Gson();

		return gs.fromJson(json, type);
	}

	public static String serializePrediction(Prediction p) {

		GsonBuilder gb = new GsonBuilder();
		Gson gson = gb.enableComplexMapKeySerialization().setPrettyPrinting().create();
		return gson.toJson(p);

	}

	public static Prediction deserializePrediction(String json) {
		Type type = new TypeToken<Prediction>() {
		}.getType();
		Gson gs = new Gson();

		return gs.fromJson(json, type);
	}

	public void print() {
		Log.d("------------------------------");
		Log.d("Id : " + id);
		Log.d("Description : " + description);
		Log.d("Reference : " + reference);
		Log.d("------------------------------");
	}

	/**
	 * Reserved ids; compare getId() with them to tell synthetic entries from search results.
	 */
	public final static String CURRENT_LOCATION_PREDICTION_ID = "prediction_dummy_id";
	public final static String BLANK_PREDICTION_ID = "blank_prediction_id";
	public final static String LOCATION_LESS_PREDICTION_ID = "location_less_prediction_id";

	public static String formatDescription(String description) {
		// The match ignores case, and every occurrence is removed, not just one at the end. The
		// boundaries need a word character before the comma and the match must end a word:
		// 'Austin, TX, USA' becomes 'Austin, TX', but 'Rd, USB' stays unchanged.
		Pattern pattern = Pattern.compile("\\b(, UNITED STATES|, USA|, US)\\b", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(description);
		String formatted = matcher.replaceAll("");

		return formatted;

	}

}
