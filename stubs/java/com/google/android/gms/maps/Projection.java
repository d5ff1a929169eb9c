// Stand-in for Google Play services' com.google.android.gms.maps.Projection (play-services-maps).
// A plain linear mapping, 1e6 pixels per degree (x east, y south), the same for every camera;
// toScreenLocation and fromScreenLocation are each the other's inverse to within 1e-6 degrees.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private static final double PIXELS_PER_DEGREE = 1e6;

    Projection() {
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(location.longitude * PIXELS_PER_DEGREE),
                (int) Math.round(-location.latitude * PIXELS_PER_DEGREE));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(-point.y / PIXELS_PER_DEGREE, point.x / PIXELS_PER_DEGREE);
    }
}
