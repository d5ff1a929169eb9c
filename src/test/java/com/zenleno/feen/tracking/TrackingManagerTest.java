package com.zenleno.feen.tracking;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.maps.model.Marker;
import com.zenleno.feen.FeenTestBase;
import com.zenleno.feen.R;
import com.zenleno.feen.activities.MainActivity;
import com.zenleno.feen.activities.RequestActivity;
import com.zenleno.feen.services.SendLocationService;
import com.zenleno.feen.tools.DataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingManagerTest extends FeenTestBase {
    /**
     * Bob's friend record, reused with its gcm and name replaced to make a second tracker.
     */
    private static final String BOB = "{\"phone\":\"+20444555666\",\"shortPhone\":\"0444555666\",\"displayName\":\"Bob\",\"gcm\":\"gcm-b\"}";

    @Test
    public void acceptedTrackingSendsMyLocationPeriodicallyUntilCancelled() throws Exception {
        registerMe("my-gcm");
        registerUser("b-imei", "+20444555666", "gcm-b");
        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        accept(BOB);
        gps.simulateLocation(fix(30.1, 31));
        assertEquals("13", waitForMessages("gcm-b").get(0).get("code"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(TrackingManager.SEND_INTERVAL, alarm.getIntervalMs());
        // Under Robolectric, sending the alarm's PendingIntent only records the started service,
        // so the test builds and starts SendLocationService with that intent itself.
        alarm.operation.send();
        Robolectric.buildService(SendLocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        gps.simulateLocation(fix(30.2, 31));
        Map<String, String> sent = waitForMessages("gcm-b").get(0);
        assertEquals("15 " + MY_PHONE, sent.get("code") + " " + sent.get("phone"));
        assertEquals(30.2, new JSONObject(sent.get("location")).getDouble("lat"), 0);
        ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));
        Notification ongoing = notes.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_being_tracked), ongoing.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // A second tracker, Carl, so that cancelling Bob can be shown to leave Carl's alarm and
        // notification in place.
        accept(BOB.replace("gcm-b", "gcm-c").replace("Bob", "Carl"));
        Intent cancelScreen = shadowOf(ongoing.contentIntent).getSavedIntent();
        assertEquals(17, cancelScreen.getIntExtra("code", 0));
        // Button 1 on the cancel screen changes nothing: both notifications and both alarms stay.
        button(cancelScreen, 1);
        assertEquals(2, notes.size());
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Button 0 sends code 18 to Bob and drops only his alarm and notification.
        button(cancelScreen, 0);
        assertEquals("18", waitForMessages("gcm-b").get(0).get("code"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("gcm-c", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("gcm"));
        assertEquals("Carl", notes.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, notes.size());
    }

    @Test
    public void trackedFriendsPinFollowsUpdatesAndLeavesOnCancel() throws Exception {
        registerMe("my-gcm");
        DataManager.saveFriends(app, new JSONObject().put("+20444555666", new JSONObject(BOB)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two code 15 fixes for the same friend: the pin moves to 30.3 instead of a second pin
        // being added, and code 18 below removes it.
        for (String lat : new String[]{"30.1", "30.3"})
            deliver(Map.of("code", "15", "phone", "+20444555666", "location", "{\"lat\":" + lat + ",\"lon\":31,\"accuracy\":5}"));
        List<Marker> pins = main.map2Manager.googleMap.getMarkers();
        assertEquals(1, pins.size());
        assertEquals("Bob 30.3", pins.get(0).getTitle() + " " + pins.get(0).getPosition().latitude);
        deliver(Map.of("code", "18", "phone", "+20444555666"));
        assertTrue(main.map2Manager.googleMap.getMarkers().isEmpty());
    }

    private void accept(String friend) {
        // Code 2 opens RequestActivity as a tracking request from the friend, and button 0 accepts
        // it.
        button(new Intent(app, RequestActivity.class).putExtra("code", 2).putExtra("friend", friend), 0);
    }

    /** Opens RequestActivity with the intent and presses its button at index. */
    private static void button(Intent intent, int index) {
        RequestActivity screen = Robolectric.buildActivity(RequestActivity.class, intent).setup().get();
        buttons(screen).get(index).performClick();
        // Runs the work the click posted to the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
