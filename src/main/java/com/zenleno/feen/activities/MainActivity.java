/*
 * Runs the map screen, building its map controls, option panel, buttons and ad in onCreate, then
 * walking the permission chain and showing any pin carried by the launching intent. The static
 * mainActivity reference lets showFriendTracking and other callers reach the running instance
 * instead of starting a new one. Pins are recorded in two maps keyed by a friend's phone or a
 * place's id, so later actions can find a pin's marker and data. These actions are asking a friend
 * for a fresh location, saving a pin as a place and forgetting a pin. New places come from a
 * two-field dialog and go to PlacesManager, after which the places list is reloaded.
 */
package com.zenleno.feen.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.zenleno.feen.R;
import com.zenleno.feen.tools.AdManager;
import com.zenleno.feen.tools.DataManager;
import com.zenleno.feen.tools.DialogManager;
import com.zenleno.feen.tools.FeenManager;
import com.zenleno.feen.tools.HelpManager;
import com.zenleno.feen.tools.LocationManager;
import com.zenleno.feen.tools.Map2Manager;
import com.zenleno.feen.tools.PermissionManager;
import com.zenleno.feen.tools.PlacesManager;
import com.zenleno.feen.tools.ServerOperations;
import com.zenleno.feen.tools.gcm.GCMConstant;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: the map with its controls and the sliding options panel. Pins handed over by
 * RequestActivity (extras "friend" and "location", or "place") are shown on the map.
 */
public class MainActivity extends FragmentActivity {

    /**
     * This activity while it runs, null once destroyed.
     */
    public static MainActivity mainActivity;
    /**
     * Gates loadPlaces and loadContacts: the panel lists are reloaded only while the matching flag
     * is set.
     */
    public boolean showFriends, showplaces;
    public Map2Manager map2Manager;

    /**
     * Paired with the location permission in PERMISSION_CODES and matched in permissionGranted to
     * turn on the map's my-location layer.
     */
    public static final int REQUEST_CODE_LOCATION = 7;
    /**
     * Asked one after the other at start; a result goes on with the next one.
     */
    private static final String[] PERMISSIONS = {PermissionManager.PERMISSION_READ_PHONE_STATE, PermissionManager.PERMISSION_READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Parallel to PERMISSIONS, index for index. onRequestPermissionsResult finds a code's index
     * and resumes at the next one, so both arrays must have the same length and the codes must be
     * distinct.
     */
    private static final int[] PERMISSION_CODES = {PermissionManager.REQUEST_CODE_READ_PHONE_STATE, PermissionManager.REQUEST_CODE_READ_CONTACTS, REQUEST_CODE_LOCATION};

    private OptionSlider optionSlider;
    private AdManager adManager;
    /**
     * Pins on the map, friends by phone and places by id, with the data they were added with.
     */
    private HashMap<String, Marker> pins = new HashMap<>();
    /**
     * Keyed like pins. keepPin and removePin update both maps together, so a key in one is in the
     * other.
     */
    private HashMap<String, JSONObject> pinsData = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set first so static callers such as showFriendTracking see this instance while the rest
        // of setup runs.
        mainActivity = this;

        // Must exist before checkPermissions runs, because a granted location permission uses
        // map2Manager.googleMap at once.
        map2Manager = new Map2Manager(this);
        map2Manager.setMapTypeButton(R.id.main_map_type_imageView, R.drawable.ic_map_street, R.drawable.ic_map_satellite);
        map2Manager.setMyLocationButton(R.id.main_my_location_imageView);
        optionSlider = new OptionSlider(this);

        setClick(R.id.main_show_all_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map2Manager.showAll();
            }
        });
        setClick(R.id.main_friends_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSlider.showFriends();
                // The button's selected state follows whether the panel ended up open after the
                // toggle, so a second tap unselects it.
                v.setSelected(optionSlider.isSliderOpened());
            }
        });
        setClick(R.id.main_places_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSlider.addPlacesSlider();
                v.setSelected(optionSlider.isSliderOpened());
            }
        });
        setClick(R.id.main_profile_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSlider.addRegisterSlider(false);
                // Always marked selected; closeSliderAnim is what clears it again.
                v.setSelected(true);
            }
        });
        setClick(R.id.main_help_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpManager.showHelpDialog(MainActivity.this);
            }
        });
        setClick(R.id.main_feedback_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
        setClick(R.id.main_refresh_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSlider.loadFriends(true);
            }
        });
        setClick(R.id.main_add_location_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCurrentLocation();
            }
        });
        // The refresh and add-location buttons start hidden; the panel shows them through
        // showRefresh and showAddCurrentLocation.
        hideRefresh();
        hideAddCurrentLocation();
        loadProfileData();

        adManager = new AdManager(this);
        adManager.getAdType(new AdManager.TypeListener() {
            @Override
            public void gotType(int type) {
                // Only the custom ad type is loaded into the ad layout here; other types leave it
                // untouched.
                if (type == AdManager.TYPE_CUSTOM)
                    adManager.loadCustomAd(findViewById(R.id.main_ad_layout), findViewById(R.id.main_ad_imageView));
            }
        });

        // Without Google Play the user is offered an install, but the rest of onCreate still runs.
        if (!Map2Manager.checkGooglePlayInstall(this)) {
            DialogManager.showConfirmDialog(this, getString(R.string.msg_no_google_play), getString(R.string.button_install), getString(R.string.button_cancel), new DialogManager.Confirm() {
                @Override
                public void ok() {
                    Map2Manager.installGooglePlay(MainActivity.this);
                }
            });
        }
        // Starts the permission chain at the first entry; pins from the intent are shown without
        // waiting for it.
        checkPermissions(0);
        showPins(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so a later getIntent returns this one rather than the launch
        // intent.
        setIntent(intent);
        showPins(intent);
    }

    @Override
    protected void onDestroy() {
        // Cleared only if the reference still points here, so an older instance destroyed after a
        // newer one has started leaves the newer reference in place.
        if (mainActivity == this)
            mainActivity = null;
        super.onDestroy();
    }

    private void setClick(int id, View.OnClickListener listener) {
        findViewById(id).setOnClickListener(listener);
    }

    private void showPins(Intent intent) {
        // A friend pin needs both extras and takes precedence; "place" is looked at only when that
        // pair is incomplete.
        if (intent.hasExtra("friend") && intent.hasExtra("location"))
            addFriendLocation(intent.getStringExtra("friend"), intent.getStringExtra("location"));
        else if (intent.hasExtra("place"))
            addPlaceLocation(intent.getStringExtra("place"));
    }

    // Permissions

    /**
     * Asks for the permissions from index "from" on. A permission that has to be asked for stops
     * here, and its result goes on with the rest.
     */
    private void checkPermissions(int from) {
        // Example: phone state granted, contacts not: permissionGranted runs for phone state, then
        // the loop returns at index 1. The contacts result later calls checkPermissions(2), which
        // checks location.
        for (int i = from; i < PERMISSIONS.length; i++) {
            if (!PermissionManager.checkForPermission(this, PERMISSIONS[i], PERMISSION_CODES[i]))
                return;
            permissionGranted(PERMISSION_CODES[i]);
        }
    }

    /**
     * The user's data is read from the phone state, so updating it waits for that permission.
     */
    private void permissionGranted(int requestCode) {
        // The contacts code has no action here; only phone state and location do something once
        // granted.
        if (requestCode == PermissionManager.REQUEST_CODE_READ_PHONE_STATE) {
            // Pushing user data and syncing places happens only for a registered user; otherwise
            // the grant is just recorded by the chain moving on.
            if (FeenManager.isRegistered(this) == FeenManager.REG_REGISTERED) {
                ServerOperations.updateUserData(this);
                PlacesManager.SyncPlaces(this);
            }
        } else if (requestCode == REQUEST_CODE_LOCATION) {
            // Precondition: the map must be loaded by now, since googleMap is dereferenced
            // directly.
            map2Manager.googleMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The chain continues from the next index whether this permission was granted or refused,
        // so one refusal does not stop the later requests.
        for (int i = 0; i < PERMISSION_CODES.length; i++) {
            if (requestCode == PERMISSION_CODES[i]) {
                if (PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults, requestCode))
                    permissionGranted(requestCode);
                checkPermissions(i + 1);
            }
        }
    }

    // Controls shown with the panel's lists

    public void showRefresh() {
        findViewById(R.id.main_refresh_button).setVisibility(View.VISIBLE);
    }

    public void hideRefresh() {
        findViewById(R.id.main_refresh_button).setVisibility(View.GONE);
    }

    public void showAddCurrentLocation() {
        findViewById(R.id.main_add_location_button).setVisibility(View.VISIBLE);
    }

    public void hideAddCurrentLocation() {
        findViewById(R.id.main_add_location_button).setVisibility(View.GONE);
    }

    public void closeSliderAnim() {
        findViewById(R.id.main_friends_button).setSelected(false);
        findViewById(R.id.main_places_button).setSelected(false);
        findViewById(R.id.main_profile_button).setSelected(false);
    }

    public void loadProfileData() {
        TextView profileTextView = findViewById(R.id.main_profile_textView);
        // Registration is judged by a stored phone being non-empty; the profile line then shows
        // name and phone.
        if (DataManager.getUserPhone(this).length() > 0)
            profileTextView.setText(getString(R.string.msg_profile, DataManager.getUserName(this), DataManager.getUserPhone(this)));
        else
            profileTextView.setText(getString(R.string.msg_not_registered));
    }

    public void loadPlaces() {
        if (showplaces)
            optionSlider.loadPlaces();
    }

    /**
     * The friends from the server are saved by now; with none, the invite is shown instead.
     */
    public void loadContacts(boolean showInvite) {
        // Skipped when the friends list is not being shown, so saved friends stay unrendered until
        // the panel asks.
        if (showFriends)
            optionSlider.loadFriends(false, showInvite);
    }

    public void cancelLoadContacts() {
        // Clearing the flag lets a later refresh start a new load; the loading view is looked up
        // with a null check because the friends panel may not be inflated.
        FeenManager.gettingFriends = false;
        View loadingView = findViewById(R.id.slider_friends_loading_layout);
        if (loadingView != null)
            loadingView.setVisibility(View.GONE);
        DialogManager.showToast(this, R.string.msg_cant_get_friends);
    }

    // Pins

    public void addFriendLocation(String friend, String location) {
        // The marker comes from the map manager. The friend JSON is parsed only to read "phone" as
        // the key for keeping the pin.
        Marker marker = map2Manager.addFriendLocation(this, friend, location);
        try {
            JSONObject friendObject = new JSONObject(friend);
            // Keyed by phone, so a second pin for the same friend replaces the earlier entry in
            // both maps.
            if (marker != null)
                keepPin(friendObject.getString("phone"), marker, friendObject);
        } catch (JSONException e) {
            Log.e("addFriendLocation", e.toString());
        }
    }

    public void addPlaceLocation(String place) {
        try {
            JSONObject placeObject = new JSONObject(place);
            Marker marker = map2Manager.addPlaceLocation(placeObject);
            // Places are keyed by their "id" field read as a string, which is why
            // addPlaceLocationToPlaces turns its int into a string.
            if (marker != null)
                keepPin(placeObject.getString("id"), marker, placeObject);
        } catch (JSONException e) {
            Log.e("addPlaceLocation", e.toString());
        }
    }

    private void keepPin(String id, Marker marker, JSONObject data) {
        pins.put(id, marker);
        pinsData.put(id, data);
    }

    /**
     * Only forgets the records; no marker is taken off the map here.
     */
    public void removePin(String id) {
        pins.remove(id);
        pinsData.remove(id);
    }

    /**
     * Asks the friend of that pin for the location again, with code 1 as the friend options do.
     */
    public void getFriendLocation(String phone) {
        // Only pins whose data was kept can be asked again; an unknown phone returns silently.
        if (!pinsData.containsKey(phone))
            return;
        // The friend's GCM id is resolved from the pin's data. The message carries this device's
        // GCM id so the friend can answer.
        FeenManager.getFriendGCM(this, pinsData.get(phone), new FeenManager.GCMListener() {
            @Override
            public void gotGCM(String gcm) {
                JSONObject msg = new JSONObject();
                try {
                    msg.put("code", GCMConstant.REQUEST_LAST_LOCATION);
                    msg.put("friendGCM", DataManager.getGCM(MainActivity.this));
                } catch (JSONException e) {
                }
                // The toast shows on every callback without looking at the response.
                ServerOperations.sendGCM(MainActivity.this, gcm, ServerOperations.GCM_TIME_SHORT, msg, true, new ServerOperations.ResponseListener() {
                    @Override
                    public void done(String response) {
                        DialogManager.showToast(MainActivity.this, R.string.msg_request_sent);
                    }
                });
            }
        });
    }

    /**
     * A friend pin has no place title, so one is asked for.
     */
    public void addFriendLocationToPlaces(String phone) {
        Marker marker = pins.get(phone);
        // The friend's current marker position is saved; nothing happens if no pin is kept for
        // that phone.
        if (marker != null)
            askAndSavePlace(marker.getPosition().latitude, marker.getPosition().longitude);
    }

    public void addPlaceLocationToPlaces(int id) {
        // Example: id 42 looks up key "42". A missing key gives null, and the resulting
        // NullPointerException lands in the catch below and is only logged.
        JSONObject place = pinsData.get("" + id);
        try {
            savePlace(place.getString("title"), place.getString("details"), place.getDouble("lat"), place.getDouble("lon"));
        } catch (Exception e) {
            Log.e("addPlaceLocationToPlaces", e.toString());
        }
    }

    private void addCurrentLocation() {
        // A null location means none could be had, and only a toast follows.
        FeenManager.getMyLocation(this, true, new LocationManager.LocationListener() {
            @Override
            public void gotLocation(Location location) {
                if (location == null)
                    DialogManager.showToast(MainActivity.this, R.string.msg_cant_get_location);
                else
                    askAndSavePlace(location.getLatitude(), location.getLongitude());
            }
        });
    }

    /**
     * lat and lon are final so the dialog callback can still use them once the user answers.
     */
    private void askAndSavePlace(final double lat, final double lon) {
        DialogManager.showTwoInputDialog(this, getString(R.string.msg_place_details), getString(R.string.hint_place_title), getString(R.string.hint_place_desc), new DialogManager.ConfirmInput2() {
            @Override
            public void returnInput(String title, String description) {
                savePlace(title, description, lat, lon);
            }
        });
    }

    private void savePlace(String title, String description, double lat, double lon) {
        PlacesManager.savePlace(this, title, description, lat, lon);
        // Reloading only shows the new place if the places list is open (showplaces).
        loadPlaces();
        DialogManager.showToast(this, R.string.msg_place_saved);
    }

    private void sendFeedback() {
        DialogManager.showTwoInputDialog(this, getString(R.string.msg_feedback_title), getString(R.string.hint_feedback_title), getString(R.string.hint_feedback_desc), new DialogManager.ConfirmInput2() {
            @Override
            public void returnInput(String title, String description) {
                ServerOperations.sendFeedback(MainActivity.this, title, description, new ServerOperations.ResponseListener() {
                    @Override
                    public void done(String response) {
                        // A null response gets no toast.
                        if (response != null)
                            DialogManager.showToast(MainActivity.this, R.string.msg_feedback_sent);
                    }
                });
            }
        });
    }

    /**
     * Shows the tracked friend's pin in the running MainActivity, or starts it with the pin.
     */
    public static void showFriendTracking(Activity activity, String friend, String location) {
        // A running instance gets the pin directly. Otherwise the extras reach showPins through
        // onCreate.
        if (mainActivity != null) {
            mainActivity.addFriendLocation(friend, location);
        } else {
            Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
            // CLEAR_TOP brings an existing instance to the front, where the pin arrives through
            // onNewIntent. NEW_TASK is needed because the start uses the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("friend", friend);
            intent.putExtra("location", location);
            activity.startActivity(intent);
        }
    }
}
