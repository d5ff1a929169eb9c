/*
 * Wraps the Google Maps fragment of the host activity. The constructor fetches the map, and the
 * async ready callback then turns on the location layer and installs the custom info window, the
 * info-window click handler, a throttled location listener and a long-press that saves a new
 * place. Friend pins and place pins are kept in two hash maps, keyed by phone and by id, so a
 * repeat add moves or replaces a pin instead of adding a second one. The remove methods, showAll
 * and the click handler all work from those same maps. The listener fills myCurrentLocation, which
 * myLocation, showAll and the route helper read; before the first accepted fix these do nothing,
 * leave it out, or show a toast.
 */
package com.zenleno.feen.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenleno.feen.R;
import com.zenleno.feen.activities.MainActivity;
import com.zenleno.feen.dialogs.OptionsDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Map2Manager {
    private static final String GOOGLE_PLAY_SERVICE_PACHAGE_NAME = "com.google.android.gms";
    public GoogleMap googleMap;
    private MainActivity activity;
    private View mapView;
    /**
     * Last fix accepted by the location listener. Together with lastLocationTime it throttles
     * updates, and showAll tries to centre on it first.
     */
    private Location lastLocation;
    private long lastLocationTime;
    /**
     * Flips to true on the first accepted fix, so the automatic camera move happens at most once
     * per instance.
     */
    private boolean setMyLocation;
    /**
     * True while the normal map type is showing. The map-type button flips it after each switch.
     */
    private boolean isStreetView = true;
    private Location myCurrentLocation;
    /**
     * Friend pins keyed by phone string; a second add for the same phone moves the stored marker
     * instead of adding another.
     */
    private HashMap<String, Marker> friendsMarkers = new HashMap<>();
    /**
     * Place pins keyed by place id; a re-add removes the old marker from the map before storing a
     * new one.
     */
    private HashMap<String, Marker> placesMarkers = new HashMap<>();

    /**
     * Same as the two-argument form, with the camera moving to the first location fix.
     */
    public Map2Manager(MainActivity activity) {
        this(activity, true);
    }

    /**
     * With zoomMyLocation false, the first fix still fills myCurrentLocation, but the camera stays
     * where it is.
     */
    public Map2Manager(final MainActivity activity, final boolean zoomMyLocation) {
        this.activity = activity;
        setMyLocation = false;

        // googleMap has no initializer and is still null in a new instance, so this block always
        // runs here.
        if (googleMap == null) {

            final SupportMapFragment fm = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
            // Exceptions from enabling the location layer here are ignored. The async callback
            // below replaces googleMap, enables the location layer again and installs all
            // listeners once the map is ready.
            googleMap = fm.getMap();
            enableMyLocationLayer();

            fm.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {

                    // Replaces the map taken synchronously above; the null check below keeps every
                    // listener off if no map is handed back.
                    googleMap = map;

                    if (googleMap != null) {
                        enableMyLocationLayer();
                        googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

                        // mapView is assigned only here, so showAll(list) depends on this callback
                        // having already run.
                        mapView = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();

                        // onPinClickListener is a field initializer, so it was set before the
                        // constructor body ran and is non-null here.
                        googleMap.setOnInfoWindowClickListener(onPinClickListener);
                        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                            @Override
                            public void onMyLocationChange(Location location) {
                                long currentTime = TimeManager.getCurrentTime();
                                // A fix is accepted only if it is more than 3000
                                // TimeManager.getCurrentTime() units after the last accepted one,
                                // and its latitude or longitude differs from it. lastLocationTime
                                // starts at 0, so the first fix passes on time.
                                if (location != null && (currentTime - lastLocationTime) > 3000 && (lastLocation == null || (lastLocation.getLatitude() != location.getLatitude() || lastLocation.getLongitude() != location.getLongitude()))) {
                                    lastLocation = location;
                                    lastLocationTime = currentTime;
                                    myCurrentLocation = location;

                                    if (!setMyLocation) {
                                        setMyLocation = true;
                                        // Centres on the fix at zoom 13 and animates over 1000 ms.
                                        if (zoomMyLocation) googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 13), 1000, null);
                                        Log.e("Move to my location", "setMyLocation:" + setMyLocation);
                                    }
                                }
                            }
                        });

                        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                            @Override
                            public void onMapLongClick(final LatLng latLng) {
                                // Only the first menu entry is handled: it asks for a title and a
                                // description, then saves a place at the pressed coordinates.
                                DialogManager.showChoiceDialog(activity, activity.getString(R.string.app_name), activity.getResources().getStringArray(R.array.map_menu), new DialogManager.ConfirmChoice() {
                                    @Override
                                    public void returnPosition(int position) {
                                        if (position == 0) {
                                            DialogManager.showTwoInputDialog(activity, activity.getString(R.string.msg_place_details), activity.getString(R.string.hint_place_title), activity.getString(R.string.hint_place_desc), new DialogManager.ConfirmInput2() {
                                                @Override
                                                public void returnInput(String title, String descriotion) {
                                                    Log.e("addFriendLocationPlaces", title + " - " + descriotion);
                                                    // The place is saved before activity.loadPlaces()
                                                    // runs, and the toast confirms it after the reload.
                                                    PlacesManager.savePlace(activity, title, descriotion, latLng.latitude, latLng.longitude);
                                                    activity.loadPlaces();
                                                    DialogManager.showToast(activity, R.string.msg_place_saved);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Null until the location listener has accepted a first fix.
     */
    public Location getCurrentLocation() {
        return myCurrentLocation;
    }

    /**
     * Shows the location dot but hides the built-in button; setMyLocationButton wires a custom
     * view to do the same job.
     */
    private void enableMyLocationLayer() {
        try {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        } catch (Exception e) {
            // no map yet, or no location permission: permissionGranted enables it later
        }
    }

    /**
     * Each click switches between the hybrid and normal types and swaps the button image. The
     * image shown belongs to the other state: streetViewImage appears while the hybrid type is on.
     */
    public void setMapTypeButton(int mapButton, final int streetViewImage, final int satalliteViewImage) {
        final ImageView mapTypeImageView = activity.findViewById(mapButton);
        mapTypeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isStreetView) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    mapTypeImageView.setImageResource(streetViewImage);

                } else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mapTypeImageView.setImageResource(satalliteViewImage);
                }
                // Flipped after the switch so that the next click takes the other branch.
                isStreetView = !isStreetView;
            }
        });
    }

    /*
    Sets the button view to move to my location
     */
    public void setMyLocationButton(int viewId) {
        View myLocationView = activity.findViewById(viewId);
        myLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zoom 13 matches the automatic zoom on the first fix.
                myLocation(13);
            }
        });
    }

    /*
    Move the map to my current location.
     */
    public void myLocation(int zoom) {
        // Does nothing until the listener has stored a fix.
        if (myCurrentLocation != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myCurrentLocation.getLatitude(), myCurrentLocation.getLongitude()), zoom), 1000, null);
        }
    }

    /*
    Add friend location to the map.
     */
    public Marker addFriendLocation(Context context, String friend, String location) {
        // Reads phone, shortPhone and displayName from the friend JSON and lat, lon and accuracy
        // from the location JSON. A missing key or malformed JSON is logged, and the method
        // returns null without touching the map.
        try {
            JSONObject locationObject = new JSONObject(location);
            JSONObject friendObject = new JSONObject(friend);
            Log.e("friend", friendObject.toString());
            Log.e("location", locationObject.toString());
            String phone = friendObject.getString("phone");
            String shortPhone = friendObject.getString("shortPhone");

            double latitude = locationObject.getDouble("lat");
            double longitude = locationObject.getDouble("lon");

            String title = friendObject.getString("displayName");
            // Accuracy is cut to whole metres, so 12.8 gives the snippet "<shortPhone>\n<accuracy
            // label>:12 <metres label>".
            String snippet = shortPhone + "\n" + context.getString(R.string.location_accuracy) + ":" + (int) locationObject.getDouble("accuracy") + " " + context.getString(R.string.location_meters);

            // A known phone keeps its marker and title; only the position and snippet change, with
            // no camera move. A new phone gets a marker from addMarker, which also zooms the
            // camera to it.
            if (friendsMarkers.containsKey(phone) && friendsMarkers.get(phone) != null) {
                Marker marker = friendsMarkers.get(phone);
                marker.setPosition(new LatLng(latitude, longitude));
                marker.setSnippet(snippet);
                friendsMarkers.put(phone, marker);
                return marker;
            } else {
                Marker marker = addMarker(title, snippet, latitude, longitude, R.drawable.pin_avatar, true);
                friendsMarkers.put(phone, marker);
                return marker;
            }
        } catch (JSONException e) {
            Log.e("Error", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /*
    Removes a friend pin from the list and map
     */
    public void removeFriendLocation(String phone) {
        // The key is dropped first. For an unknown phone, friendMarker is null, the exception is
        // swallowed and activity.removePin is not reached.
        try {
            Marker friendMarker = friendsMarkers.get(phone);
            friendsMarkers.remove(phone);
            friendMarker.remove();
            activity.removePin(phone);
        } catch (Exception ee) {
        }
    }


    /**
     * Needs id, lat, lon, title and details in the place JSON. Any missing key is logged, and the
     * method returns null.
     */
    public Marker addPlaceLocation(JSONObject place) {
        try {
            Log.e("place", place.toString());
            String id = place.getString("id");
            double latitude = place.getDouble("lat");
            double longitude = place.getDouble("lon");

            // Unlike friends, an existing place marker is removed from the map, and the new marker
            // takes its slot under the same id; the camera zooms to it in either case.
            if (placesMarkers.containsKey(id) && placesMarkers.get(id) != null) {
                Marker marker = placesMarkers.get(id);
                marker.remove();
            }
            Marker marker = addMarker(place.getString("title"), place.getString("details"), latitude, longitude, R.drawable.pin_place, true);
            placesMarkers.put("" + id, marker);
            return marker;
        } catch (JSONException e) {
            Log.e("Error", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    public void removePlaceLocation(String id) {
        try {
            // As with friends, an unknown id leaves placeMarker null, and the swallowed exception
            // skips activity.removePin.
            Marker placeMarker = placesMarkers.get(id);
            placesMarkers.remove(id);
            placeMarker.remove();
            activity.removePin(id);
        } catch (Exception ee) {
        }
    }

    /**
     * Moves the marker in a straight latitude/longitude line to toPosition over 500 ms. It steps
     * through a Handler on the calling thread about every 16 ms, then shows or hides the marker.
     */
    private void animateMarker(final Marker marker, final LatLng toPosition,
                               final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = googleMap.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        // The start is the marker position sent to screen pixels and back, so it lands on the
        // projection's pixel grid.
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // With a linear interpolator t is just elapsed/duration; after 250 ms t is 0.5 and
                // the marker sits halfway between start and target.
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                // Re-posts until t reaches 1; the last step then sets the final visibility.
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }

    /**
     * With moveToLocation, the camera zooms to 15 over 1000 ms.
     */
    public Marker addMarker(String title, String snippet, double latitude, double longitude, int icon, boolean moveToLocation) {
        // The marker is returned so callers can store it in friendsMarkers or placesMarkers.
        Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(snippet).icon(BitmapDescriptorFactory.fromResource(icon)));
        if (moveToLocation)
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15), 1000, null);
        return marker;
    }

    /**
     * Frames the camera on the given points once the map view has a layout. The listener removes
     * itself on its first call, and dispatchOnGlobalLayout below fires it at once. It needs
     * mapView from the ready callback and at least one point, because LatLngBounds.Builder.build
     * throws when nothing was included.
     */
    public void showAll(final ArrayList<LatLng> pinsList) {
        if (mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                // We check which build version we are using.
                @Override
                public void onGlobalLayout() {

                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (int i = 0; i < pinsList.size(); i++) {
                        builder.include(pinsList.get(i));
                    }

                    LatLngBounds bounds = builder.build();

                    // removeGlobalOnLayoutListener is the name of the same removal before Jelly
                    // Bean.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    try {
                        // If lastLocation is null the camera goes to the pins' centre instead. With
                        // more than one pin, the bounds animation below replaces this one.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 13), 1000, null);
                    } catch (Exception ee) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 13), 1000, null);
                    }
                    // Add a little margin to the padding to bound our camera
                    if (pinsList.size() > 1) {
                        // 150 is the padding in pixels around the bounds. With one pin only the
                        // zoom-13 move runs; with three pins the camera ends up framing all three.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150), 1000, null);
                    }

                }
            });
            // Fires the listener right away instead of waiting for the next layout pass.
            mapView.getViewTreeObserver().dispatchOnGlobalLayout();
        }
    }

    /**
     * Builds a maps URL with saddr and daddr and sends it to the Google Maps app by class name;
     * startActivity throws ActivityNotFoundException if that activity cannot be found.
     */
    public static void ShowRoute(Context c, double startLat, double startLon, double endLat, double endLon) {
        String uri = "http://maps.google.com/maps?saddr=" + startLat + "," + startLon + "&daddr=" + endLat + "," + endLon;
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        c.startActivity(intent);
    }

    /**
     * Same route, starting from myCurrentLocation; without a fix it shows a toast instead.
     */
    public void ShowRoute(Context c, double endLat, double endLon) {
        if (myCurrentLocation != null) {
            String uri = "http://maps.google.com/maps?saddr=" + myCurrentLocation.getLatitude() + "," + myCurrentLocation.getLongitude() + "&daddr=" + endLat + "," + endLon;
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            c.startActivity(intent);
        } else {
            DialogManager.showToast(c, R.string.msg_cant_get_location);
        }
    }

    public void moveToMarker(Marker marker) {
        // Zoom 15, the same level used when a pin is first added.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), 15), 1000, null);
    }

    /**
     * True when the Play services package is installed; getPackageInfo throws
     * NameNotFoundException otherwise, which becomes false.
     */
    public static boolean checkGooglePlayInstall(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICE_PACHAGE_NAME, 0);
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    public static void installGooglePlay(Context context) {
        // Opens the store page for that package through a market: URI.
        ServiceManager.openBrowser(context, "market://details?id=" + GOOGLE_PLAY_SERVICE_PACHAGE_NAME);
    }

    /**
     * Collects my location (if known) and the position of every friend and place pin. It calls
     * showAll(list) only when at least one point exists, so the builder never sees an empty list.
     */
    public void showAll() {
        ArrayList<LatLng> pinsList = new ArrayList<>();
        if (myCurrentLocation != null)
            pinsList.add(new LatLng(myCurrentLocation.getLatitude(), myCurrentLocation.getLongitude()));

        Object[] friendIds = friendsMarkers.keySet().toArray();
        for (int i = 0; i < friendIds.length; i++) {
            pinsList.add(friendsMarkers.get(friendIds[i]).getPosition());
        }

        Object[] placeIds = placesMarkers.keySet().toArray();
        for (int i = 0; i < placeIds.length; i++) {
            pinsList.add(placesMarkers.get(placeIds[i]).getPosition());
        }
        if (pinsList.size() > 0)
            showAll(pinsList);
    }

    /**
     * Runs only when the activity's class is exactly MainActivity. It looks for the clicked marker
     * by value among friend pins first, then place pins, and opens the matching options menu; a
     * marker in neither map gets no menu.
     */
    GoogleMap.OnInfoWindowClickListener onPinClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(final Marker marker) {

            if (activity.getClass() == MainActivity.class) {
                Object[] markers = friendsMarkers.keySet().toArray();
                boolean markerFound = false;
                for (int i = 0; i < markers.length; i++) {
                    final String phone = markers[i].toString();
                    if (friendsMarkers.get(phone).equals(marker)) {
                        // Positions 0 to 4 map in order to remove, fetch the friend's location,
                        // route from me, add to places and open in Google Maps; this order has to
                        // follow the R.array.marker_friend_options entries.
                        OptionsDialog.ShowChoiceDialogWithHelp(activity, "", activity.getResources().getStringArray(R.array.marker_friend_options), R.string.help_friend_pin, new DialogManager.ConfirmChoice() {
                            @Override
                            public void returnPosition(int position) {
                                if (position == 0) {
                                    removeFriendLocation(phone);
                                } else if (position == 1) {
                                    activity.getFriendLocation(phone);
                                } else if (position == 2) {
                                    ShowRoute(activity, marker.getPosition().latitude, marker.getPosition().longitude);
                                } else if (position == 3) {
                                    activity.addFriendLocationToPlaces(phone);
                                } else if (position == 4) {
                                    LocationManager.showOnGoogleMaps(activity, marker.getPosition().latitude, marker.getPosition().longitude);
                                }
                            }
                        });
                        markerFound = true;
                        break;
                    }
                }

                if (!markerFound) {
                    markers = placesMarkers.keySet().toArray();
                    for (int i = 0; i < markers.length; i++) {
                        final String placeID = markers[i].toString();
                        if (placesMarkers.get(placeID).equals(marker)) {
                            // Positions 0 to 3 here follow the R.array.marker_place_options
                            // entries in the same way.
                            OptionsDialog.ShowChoiceDialogWithHelp(activity, "", activity.getResources().getStringArray(R.array.marker_place_options), R.string.help_place_pin, new DialogManager.ConfirmChoice() {
                                @Override
                                public void returnPosition(int position) {
                                    if (position == 0) {
                                        removePlaceLocation(placeID);
                                    } else if (position == 1) {
                                        ShowRoute(activity, marker.getPosition().latitude, marker.getPosition().longitude);
                                    } else if (position == 2) {
                                        // Place keys must parse as integers at this point, or
                                        // Integer.parseInt throws NumberFormatException.
                                        activity.addPlaceLocationToPlaces(Integer.parseInt(placeID));
                                    } else if (position == 3) {
                                        LocationManager.showOnGoogleMaps(activity, marker.getPosition().latitude, marker.getPosition().longitude);
                                    }
                                }
                            });
                            break;
                        }
                    }
                }
            }
        }
    };


    /**
     * Because getInfoWindow returns a view, the map uses it for the whole window, frame included,
     * and does not ask getInfoContents.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View mWindow;

        public CustomInfoWindowAdapter() {
            // Inflated once with no parent; render refills this same view for each marker.
            mWindow = activity.getLayoutInflater().inflate(R.layout.custom_info_window, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        /**
         * A null title or snippet becomes an empty string, so text left over from the previous
         * marker does not stay on the reused view.
         */
        private void render(Marker marker, View view) {
            ImageView badge = view.findViewById(R.id.badge);
            badge.setImageResource(R.drawable.ic_launcher);

            String title = marker.getTitle();
            TextView titleUi = view.findViewById(R.id.title);
            if (title != null) {
                titleUi.setText(title);
            } else {
                titleUi.setText("");
            }

            String snippet = marker.getSnippet();
            TextView snippetUi = view.findViewById(R.id.snippet);
            if (snippet != null) {
                snippetUi.setText(snippet);
            } else {
                snippetUi.setText("");
            }
        }
    }
}
