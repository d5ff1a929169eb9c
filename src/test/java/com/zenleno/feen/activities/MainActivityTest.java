/*
 * Robolectric tests that drive MainActivity through its intents, map, pin menus, dialogs and
 * buttons. They check the results on the map, the saved places, started activities, toasts and the
 * local test server set up by FeenTestBase. Menu options are picked by index through pick, so
 * these tests depend on the order of the menu buttons. fill types into the latest input dialog and
 * presses OK, and place looks up a saved place by title.
 */
package com.zenleno.feen.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenleno.feen.FeenTestBase;
import com.zenleno.feen.R;
import com.zenleno.feen.tools.PermissionManager;
import com.zenleno.feen.tools.PlacesManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends FeenTestBase {
    /**
     * Sara's gcm matches the user that pinMenuOptionsDoTheirJobs registers on the server, so her
     * request message can be collected there.
     */
    static final String FRIEND = "{\"phone\":\"+2011\",\"shortPhone\":\"011\",\"displayName\":\"Sara\",\"gcm\":\"sara-gcm\"}";
    /**
     * These coordinates reappear below in the route, geo and camera checks.
     */
    static final String LOCATION = "{\"lat\":30.05,\"lon\":31.25,\"accuracy\":12}";
    static final String PLACE = "{\"id\":\"5\",\"title\":\"Club\",\"details\":\"Gate 2\",\"lat\":29.9,\"lon\":31.1}";

    @Test
    public void opensWithMapPanelAndHandedPins() {
        // Built without start(), so the Play services package is missing and the install prompt
        // appears.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, friendIntent()).setup().get();
        SupportMapFragment map = (SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map);
        assertSame(map.getMap(), main.map2Manager.googleMap);
        assertNotNull(main.findViewById(R.id.optionsPanel));
        // The only marker is the friend pin from the intent, and the camera is centred on it at
        // zoom 15.
        Marker friend = map.getMap().getMarkers().get(0);
        assertEquals("Sara", friend.getTitle());
        assertEquals(new LatLng(30.05, 31.25), friend.getPosition());
        assertEquals(friend.getPosition(), map.getMap().getCameraTarget());
        assertEquals(15, map.getMap().getCameraZoom(), 0);
        assertEquals(R.drawable.pin_avatar, friend.getIcon().getResourceId());
        AlertDialog noPlay = dialog();
        assertEquals(main.getString(R.string.msg_no_google_play), shadowOf(noPlay).getMessage().toString());
        okLatestDialog();
        assertEquals("market://details?id=com.google.android.gms", shadowOf(main).getNextStartedActivity().getDataString());

        // A place extra gives a pin with the place icon rather than the avatar.
        GoogleMap placeMap = start(new Intent(app, MainActivity.class).putExtra("place", PLACE)).map2Manager.googleMap;
        assertEquals("Club", placeMap.getMarkers().get(0).getTitle());
        assertEquals(new LatLng(29.9, 31.1), placeMap.getMarkers().get(0).getPosition());
        assertEquals(R.drawable.pin_place, placeMap.getMarkers().get(0).getIcon().getResourceId());
    }

    @Test
    public void pinMenuOptionsDoTheirJobs() throws Exception {
        // Registering Sara lets the server accept the request sent to her gcm.
        registerUser("sara-imei", "+2011", "sara-gcm");
        MainActivity main = start(friendIntent());
        GoogleMap map = main.map2Manager.googleMap;
        // Setting my own location is needed for the route's start address below.
        map.changeMyLocation(fix(30, 31));
        Marker friend = map.getMarkers().get(0);
        // Option 1 of a friend pin sends a request: the server holds a message with code "1" for
        // Sara, followed by the sent toast.
        pick(map, friend, 1);
        assertEquals("1", waitForMessages("sara-gcm").get(0).get("code"));
        waitFor(() -> main.getString(R.string.msg_request_sent).equals(ShadowToast.getTextOfLatestToast()));
        pick(map, friend, 2);
        // Option 2 routes from my fix to the friend; 30.0 is how the double 30 prints.
        assertRoute(main, "saddr=30.0,31.0&daddr=30.05,31.25");
        pick(map, friend, 3);
        // Option 3 saves the friend's position as a place under the typed title.
        fill("Sara's", "home");
        assertEquals(30.05, place("Sara's").getDouble("lat"), 1e-9);
        pick(map, friend, 4);
        assertEquals("geo:30.05,31.25?q=30.05,31.25", shadowOf(main).getNextStartedActivity().getDataString());
        // Option 0 removes the pin, leaving the map empty.
        pick(map, friend, 0);
        assertTrue(map.getMarkers().isEmpty());

        // A place pin has its own order: 1 is route, 2 is save, 3 is map, 0 is remove.
        main.addPlaceLocation(PLACE);
        Marker place = map.getMarkers().get(0);
        pick(map, place, 1);
        // assertRoute checks only the end of the data, so this holds whether or not a start
        // address comes first.
        assertRoute(main, "daddr=29.9,31.1");
        pick(map, place, 2);
        // No input dialog is filled here, yet the saved place keeps PLACE's details.
        assertEquals("Gate 2", place("Club").getString("details"));
        pick(map, place, 3);
        assertEquals("geo:29.9,31.1?q=29.9,31.1", shadowOf(main).getNextStartedActivity().getDataString());
        pick(map, place, 0);
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void longPressAndCurrentLocationSavePlaces() throws Exception {
        MainActivity main = start(new Intent(app, MainActivity.class));
        main.map2Manager.googleMap.performLongClick(new LatLng(30.1, 31.2));
        // Item 0 of the long-press list leads to the input dialog that fill answers.
        shadowOf(dialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        fill("Office", "3rd floor");
        assertEquals(31.2, place("Office").getDouble("lon"), 1e-9);

        main.findViewById(R.id.main_places_button).performClick();
        View add = main.findViewById(R.id.main_add_location_button);
        assertEquals(View.VISIBLE, add.getVisibility());
        ShadowLocationManager locations = shadowOf(app.getSystemService(android.location.LocationManager.class));
        // GPS is enabled before the click and the fix arrives after it, so the app is already
        // waiting for an update.
        locations.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        add.performClick();
        locations.simulateLocation(fix(30.2, 31.3));
        ShadowLooper.idleMainLooper();
        fill("Home", "");
        assertEquals(30.2, place("Home").getDouble("lat"), 1e-9);
        // Both saved places, Office and Home, are in the slider list.
        assertEquals(2, ((ListView) main.findViewById(R.id.slider_places_listView)).getAdapter().getCount());
    }

    @Test
    public void feedbackReachesServer() {
        MainActivity main = start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.main_feedback_button).performClick();
        // The typed title and text reach the server as its title and desc fields.
        fill("Idea", "Dark map");
        waitFor(() -> main.getString(R.string.msg_feedback_sent).equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> feedback = server.feedback().get(0);
        assertEquals("Idea", feedback.get("title"));
        assertEquals("Dark map", feedback.get("desc"));
    }

    @Test
    public void customAdShownAndOtherVersionPromptsUpdate() {
        // The ad image points to a file in the sources. With this version no update dialog
        // appears.
        server.setAdOptions(2, new File("src/main/res/drawable/pin_place.png").toURI().toString(), "1.0");
        MainActivity main = start(new Intent(app, MainActivity.class));
        waitFor(() -> main.findViewById(R.id.main_ad_imageView).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_ad_layout).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With version "9.9", a start shows the update prompt, and the ad image stays gone.
        server.setAdOptions(0, "", "9.9");
        MainActivity old = start(new Intent(app, MainActivity.class));
        waitFor(() -> dialog() != null);
        assertEquals(old.getString(R.string.msg_update), shadowOf(dialog()).getMessage().toString());
        okLatestDialog();
        assertEquals("market://details?id=com.zenleno.feen", shadowOf(old).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, old.findViewById(R.id.main_ad_imageView).getVisibility());
    }

    @Test
    public void permissionResultGoesOnWithNextPermission() {
        registerMe("me-gcm");
        // With both permissions denied, the activity asks for them one at a time, phone state
        // first.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        MainActivity main = start(new Intent(app, MainActivity.class));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(PermissionManager.REQUEST_CODE_READ_PHONE_STATE, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The result is delivered by hand after granting, and the activity goes on to ask for
        // contacts.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(PermissionManager.REQUEST_CODE_READ_CONTACTS, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);
        // Once phone state is granted, the server's record for IMEI gains an info field.
        waitFor(() -> server.user(IMEI).containsKey("info"));
    }

    @Test
    public void mapControlsAndInfoWindow() {
        MainActivity main = start(friendIntent());
        GoogleMap map = main.map2Manager.googleMap;
        main.findViewById(R.id.main_map_type_imageView).performClick();
        // Each click on the map-type button toggles between hybrid and normal.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        main.findViewById(R.id.main_map_type_imageView).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertTrue(map.isMyLocationEnabled());
        map.changeMyLocation(fix(30, 31));
        main.findViewById(R.id.main_show_all_button).performClick();
        // Show-all centres between me at (30, 31) and Sara at (30.05, 31.25): (30+30.05)/2 =
        // 30.025 and (31+31.25)/2 = 31.125.
        assertEquals(30.025, map.getCameraTarget().latitude, 1e-9);
        assertEquals(31.125, map.getCameraTarget().longitude, 1e-9);
        main.findViewById(R.id.main_my_location_imageView).performClick();
        assertEquals(new LatLng(30, 31), map.getCameraTarget());
        // The info window shows the display name as title and a snippet starting with the short
        // phone and a newline.
        View window = map.getInfoWindowAdapter().getInfoWindow(map.getMarkers().get(0));
        assertEquals("Sara", ((TextView) window.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) window.findViewById(R.id.snippet)).getText().toString().startsWith("011\n"));
    }

    @Test
    public void helpListOpensEachTopic() {
        MainActivity main = start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.main_help_button).performClick();
        ListView topics = (ListView) shadowOf(dialog()).getView();
        // There are six topics; item 4 opens the friend-pin help, which is compared as plain text
        // after HTML parsing.
        assertEquals(6, topics.getCount());
        shadowOf(topics).performItemClick(4);
        ShadowLooper.idleMainLooper();
        assertEquals(Html.fromHtml(main.getString(R.string.help_friend_pin), 0).toString(), shadowOf(dialog()).getMessage().toString());
    }

    private Intent friendIntent() {
        return new Intent(app, MainActivity.class).putExtra("friend", FRIEND).putExtra("location", LOCATION);
    }

    /** Starts MainActivity with Google Play services installed, so no install prompt shows. */
    private MainActivity start(Intent intent) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * This is the latest dialog of the whole run, so each check reads whatever was shown last.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pick(GoogleMap map, Marker pin, int option) {
        assertTrue(map.performInfoWindowClick(pin));
        // The dialog's view holds one row per option, and the option number indexes its buttons.
        buttons((ViewGroup) shadowOf(dialog()).getView()).get(option).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void fill(String title, String desc) {
        // The input dialog's first two children are the title and description fields.
        ViewGroup inputs = (ViewGroup) shadowOf(dialog()).getView();
        ((EditText) inputs.getChildAt(0)).setText(title);
        ((EditText) inputs.getChildAt(1)).setText(desc);
        okLatestDialog();
    }

    private JSONObject place(String title) throws Exception {
        // The first saved place with that title is returned; a miss fails the test and lists all
        // places.
        JSONArray places = PlacesManager.getMyPlaces(app);
        for (int i = 0; i < places.length(); i++)
            if (places.getJSONObject(i).getString("title").equals(title))
                return places.getJSONObject(i);
        throw new AssertionError("no place " + title + " in " + places);
    }

    private static void assertRoute(MainActivity main, String points) {
        Intent route = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The data string doubles as the failure message, so a mismatch shows the whole URI.
        assertTrue(route.getDataString(), route.getDataString().endsWith(points));
    }
}
