/*
 * Checks how the app answers pushed messages and how SendLocationService replies, using
 * Robolectric and helpers from FeenTestBase. Friends are saved through DataManager, and a push is
 * a data map handed to deliver. Each outcome is read from the started services, the notification
 * shadow and the friends DataManager keeps. A location request (code 1) starts SendLocationService
 * for a friend with permission, posts a notification for another friend, and does nothing for an
 * unknown phone. Codes 7 and 9 set the sender's permissionTo.
 */
package com.zenleno.feen.tools.gcm;

import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Intent;

import com.zenleno.feen.FeenTestBase;
import com.zenleno.feen.activities.RequestActivity;
import com.zenleno.feen.services.SendLocationService;
import com.zenleno.feen.tools.DataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GCMManagerTest extends FeenTestBase {
    private static final String SARA = "+20111", OMAR = "+20122";

    /**
     * Saves SARA and OMAR keyed by phone; shortPhone drops the first three characters and prefixes
     * 0, so "+20111" becomes "0111", and each gcm is "gcm" followed by the phone.
     */
    private void saveFriends() throws Exception {
        JSONObject friends = new JSONObject();
        for (String phone : new String[]{SARA, OMAR})
            friends.put(phone, new JSONObject().put("phone", phone).put("shortPhone", "0" + phone.substring(3))
                    .put("displayName", "N" + phone).put("gcm", "gcm" + phone));
        DataManager.saveFriends(app, friends);
    }

    /**
     * The code goes in as a string, since the data map holds only strings.
     */
    private void push(int code, String phone) {
        deliver(Map.of("code", "" + code, "phone", phone));
    }

    @Test
    public void locationRequestAnsweredForPermittedFriendNotifiedForOtherIgnoredForUnknown() throws Exception {
        saveFriends();
        // Only SARA gets fromMe permission 1, and that alone separates her push from OMAR's below.
        DataManager.setFromMePermission(app, SARA, 1);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
        push(1, SARA);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SendLocationService.class.getName(), started.getComponent().getClassName());
        // The request reaches the service as code 104, the same code the service test below starts
        // it with.
        assertEquals(104, started.getIntExtra("code", 0));
        assertEquals("gcm" + SARA, started.getStringExtra("gcm"));
        assertEquals(0, notifications.size());

        push(1, OMAR);
        // OMAR has no permission, so nothing starts; his notification opens RequestActivity with
        // the request code and his record as JSON.
        assertNull(shadowOf(app).getNextStartedService());
        Notification n = notifications.getAllNotifications().get(0);
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RequestActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(1, opens.getIntExtra("code", 0));
        assertEquals(OMAR, new JSONObject(opens.getStringExtra("friend")).getString("phone"));

        // Neither a request nor a permission push from an unknown phone starts, notifies or adds a
        // friend; getFriendByPhone gives an empty object for it.
        push(1, "+20999");
        push(7, "+20999");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, notifications.size());
        assertEquals(0, DataManager.getFriendByPhone(app, "+20999").length());

        // a token that a push claims for a friend is kept, and answers that push, only when the
        // server has it for that phone
        registerUser("sara-imei", SARA, "sara-new");
        // other-gcm is not registered for SARA, so the stored token answers.
        deliver(Map.of("code", "1", "phone", SARA, "friendGCM", "other-gcm"));
        assertEquals("gcm" + SARA, nextStartedService().getStringExtra("gcm"));
        // sara-new matches what the server holds for SARA, so it answers and replaces the stored
        // token.
        deliver(Map.of("code", "1", "phone", SARA, "friendGCM", "sara-new"));
        assertEquals("sara-new", nextStartedService().getStringExtra("gcm"));
        assertEquals("sara-new", DataManager.getFriendByPhone(app, SARA).optString("gcm"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, notifications.size());
    }

    /**
     * Polls through waitFor because the start may come later; the one-element array lets the
     * lambda hand the intent out.
     */
    private Intent nextStartedService() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        return started[0];
    }

    @Test
    public void permissionPushesSetFriendsPermissionTo() throws Exception {
        saveFriends();
        push(7, SARA);
        // getInt throws when the key is missing, so OMAR's 0 also shows his record has
        // permissionTo without any push.
        assertEquals(1, DataManager.getFriendByPhone(app, SARA).getInt("permissionTo"));
        assertEquals(0, DataManager.getFriendByPhone(app, OMAR).getInt("permissionTo"));
        push(9, SARA);
        assertEquals(0, DataManager.getFriendByPhone(app, SARA).getInt("permissionTo"));
    }

    @Test
    public void sendLocationServiceSendsFixAsCode4OrNoLocationAs12() throws Exception {
        registerMe("me-gcm");
        registerUser("sara-imei", SARA, "sara-gcm");
        ShadowLocationManager locations = shadowOf((android.location.LocationManager) app.getSystemService(android.location.LocationManager.class));
        // With both providers off, the service sends code 12 with no location, returns
        // START_NOT_STICKY and stops itself.
        locations.setProviderEnabled(GPS_PROVIDER, false);
        locations.setProviderEnabled(NETWORK_PROVIDER, false);
        Intent intent = new Intent(app, SendLocationService.class).putExtra("code", 104).putExtra("gcm", "sara-gcm");
        SendLocationService service = Robolectric.buildService(SendLocationService.class, intent).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
        Map<String, String> sent = waitForMessages("sara-gcm").get(0);
        assertEquals("12", sent.get("code"));
        assertEquals(MY_PHONE, sent.get("phone"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        locations.setProviderEnabled(GPS_PROVIDER, true);
        // A second service, startId 2, with GPS on: the simulated fix goes out as code 4, with lat
        // and lon in a JSON string.
        Robolectric.buildService(SendLocationService.class, intent).create().startCommand(0, 2);
        locations.simulateLocation(fix(30.05, 31.25));
        sent = waitForMessages("sara-gcm").get(0);
        assertEquals("4", sent.get("code"));
        JSONObject location = new JSONObject(sent.get("location"));
        assertEquals(30.05, location.getDouble("lat"), 1e-9);
        assertEquals(31.25, location.getDouble("lon"), 1e-9);
    }
}
