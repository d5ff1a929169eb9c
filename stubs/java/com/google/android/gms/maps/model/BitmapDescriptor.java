// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps):
// keeps the drawable resource id it was made from; draws nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
