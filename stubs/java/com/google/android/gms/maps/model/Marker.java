// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (play-services-maps):
// a pin kept in its GoogleMap's marker list; draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private List<Marker> map;
    private LatLng position;
    private final String title;
    private String snippet;
    private final BitmapDescriptor icon;
    private boolean visible = true;

    /**
     * For the stand-in GoogleMap: map is its marker list, which remove() takes this marker off.
     */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    /**
     * Takes the marker off its map; a second call does nothing.
     */
    public void remove() {
        if (map != null) {
            map.remove(this);
            map = null;
        }
    }
}
