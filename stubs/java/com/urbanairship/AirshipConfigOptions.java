// Stand-in for Urban Airship AirshipConfigOptions (the UA SDK is not served): the settings takeOff is given.
package com.urbanairship;

/**
 * Has no getAppKey or getAppSecret that picks the production or development values by
 * inProduction, and the Builder has no applyDefaultProperties to read a properties file; the UA
 * SDK's class has both.
 */
public class AirshipConfigOptions {
    public final String developmentFcmSenderId;
    public final String developmentAppKey;
    public final String developmentAppSecret;
    public final String productionFcmSenderId;
    public final String productionAppKey;
    public final String productionAppSecret;
    public final boolean inProduction;
    public final int developmentLogLevel;
    public final boolean analyticsEnabled;
    public final long backgroundReportingIntervalMS;
    public final boolean channelCaptureEnabled;

    private AirshipConfigOptions(Builder builder) {
        developmentFcmSenderId = builder.developmentFcmSenderId;
        developmentAppKey = builder.developmentAppKey;
        developmentAppSecret = builder.developmentAppSecret;
        productionFcmSenderId = builder.productionFcmSenderId;
        productionAppKey = builder.productionAppKey;
        productionAppSecret = builder.productionAppSecret;
        inProduction = builder.inProduction;
        developmentLogLevel = builder.developmentLogLevel;
        analyticsEnabled = builder.analyticsEnabled;
        backgroundReportingIntervalMS = builder.backgroundReportingIntervalMS;
        channelCaptureEnabled = builder.channelCaptureEnabled;
    }

    public static final class Builder {
        private String developmentFcmSenderId;
        private String developmentAppKey;
        private String developmentAppSecret;
        private String productionFcmSenderId;
        private String productionAppKey;
        private String productionAppSecret;
        private boolean inProduction;
        /**
         * Defaults to 0 here, whereas the UA SDK defaults the development log level to Log.DEBUG.
         */
        private int developmentLogLevel;
        private boolean analyticsEnabled = true;
        private long backgroundReportingIntervalMS;
        private boolean channelCaptureEnabled = true;

        public Builder setDevelopmentFcmSenderId(String value) {
            developmentFcmSenderId = value;
            return this;
        }

        public Builder setDevelopmentAppKey(String value) {
            developmentAppKey = value;
            return this;
        }

        public Builder setDevelopmentAppSecret(String value) {
            developmentAppSecret = value;
            return this;
        }

        public Builder setProductionFcmSenderId(String value) {
            productionFcmSenderId = value;
            return this;
        }

        public Builder setProductionAppKey(String value) {
            productionAppKey = value;
            return this;
        }

        public Builder setProductionAppSecret(String value) {
            productionAppSecret = value;
            return this;
        }

        public Builder setInProduction(boolean value) {
            inProduction = value;
            return this;
        }

        public Builder setDevelopmentLogLevel(int value) {
            developmentLogLevel = value;
            return this;
        }

        public Builder setAnalyticsEnabled(boolean value) {
            analyticsEnabled = value;
            return this;
        }

        public Builder setBackgroundReportingIntervalMS(long value) {
            backgroundReportingIntervalMS = value;
            return this;
        }

        public Builder setChannelCaptureEnabled(boolean value) {
            channelCaptureEnabled = value;
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
