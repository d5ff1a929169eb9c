/*
 * Checks PlacesManager's sync of saved places with the server and the place options in
 * MainActivity's places slider. The first test pulls a place, makes an add and a remove while the
 * server is down, which leave entries in the PlacesAdd and PlacesRemove settings, and then syncs
 * against a restarted server. The second opens each list option through placeOption: show on map,
 * share with a friend, open in a maps app and remove.
 */
package com.zenleno.feen.tools;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenleno.feen.FeenTestBase;
import com.zenleno.feen.R;
import com.zenleno.feen.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.ArrayList;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlacesManagerTest extends FeenTestBase {

    @Test
    public void placesPulledOnceAndOfflineChangesReachServerOnSync() throws Exception {
        DataManager.setRegistered(app, "Me", MY_PHONE, SIM);
        seedHome();
        // SyncPlaces pulls the server's one place into local storage.
        PlacesManager.SyncPlaces(app);
        waitFor(() -> PlacesManager.getMyPlaces(app).length() == 1);
        JSONObject home = PlacesManager.getMyPlaces(app).getJSONObject(0);
        assertEquals("Home my home 30.05 31.25", home.getString("title") + " " + home.getString("details") + " " + home.getDouble("lat") + " " + home.getDouble("lon"));

        // With the server stopped, the add and the remove each fail once, giving the two logged
        // exceptions, yet Work is already in the local list.
        server.stop();
        PlacesManager.savePlace(app, "Work", "office", 30.5, 31.5);
        PlacesManager.removePlace(app, home.getInt("id"));
        waitFor(() -> ShadowLog.getLogsForTag("ConnectionManager").stream().filter(l -> l.msg.contains("Exception")).count() == 2);
        assertEquals("Work", PlacesManager.getMyPlaces(app).getJSONObject(0).getString("title"));
        // The new server listens on the port of the configured base URL and starts empty, so Home
        // is seeded again; sync then pushes the queued add and remove until both queues are empty.
        server = StandInServer.start(URI.create(System.getProperty("feen.server.base")).getPort());
        seedHome();
        PlacesManager.SyncPlaces(app);
        waitFor(() -> SettingManager.getJSONObjectSetting(app, "PlacesAdd").length() + SettingManager.getJSONObjectSetting(app, "PlacesRemove").length() == 0);
        // Only Work is left on the server, and one place is left locally.
        assertEquals("[{id=2, title=Work, details=office, lat=30.5, lon=31.5}]", server.places(MY_PHONE).toString());
        assertEquals(1, PlacesManager.getMyPlaces(app).length());
    }

    /**
     * Adds Home through ServerOperations and waits until the server holds exactly one place.
     */
    private void seedHome() {
        ServerOperations.addPlace(app, "Home", "my home", "30.05", "31.25", MY_PHONE, false, null);
        waitFor(() -> server.places(MY_PHONE).size() == 1);
    }

    @Test
    public void placesListOptions() throws Exception {
        DataManager.setRegistered(app, "Me", MY_PHONE, SIM);
        registerUser("f-imei", "+20111", "gcm-f");
        DataManager.saveFriends(app, new JSONObject("{'+20111':{phone:'+20111',shortPhone:'0111',displayName:'Friend',gcm:'gcm-f'}}"));
        PlacesManager.savePlace(app, "Home", "my home", 30.05, 31.25, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Option 0 shows the place as a pin with its title and coordinates.
        ListView list = placeOption(main, 0);
        assertEquals("Home", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_item_title_textView)).getText().toString());
        var pin = main.map2Manager.googleMap.getMarkers().get(0);
        assertEquals("Home 30.05 31.25", pin.getTitle() + " " + pin.getPosition().latitude + " " + pin.getPosition().longitude);

        // Option 3 opens a geo URI carrying the coordinates both as the point and as the query.
        placeOption(main, 3);
        var maps = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " geo:30.05,31.25?q=30.05,31.25", maps.getAction() + " " + maps.getData());

        // Option 1 shares: pick the first friend, then confirm two dialogs; the friend receives
        // code 11 with the place title as the message, the caller's phone and the coordinates.
        placeOption(main, 1);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        okLatestDialog();
        okLatestDialog();
        var push = waitForMessages("gcm-f").get(0);
        JSONObject location = new JSONObject(push.get("location"));
        assertEquals("11 Home " + MY_PHONE + " 30.05 31.25", push.get("code") + " " + push.get("msg") + " " + push.get("phone") + " " + location.getDouble("lat") + " " + location.getDouble("lon"));

        // Option 2 removes after one confirmation; with no places left the empty-list layout is
        // visible.
        placeOption(main, 2);
        okLatestDialog();
        assertEquals(app.getString(R.string.msg_place_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, PlacesManager.getMyPlaces(app).length());
        main.findViewById(R.id.main_places_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.slider_no_places_layout).getVisibility());
    }

    /**
     * Opens the places slider, clicks row 0, which is the only place here, and presses the dialog
     * view whose text is menu entry i, then idles so its effects have run.
     */
    private ListView placeOption(MainActivity main, int i) {
        main.findViewById(R.id.main_places_button).performClick();
        ListView list = main.findViewById(R.id.slider_places_listView);
        list.performItemClick(null, 0, 0);
        ArrayList<View> buttons = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(buttons,
                app.getResources().getStringArray(R.array.place_list_menu)[i], View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        ShadowLooper.idleMainLooper();
        return list;
    }
}
