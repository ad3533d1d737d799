package com.renvaro.selfservice;

import android.location.Location;

/**
 * Passes a location to a handler when run. Kind 0 expects a SelectLocationActivity$1 handler and
 * any other value a SelectLocationActivity$2; a mismatch makes the cast throw.
 */
public final class LocationCallbackRunnable implements Runnable {
    public final int kind;
    public final ILocationCallbackHandler handler;
    public final Location location;

    public LocationCallbackRunnable(ILocationCallbackHandler iLocationCallbackHandler, Location location, int kind) {
        this.kind = kind;
        this.handler = iLocationCallbackHandler;
        this.location = location;
    }

    @Override
    public final void run() {
        int selector = this.kind;
        Location location = this.location;
        ILocationCallbackHandler iLocationCallbackHandler = this.handler;
        switch (selector) {
            case 0:
                SelectLocationActivity$1.deliverLocation((SelectLocationActivity$1) iLocationCallbackHandler, location);
                return;
            default:
                SelectLocationActivity$2.deliverLocation((SelectLocationActivity$2) iLocationCallbackHandler, location);
                return;
        }
    }
}
