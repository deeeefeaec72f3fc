/*
 * Groups custom permission name strings, all in the app's own package namespace, under a nested
 * permission class.
 */
package com.quanetra;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE                              = "com.quanetra.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE                      = "com.quanetra.permission.RECEIVE_ADM_MESSAGE";
        public static final String UA_DATA                                  = "com.quanetra.permission.UA_DATA";
    }
}
