package com.quanetra.uas.gimbalUasAdapter;

import android.content.Context;
import android.support.annotation.NonNull;

import com.urbanairship.AirshipReceiver;

/**
 * Custom AirshipReceiver to override onChannelCreated method and add device attributes for gimbal specific. Override in AndroidManifest appropriately.
 */
public class GimbalAirshipReceiver extends AirshipReceiver {

  @Override
  protected void onChannelCreated(@NonNull Context context, @NonNull String channelId) {
      super.onChannelCreated(context, channelId);
      // The superclass runs first, then Gimbal device attributes are refreshed every time a new
      // channel is created.
      GimbalAdapter.shared(context).updateDeviceAttributes();
    }
}
