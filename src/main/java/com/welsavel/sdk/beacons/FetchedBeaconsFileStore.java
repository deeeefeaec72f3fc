/*
 * Stores one FetchedBeacons object as a tab-indented UTF-8 JSON file named
 * com.welsavel.sdk.beacons.beacon_data.json in the files directory that SdkFileAdapterImpl
 * resolves for the beacons feature. A single shared Gson instance, with type adapters for
 * FetchedBeacons, its opt-in data, campaigns and beacon devices, handles both reading and writing.
 * readFromFile, writeToFile and clear each rebuild the file path on every call, and they catch and
 * log exceptions instead of throwing them. load and save expose the same read and write through
 * SdkPersistenceAdapter.
 */
package com.welsavel.sdk.beacons;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.beacons.requests.BeaconDevice;
import com.welsavel.sdk.beacons.requests.Campaign;
import com.welsavel.sdk.beacons.requests.FetchedBeacons;
import com.welsavel.sdk.persistence.SdkFileAdapterImpl;
import com.welsavel.sdk.persistence.SdkPersistenceAdapter;
import com.welsavel.sdk.utility.SdkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * A persisted data store for fetched beacons from the WelsaVel Beacon Feature API.
 */
class FetchedBeaconsFileStore implements SdkPersistenceAdapter {

    /**
     * Json de/serializer
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(FetchedBeacons.class, FetchedBeacons.getTypedAdapter())
            .registerTypeAdapter(FetchedBeacons.OptInData.class, FetchedBeacons.OptInData.getTypeAdapter())
            .registerTypeAdapter(Campaign.class, Campaign.getTypeAdapter())
            .registerTypeAdapter(BeaconDevice.class, BeaconDevice.getTypeAdapter())
            .create();

    /**
     * SdkBeacons feature instance
     */
    private final SdkBeacons sdkBeacons;

    /**
     * Creates an instance of {@code FetchedBeaconsFileStore}.
     *
     * @param sdkBeacons SdkBeacons feature instance reference
     */
    public FetchedBeaconsFileStore(SdkBeacons sdkBeacons) {
        this.sdkBeacons = sdkBeacons;
    }

    /**
     * Reads a previously persisted {@link FetchedBeacons fetched beacons} file from local storage.
     *
     * @return The fetched beacons data object, or null if it does not exist.
     */
    public FetchedBeacons readFromFile() {
        WelsavelSdk.getLogger().d("SdkBeacons", "Reading beacon data file from local storage...");
        // These are declared outside the try so the finally block can close whatever was opened
        // before a failure.
        FileInputStream inputStream = null;
        JsonReader reader = null;
        // This stays null if opening or parsing throws, so a corrupt or unreadable file gives the
        // same null result as a missing one.
        FetchedBeacons fetchedBeacons = null;
        try {
            File dataFile = new File(new SdkFileAdapterImpl(sdkBeacons).getFilesDir(), "com.welsavel.sdk.beacons.beacon_data.json");
            WelsavelSdk.getLogger().d("SdkBeacons", "Attempting to read beacon data file from '" + dataFile.getAbsolutePath() + "'");
            // When there is no file, the method returns null early, and the finally block still
            // runs.
            if (!dataFile.exists()) {
                WelsavelSdk.getLogger().d("SdkBeacons", "No beacon data file found.");
                return null;
            }
            inputStream = new FileInputStream(dataFile);
            // Decoding as UTF-8 matches the encoding that writeToFile uses.
            reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            fetchedBeacons = gson.fromJson(reader, FetchedBeacons.class);
        } catch (Exception e) {
            WelsavelSdk.getLogger().e("SdkBeacons", "Failed to load beacon data file", e);
        } finally {
            // The JsonReader is closed before the FileInputStream it wraps.
            SdkUtils.closeQuietlyOrLogException(reader, "Error while closing beacon data JSON Reader.");
            SdkUtils.closeQuietlyOrLogException(inputStream, "Error while closing beacon data file.");
        }
        return fetchedBeacons;
    }

    /**
     * Writes the currently obtained {@link FetchedBeacons fetched beacons}
     * from the WelsaVel Beacon Feature API to local storage.
     *
     * @param fetchedBeacons The resulting data returned from a fetch beacons API call.
     */
    public void writeToFile(final FetchedBeacons fetchedBeacons) {
        WelsavelSdk.getLogger().d("SdkBeacons", "Writing beacon data file to local storage...");
        // A null argument writes nothing and leaves any existing file in place, so only clear
        // removes persisted data.
        if (fetchedBeacons != null) {
            FileOutputStream outputStream = null;
            JsonWriter writer = null;
            try {
                File dataFile = new File(new SdkFileAdapterImpl(sdkBeacons).getFilesDir(), "com.welsavel.sdk.beacons.beacon_data.json");
                WelsavelSdk.getLogger().d("SdkBeacons", "Attempting to write config file to '" + dataFile.getAbsolutePath() + "'");
                // Opening the stream empties any existing file first. If serialization then fails
                // partway, the file may be left partial, and a later readFromFile would log the
                // parse error and return null.
                outputStream = new FileOutputStream(dataFile);
                writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.setIndent("\t");
                gson.toJson(fetchedBeacons, FetchedBeacons.class, writer);
                // Flushing pushes the buffered JSON through to the file before success is logged.
                writer.flush();
                WelsavelSdk.getLogger().d("SdkBeacons", "Successfully saved beacon data file to '" + dataFile.getAbsolutePath() + "'");
            } catch (Exception e) {
                WelsavelSdk.getLogger().e("SdkBeacons", "Failed to save beacon data file", e);
            } finally {
                SdkUtils.closeQuietlyOrLogException(writer, "Failed to close beacon data JSON Writer");
                SdkUtils.closeQuietlyOrLogException(outputStream, "Failed to close beacon data file writer.");
            }
        }
    }

    /**
     * Clears the currently persisted beacon data file.
     */
    @Override
    public void clear() {
        try {
            File dataFile = new File(new SdkFileAdapterImpl(sdkBeacons).getFilesDir(), "com.welsavel.sdk.beacons.beacon_data.json");
            if (dataFile.exists()) {
                // The result of delete is only logged. A failed delete is not reported to the
                // caller.
                boolean success = dataFile.delete();
                WelsavelSdk.getLogger().d("SdkBeacons", "Successfully deleted beacon data file? " + (success ? "Yes" : "No"));
            }
        } catch (Exception e) {
            WelsavelSdk.getLogger().e("SdkBeacons", "Failed to delete beacon data file", e);
        }
    }

    @Override
    public Object load() {
        // This returns null when no file exists or it cannot be parsed.
        return readFromFile();
    }

    @Override
    public void save(Object o) {
        // The cast lies outside writeToFile's try block, so a non-FetchedBeacons argument throws
        // ClassCastException here. A null argument passes the cast and writes nothing.
        writeToFile((FetchedBeacons) o);
    }
}
