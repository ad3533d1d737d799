/*
 * Each GPS location is wrapped, with this listener and the tag 0, in a LocationCallbackRunnable
 * posted through the activity's runOnUiThread, because setLocation changes views; deliverLocation
 * then passes the location to the activity that owns this listener.
 */
package com.renvaro.selfservice;

import android.location.Location;
import android.location.LocationListener;

/**
 * Receives GPS fixes for SelectLocationActivity and hands each to the UI thread.
 */
class GpsLocationListener implements LocationListener, ILocationCallbackHandler {
   final SelectLocationActivity activity;

   GpsLocationListener(SelectLocationActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onLocationChanged(Location location) {
      activity.runOnUiThread(new LocationCallbackRunnable(this, location, 0));
   }

   static void deliverLocation(GpsLocationListener handler, Location location) {
      handler.activity.setLocation(location);
   }
}
