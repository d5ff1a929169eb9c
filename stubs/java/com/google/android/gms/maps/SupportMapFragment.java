// Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment (play-services-maps).
// Draws nothing: its view is an empty FrameLayout; it holds one GoogleMap from construction on.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Never null: the map exists as soon as the fragment does.
     */
    public GoogleMap getMap() {
        return map;
    }

    /**
     * Hands the map over at once.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
