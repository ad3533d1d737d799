package com.renvaro.selfservice;

import android.location.Location;

/**
 * Passes a location to a handler when run. Kind 0 expects a GpsLocationListener handler and
 * any other value a NetworkLocationListener; a mismatch makes the cast throw.
 */
public final class LocationCallbackRunnable implements Runnable {
    public final int kind;
    public final ILocationCallbackHandler handler;
    public final Location location;

    public LocationCallbackRunnable(ILocationCallbackHandler handler, Location location, int kind) {
        this.kind = kind;
        this.handler = handler;
        this.location = location;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                GpsLocationListener.deliverLocation((GpsLocationListener) handler, location);
                return;
            default:
                NetworkLocationListener.deliverLocation((NetworkLocationListener) handler, location);
                return;
        }
    }
}
