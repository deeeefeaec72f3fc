package com.quanetra;

/**
 * This is the configuration file for debug and release
 */

public class Config {

    public static final boolean TESTING = false;

    //Set this to true to show the update dialog popup when app is loading
    public static final boolean SHOW_UPDATE_DIALOG = false;

    public static final boolean DEBUG = false;
}
