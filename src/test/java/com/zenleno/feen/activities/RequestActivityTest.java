/*
 * Checks RequestActivity for each request code it receives: the title and message it shows, the
 * buttons it offers and what pressing them sends to the friend's push token. friendAndFix
 * registers both sides, saves the friend locally and turns off both location providers while
 * leaving a last known GPS fix of 30.25, 31.75. That way any location the activity sends can be
 * told apart from the intent's own 30.5, 31.5. intent() builds the extras every test opens with,
 * and sent() reads the first message queued for the friend's token.
 */
package com.zenleno.feen.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.zenleno.feen.FeenTestBase;
import com.zenleno.feen.R;
import com.zenleno.feen.tools.DataManager;
import com.zenleno.feen.tools.DialogManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenleno.feen.R.string.*;

@RunWith(RobolectricTestRunner.class)
public class RequestActivityTest extends FeenTestBase {
    /**
     * SARA is the friend's full phone; LOC is the location carried inside incoming intents and
     * differs from the device fix on purpose.
     */
    private static final String SARA = "+20111", LOC = "{\"lat\":30.5,\"lon\":31.5,\"accuracy\":9}";
    /**
     * JSON text of the saved friend, passed as the "friend" extra.
     */
    private String friend;

    @Before
    public void friendAndFix() throws Exception {
        registerMe("me-gcm");
        registerUser("sara-imei", SARA, "sara-gcm");
        JSONObject sara = new JSONObject().put("phone", SARA).put("shortPhone", "0111").put("displayName", "Sara").put("gcm", "sara-gcm");
        DataManager.saveFriends(app, new JSONObject().put(SARA, sara));
        // The same object is saved and sent as the extra, so the activity meets a friend that also
        // exists in storage.
        friend = sara.toString();
        ShadowLocationManager locations = shadowOf((android.location.LocationManager) app.getSystemService(android.location.LocationManager.class));
        locations.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        locations.setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix(30.25, 31.75));
    }

    /**
     * Every test uses these same extras; only the request code changes.
     */
    private Intent intent(int code) {
        return new Intent(app, RequestActivity.class).putExtra("code", code).putExtra("friend", friend)
                .putExtra("location", LOC).putExtra("msg", "hi");
    }

    private RequestActivity open(Intent intent) {
        return Robolectric.buildActivity(RequestActivity.class, intent).setup().get();
    }

    /**
     * Presses each button whose label matches, then idles; a label not on screen presses nothing
     * and the later waits fail.
     */
    private static void click(RequestActivity a, int label) {
        for (Button b : buttons(a))
            if (b.getText().toString().equals(a.getString(label)))
                b.performClick();
        ShadowLooper.idleMainLooper();
    }

    private Map<String, String> sent() {
        return waitForMessages("sara-gcm").get(0);
    }

    @Test
    public void eachCodeShowsItsTextAndButtons() {
        // Each row holds the code, the expected message resource (0 means the intent's own "msg"
        // text, "hi", is shown), then the button labels in on-screen order.
        int[][] table = {{1, msg_get_location, button_accept, button_reject, button_always_accept},
                {2, msg_start_tracking, button_accept, button_reject}, {4, msg_accept_get_location, button_show_location, button_cancel},
                {5, msg_reject_get_location, button_ok}, {6, msg_request_permission, button_accept, button_reject},
                {7, msg_accept_permission, button_ok}, {8, msg_reject_permission, button_ok}, {9, msg_cancel_permission, button_ok},
                {10, 0, button_replay_with_location, button_cancel}, {11, 0, button_show_location, button_cancel},
                {12, msg_no_friend_location, button_ok}, {13, msg_accept_tracking, button_show_location, button_cancel},
                {14, msg_reject_tracking, button_ok}, {17, msg_is_being_tracked, button_cancel_tracking, button_ok},
                {18, msg_cancel_tracking, button_ok}};
        for (int[] row : table) {
            RequestActivity a = open(intent(row[0]));
            // The title joins display name and short phone with a newline.
            assertEquals("Sara\n0111", ((TextView) a.findViewById(R.id.request_title_textView)).getText().toString());
            // The code is used as the assert message so a failing row names itself.
            assertEquals("code " + row[0], row[1] == 0 ? "hi" : a.getString(row[1]),
                    ((TextView) a.findViewById(R.id.request_desc_textView)).getText().toString());
            List<String> expected = new ArrayList<>();
            for (int i = 2; i < row.length; i++)
                expected.add(a.getString(row[i]));
            assertEquals("code " + row[0], expected, texts(buttons(a)));
        }
    }

    @Test
    public void acceptingSendsLocationOrGrantsPermission() throws Exception {
        // Accepting code 1 answers with code 4 and the last known fix's latitude 30.25, not the
        // 30.5 from the intent.
        RequestActivity a = open(intent(1));
        click(a, button_accept);
        Map<String, String> msg = sent();
        assertEquals("4", msg.get("code"));
        assertEquals(30.25, new JSONObject(msg.get("location")).getDouble("lat"), 1e-9);
        waitFor(a::isFinishing);

        // Accepting code 6 answers with code 7 and the caller's phone, records the permission on
        // the server and sets the local from-me flag.
        a = open(intent(6));
        click(a, button_accept);
        msg = sent();
        assertEquals("7", msg.get("code"));
        assertEquals(MY_PHONE, msg.get("phone"));
        assertTrue(server.permits(MY_PHONE, SARA));
        waitFor(a::isFinishing);
        assertTrue(DataManager.isFromMePermission(app, SARA));
    }

    @Test
    public void rejectsFromNotificationAnswerAndRemoveIt() {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
        // Each pair is a request code and the code expected after Reject: 1 to 5, 6 to 8, 2 to 14.
        // The notification has to be gone afterwards, so the next round again finds its own
        // notification at index 0.
        for (int[] pair : new int[][]{{1, 5}, {6, 8}, {2, 14}}) {
            DialogManager.showNotification(app, "Sara", "request", intent(pair[0]), false);
            RequestActivity a = open(shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent());
            click(a, button_reject);
            assertEquals("" + pair[1], sent().get("code"));
            waitFor(a::isFinishing);
            assertEquals(0, notifications.size());
        }
    }

    @Test
    public void showLocationPinsFriendAndPlace() {
        // Code 4's Show location starts MainActivity; building that activity from the started
        // intent pins the friend at the intent's latitude 30.5.
        click(open(intent(4)), button_show_location);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, started).setup();
        MainActivity main = controller.get();
        Marker pin = main.map2Manager.googleMap.getMarkers().get(0);
        assertEquals("Sara", pin.getTitle());
        assertEquals(30.5, pin.getPosition().latitude, 1e-9);

        // A code 11 opened while MainActivity is alive adds a second pin whose snippet is the
        // message and whose longitude 31.5 comes from LOC.
        click(open(intent(11)), button_show_location);
        List<Marker> markers = main.map2Manager.googleMap.getMarkers();
        assertEquals(2, markers.size());
        assertEquals("hi", markers.get(1).getSnippet());
        assertEquals(31.5, markers.get(1).getPosition().longitude, 1e-9);
        controller.destroy();
    }

    @Test
    public void replyWithCurrentLocationAndMessage() throws Exception {
        RequestActivity a = open(intent(10));
        // Replying first opens a choice list; item 0 leads to an input dialog whose first child is
        // the EditText.
        click(a, button_replay_with_location);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(input).getView()).getChildAt(0)).setText("on my way");
        okLatestDialog();
        Map<String, String> msg = sent();
        assertEquals("11", msg.get("code"));
        assertEquals("on my way", msg.get("msg"));
        // The reply is code 11 with the typed text and the device fix's longitude 31.75.
        assertEquals(31.75, new JSONObject(msg.get("location")).getDouble("lon"), 1e-9);
        waitFor(a::isFinishing);
    }
}
