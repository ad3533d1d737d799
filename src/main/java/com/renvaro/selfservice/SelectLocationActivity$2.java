package com.renvaro.selfservice;

import android.location.Location;
import android.location.LocationListener;

/**
 * Receives network fixes for SelectLocationActivity and hands each to the UI thread.
 */
class SelectLocationActivity$2 implements LocationListener, ILocationCallbackHandler {
   final SelectLocationActivity this$0;

   SelectLocationActivity$2(SelectLocationActivity activity) {
      this.this$0 = activity;
   }

   @Override
   public void onLocationChanged(Location location) {
      this$0.runOnUiThread(new LocationCallbackRunnable(this, location, 1));
   }

   static void deliverLocation(SelectLocationActivity$2 handler, Location location) {
      handler.this$0.setLocation(location);
   }
}
