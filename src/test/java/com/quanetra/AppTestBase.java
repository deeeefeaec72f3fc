package com.quanetra;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welsavel.sdk.WelsavelSdk;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import host.Settings;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server once per sandbox and points the app's server settings at it, with the
 * small steps the tests share: the device's location, starting Home, waiting for answers.
 */
public abstract class AppTestBase {
    protected static final StandInServer server = StandInServer.start(0);

    static {
        Settings.pointAt(server.baseUrl());
    }

    /**
     * Lets the SDK's work end with its test: features start on the SDK's workers and post their
     * fetch to its one background looper, whose thread dies for good if that fetch runs after the
     * sandbox is torn down.
     */
    @After
    public void letTheSdkFinish() {
        waitUntil(AppTestBase::sdkThreadsQuiet);
    }

    /** Runs the SDK's background looper dry; true when the SDK's workers were idle before and after. */
    protected static boolean sdkThreadsQuiet() {
        ThreadPoolExecutor workers = (ThreadPoolExecutor) WelsavelSdk.getExecutorService();
        boolean quiet = workers.getActiveCount() == 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().equals("welsavel-sdk-bg-looper")) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        return quiet && workers.getActiveCount() == 0;
    }

    /** Grants the location permission and puts the device at lat/lng. */
    protected static void setDeviceLocation(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    protected static Home startHome() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return home;
    }

    /** Runs the main looper until the condition holds (answers from the stand-in arrive on other threads). */
    protected static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                Thread.sleep(20);
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The packet of the index-th request of the type the server received. */
    protected static JsonObject packet(String type, int index) {
        return JsonParser.parseString(server.mobileRequests(type).get(index).body).getAsJsonArray().get(1).getAsJsonObject();
    }

    /** All the texts of the view tree, one a line. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
