/*
 * Stand-in for the Google Maps SDK (com.google.android.gms:play-services-maps), which draws its
 * map only through Google Play services on a device and is not served here. No map is drawn:
 * markers and their info windows are plain views inside the MapView. Only what the app calls.
 */
package com.google.android.gms.maps.model;

/**
 * An icon, kept as the drawable resource it comes from.
 */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
