// Stand-in for Google Play services Result.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
