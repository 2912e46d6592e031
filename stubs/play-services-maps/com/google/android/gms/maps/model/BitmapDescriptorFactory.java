/*
 * Stand-in for the Google Maps SDK (com.google.android.gms:play-services-maps), which draws its
 * map only through Google Play services on a device and is not served here. No map is drawn:
 * markers and their info windows are plain views inside the MapView. Only what the app calls.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
