/*
 * Holds the beacon module's Parcelable settings: fetch refresh rate, tracking rate, opt-in
 * activity class name and health-status interval. It also holds a nested OptInUiConfig with four
 * resource ids for the opt-in screen. The defaults are 1440 minutes, 120 seconds, one day and the
 * ids from a fresh BeaconResources. Parcel reads mirror writes field by field, and BeaconResources
 * travels as a Serializable. equals and hashCode ignore beaconResources, so two configs that
 * differ only there compare equal.
 */
package com.welsavel.sdk.beacons;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.TimeUnit;

public class SdkBeaconsConfig implements Parcelable {

    /**
     * Carries the layout id, container view id and yes/no button ids used to inflate and wire the
     * opt-in prompt. Because it is Parcelable, it can travel inside the outer config.
     */
    public static class OptInUiConfig implements Parcelable {
        int optInLayoutId;
        int optInViewId;
        int yesButtonViewId;
        int noButtonViewId;

        public OptInUiConfig() {
            // Takes all four ids from a default BeaconResources.
            this(new BeaconResources());
        }

        /**
         * Convenience method for client to plug in their custom UI from their
         * layout XML.
         * @param optInLayoutId the layout resource id, e.g. R.layout.activity_opt_in
         * @param optInViewId the root view container's id
         * @param yesButtonViewId the id of the "yes" button
         * @param noButtonViewId the id of the "no" button
         */
        public OptInUiConfig(int optInLayoutId, int optInViewId,
                             int yesButtonViewId, int noButtonViewId) {
            this.optInLayoutId = optInLayoutId;
            this.optInViewId = optInViewId;
            this.yesButtonViewId = yesButtonViewId;
            this.noButtonViewId = noButtonViewId;
        }

        /**
         * Reads in exactly the order writeToParcel writes: layout, container, yes, no.
         */
        protected OptInUiConfig(Parcel in) {
            optInLayoutId = in.readInt();
            optInViewId = in.readInt();
            yesButtonViewId = in.readInt();
            noButtonViewId = in.readInt();
        }

        /**
         * Convenience method to use the class as the base data model for plugging
         * in custom UI.
         * @param beaconResources if null, the default UI will be used instead.
         */
        public OptInUiConfig(BeaconResources beaconResources) {
            // A null argument falls back to the default resources instead of failing.
            if (beaconResources == null) {
                beaconResources = new BeaconResources();
            }

            optInLayoutId = beaconResources.getLayoutActivityOptIn();
            optInViewId = beaconResources.getIdOptInView();
            yesButtonViewId = beaconResources.getIdOptInYesButton();
            noButtonViewId = beaconResources.getIdOptInNoButton();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(optInLayoutId);
            dest.writeInt(optInViewId);
            dest.writeInt(yesButtonViewId);
            dest.writeInt(noButtonViewId);
        }

        @Override
        public boolean equals(Object o) {
            // Equal only when all four ids match.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            OptInUiConfig that = (OptInUiConfig) o;

            if (optInLayoutId != that.optInLayoutId) return false;
            if (optInViewId != that.optInViewId) return false;
            if (yesButtonViewId != that.yesButtonViewId) return false;
            return noButtonViewId == that.noButtonViewId;

        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier fold over the same four ids that equals compares, keeping the
            // two consistent.
            int result = optInLayoutId;
            result = 31 * result + optInViewId;
            result = 31 * result + yesButtonViewId;
            result = 31 * result + noButtonViewId;
            return result;
        }

        /**
         * Android uses this to rebuild instances from a Parcel.
         */
        public static final Creator<OptInUiConfig> CREATOR = new Creator<OptInUiConfig>() {
            @Override
            public OptInUiConfig createFromParcel(Parcel in) {
                return new OptInUiConfig(in);
            }

            @Override
            public OptInUiConfig[] newArray(int size) {
                return new OptInUiConfig[size];
            }
        };

        public int getNoButtonViewId() {
            return noButtonViewId;
        }

        public int getOptInLayoutId() {
            return optInLayoutId;
        }

        public int getOptInViewId() {
            return optInViewId;
        }

        public int getYesButtonViewId() {
            return yesButtonViewId;
        }

        /**
         * @param noButtonViewId set the id of the "no" button
         */
        public void setNoButtonViewId(int noButtonViewId) {
            this.noButtonViewId = noButtonViewId;
        }

        /**
         * @param optInLayoutId the layout resource id. Important: This must
         *                      correspond to the R class during compilation.
         */
        public void setOptInLayoutId(int optInLayoutId) {
            this.optInLayoutId = optInLayoutId;
        }

        /**
         * @param optInViewId the container element's ID. Typically the root layout.
         *                    Important: This must correspond to the R class during compilation.
         */
        public void setOptInViewId(int optInViewId) {
            this.optInViewId = optInViewId;
        }

        /**
         * @param yesButtonViewId set the id of the "yes" button
         */
        public void setYesButtonViewId(int yesButtonViewId) {
            this.yesButtonViewId = yesButtonViewId;
        }
    }

    public static final Creator<SdkBeaconsConfig> CREATOR = new Creator<SdkBeaconsConfig>() {
        @Override
        public SdkBeaconsConfig createFromParcel(Parcel in) {
            return new SdkBeaconsConfig(in);
        }

        @Override
        public SdkBeaconsConfig[] newArray(int size) {
            return new SdkBeaconsConfig[size];
        }
    };

    /**
     * 24 hours, or 1440 minutes; the scheduler converts it to milliseconds for the alarm interval.
     */
    final static int defaultRefreshRateInMinutes = (int) TimeUnit.HOURS.toMinutes(24);
    /**
     * One day, or 86,400,000 ms.
     */
    final static long defaultHealthStatusIntervalInMillis = TimeUnit.DAYS.toMillis(1);
    private int refreshRateInMinutes;
    private int trackingRateInSeconds;
    private String optInActivityClass;
    private long healthStatusUpdateIntervalInMillis;

    /**
     * Assigned only in constructors. It is not compared in equals or hashCode.
     */
    private final BeaconResources beaconResources;
    private OptInUiConfig optInUiConfig;

    /**
     * Default config: a 24-hour refresh, 120-second tracking, the bundled opt-in activity class, a
     * one-day health interval and default UI ids.
     */
    public SdkBeaconsConfig() {
        this(defaultRefreshRateInMinutes, 120,
                "com.welsavel.sdk.beacons.ui.OptInActivity",
                defaultHealthStatusIntervalInMillis, new OptInUiConfig());
    }

    public SdkBeaconsConfig(int refreshRateInMinutes, int trackingRateInSeconds,
                            String optInActivityClass, long healthStatusUpdateIntervalInMillis,
                            OptInUiConfig optInUiConfig) {
        // The OptInUiConfig is taken as given; it is not derived from the new BeaconResources
        // created here.
        this(refreshRateInMinutes, trackingRateInSeconds, optInActivityClass,
                healthStatusUpdateIntervalInMillis, optInUiConfig, new BeaconResources());
    }

    public SdkBeaconsConfig(int refreshRateInMinutes, int trackingRateInSeconds,
                            String optInActivityClass, long healthStatusUpdateIntervalInMillis,
                            OptInUiConfig optInUiConfig, BeaconResources beaconResources) {
        // Values are stored without validation or null checks.
        this.refreshRateInMinutes = refreshRateInMinutes;
        this.trackingRateInSeconds = trackingRateInSeconds;
        this.optInActivityClass = optInActivityClass;
        this.healthStatusUpdateIntervalInMillis = healthStatusUpdateIntervalInMillis;
        this.optInUiConfig = optInUiConfig;
        this.beaconResources = beaconResources;
    }

    /**
     * The read order must mirror writeToParcel: int, int, long, String, Parcelable, Serializable.
     * Any mismatch shifts every later field.
     */
    protected SdkBeaconsConfig(Parcel in) {
        refreshRateInMinutes = in.readInt();
        trackingRateInSeconds = in.readInt();
        healthStatusUpdateIntervalInMillis = in.readLong();
        optInActivityClass = in.readString();
        // Passes OptInUiConfig's class loader so the nested type can be resolved when it is
        // unmarshalled.
        optInUiConfig = in.readParcelable(OptInUiConfig.class.getClassLoader());
        // The cast requires the serialized object to be a BeaconResources.
        beaconResources = (BeaconResources) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(refreshRateInMinutes);
        dest.writeInt(trackingRateInSeconds);
        dest.writeLong(healthStatusUpdateIntervalInMillis);
        dest.writeString(optInActivityClass);
        dest.writeParcelable(optInUiConfig, 0);
        // Stored as a Serializable, so BeaconResources must implement Serializable for this to
        // work at runtime.
        dest.writeSerializable(this.beaconResources);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SdkBeaconsConfig that = (SdkBeaconsConfig) o;

        // Compares every field except beaconResources.
        if (refreshRateInMinutes != that.refreshRateInMinutes) return false;
        if (trackingRateInSeconds != that.trackingRateInSeconds) return false;
        if (healthStatusUpdateIntervalInMillis != that.healthStatusUpdateIntervalInMillis)
            return false;
        if (optInActivityClass != null ? !optInActivityClass.equals(that.optInActivityClass) : that.optInActivityClass != null)
            return false;
        // The double negation yields a null-safe equality: both null counts as equal.
        return !(optInUiConfig != null ? !optInUiConfig.equals(that.optInUiConfig) : that.optInUiConfig != null);

    }

    public long getBeaconHealthStatusUpdateIntervalInMillis() {
        return healthStatusUpdateIntervalInMillis;
    }

    public String getBeaconOptInActivityClass() {
        return optInActivityClass;
    }

    public int getBeaconRefreshRateInMinutes() {
        return refreshRateInMinutes;
    }

    public int getBeaconTrackingRateInSeconds() {
        return trackingRateInSeconds;
    }

    /**
     * Returns the configuration for the opt-in UI prompt, used as a reference
     * to any custom views as defined by the host application.
     */
    public OptInUiConfig getOptInUiConfig() {
        return optInUiConfig;
    }

    @Override
    public int hashCode() {
        int result = refreshRateInMinutes;
        result = 31 * result + trackingRateInSeconds;
        // Folds the long's high and low 32 bits into an int, the same mix Long.hashCode uses.
        result = 31 * result + (int) (healthStatusUpdateIntervalInMillis ^ (healthStatusUpdateIntervalInMillis >>> 32));
        result = 31 * result + (optInActivityClass != null ? optInActivityClass.hashCode() : 0);
        result = 31 * result + (optInUiConfig != null ? optInUiConfig.hashCode() : 0);
        return result;
    }

    public void setBeaconHealthStatusUpdateIntervalInMillis(long healthStatusUpdateIntervalInMillis) {
        this.healthStatusUpdateIntervalInMillis = healthStatusUpdateIntervalInMillis;
    }

    public void setBeaconOptInActivityClass(String optInActivityClass) {
        this.optInActivityClass = optInActivityClass;
    }

    public void setBeaconRefreshRateInMinutes(int refreshRateInMinutes) {
        // Read by FetchBeaconsScheduler as the repeat interval in minutes. A change affects only
        // alarms created afterwards, since an existing alarm is left as is.
        this.refreshRateInMinutes = refreshRateInMinutes;
    }

    public void setBeaconTrackingRateInSeconds(int trackingRateInSeconds) {
        this.trackingRateInSeconds = trackingRateInSeconds;
    }

    /**
     * Optional custom UI configuration for opt-in prompt.
     */
    public void setOptInUiConfig(OptInUiConfig optInUiConfig) {
        this.optInUiConfig = optInUiConfig;
    }
}
