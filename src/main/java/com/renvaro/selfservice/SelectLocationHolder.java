/*
 * Wraps a single SelectLocationActivity reference, fixed at construction and never reassigned.
 */
package com.renvaro.selfservice;

public final class SelectLocationHolder {
    public final SelectLocationActivity activity;

    public SelectLocationHolder(SelectLocationActivity activity) {
        this.activity = activity;
    }
}
