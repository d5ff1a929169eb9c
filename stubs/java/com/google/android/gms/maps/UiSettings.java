// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (play-services-maps).
// Only keeps the settings; draws nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
