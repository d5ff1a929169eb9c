// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (play-services-maps).
// Draws nothing: it keeps its markers, camera target and zoom, map type and listeners, so that a
// test reads what the app did; the host plays the user and the device through the perform.../
// changeMyLocation methods below.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 0;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private OnMapLongClickListener onMapLongClickListener;

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * Applies the update at once (a bounds update centers the camera on the bounds and keeps the
     * zoom), then calls callback.onFinish().
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (update == null) {
            throw new NullPointerException("update");
        }
        if (update.bounds != null) {
            cameraTarget = update.bounds.getCenter();
        } else {
            cameraTarget = update.target;
            cameraZoom = update.zoom;
        }
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Projection getProjection() {
        return projection;
    }

    // ---- For the host: what the app did ----

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    public int getMapType() {
        return mapType;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    // ---- For the host: the user and the device ----

    /** A long press on the map at latLng; false when no listener is set. */
    public boolean performLongClick(LatLng latLng) {
        if (onMapLongClickListener == null) {
            return false;
        }
        onMapLongClickListener.onMapLongClick(latLng);
        return true;
    }

    /** A tap on the marker's info window; false when no listener is set or the marker is not on this map. */
    public boolean performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener == null || !markers.contains(marker)) {
            return false;
        }
        onInfoWindowClickListener.onInfoWindowClick(marker);
        return true;
    }

    /** A new fix of the my-location layer; false when the layer is off or no listener is set. */
    public boolean changeMyLocation(Location location) {
        if (!myLocationEnabled || onMyLocationChangeListener == null) {
            return false;
        }
        onMyLocationChangeListener.onMyLocationChange(location);
        return true;
    }
}
