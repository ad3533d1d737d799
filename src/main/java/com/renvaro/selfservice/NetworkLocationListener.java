/*
 * Each network location is wrapped, with this listener and the tag 1, in a
 * LocationCallbackRunnable posted through the activity's runOnUiThread, because setLocation
 * changes views; deliverLocation then passes the location to the activity that owns this listener.
 */
package com.renvaro.selfservice;

import android.location.Location;
import android.location.LocationListener;

/**
 * Receives network fixes for SelectLocationActivity and hands each to the UI thread.
 */
class NetworkLocationListener implements LocationListener, ILocationCallbackHandler {
   final SelectLocationActivity activity;

   NetworkLocationListener(SelectLocationActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onLocationChanged(Location location) {
      activity.runOnUiThread(new LocationCallbackRunnable(this, location, 1));
   }

   static void deliverLocation(NetworkLocationListener handler, Location location) {
      handler.activity.setLocation(location);
   }
}
