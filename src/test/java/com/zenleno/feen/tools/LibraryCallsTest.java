/*
 * Exercises the tools helpers against the test server and Robolectric shadows. It covers POST
 * responses and failures, location lookup with its timeout fallback, browser, call, SMS and
 * vibration intents, push sending, URL shortening and time formatting. Each test starts the work
 * and then polls with waitFor or idles the main looper before asserting, and results come back
 * through small arrays that callbacks fill.
 */
package com.zenleno.feen.tools;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Vibrator;

import com.zenleno.feen.FeenTestBase;
import com.zenleno.feen.R;
import com.zenleno.feen.tools.gcm.GCMManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest extends FeenTestBase {

    @Test
    public void connectionAnswersOnMainThreadOrServerNotFound() throws Exception {
        DataManager.setRegistered(app, "Me", MY_PHONE, SIM);
        String[] got = new String[3];
        // The callback records whether it ran on the main looper together with the response body.
        ServerOperations.sendFeedback(app, "Bug", "it breaks", r -> got[0] = (Looper.myLooper() == Looper.getMainLooper()) + " " + r);
        waitFor(() -> got[0] != null);
        assertEquals("true {\"success\":1}", got[0]);
        assertEquals(Map.of("phone", MY_PHONE, "title", "Bug", "desc", "it breaks"), server.feedback().get(0));

        // Binding port 0 and closing the socket leaves a free port with nothing listening, so the
        // request to it is refused with ConnectException.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        // Both failures reach serverNotFound: a refused connection and an HTTP 404 for an unknown
        // script; a server-not-found toast is shown as well.
        new ConnectionManager(app, "http://127.0.0.1:" + socket.getLocalPort() + "/x.php", true).performPOSTRequest(new Hashtable<>(), answer(got, 1));
        new ConnectionManager(app, ServerConstants.SERVER_BASE + "unknown.php", false).performPOSTRequest(new Hashtable<>(), answer(got, 2));
        waitFor(() -> got[1] != null && got[2] != null);
        assertTrue(got[1], got[1].startsWith("!java.net.ConnectException"));
        assertTrue(got[2], got[2].startsWith("!HTTP 404"));
        assertEquals(app.getString(R.string.msg_server_not_found), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes slot i of got; failures get a "!" prefix so the asserts can tell them from normal
     * responses.
     */
    private static ConnectionManager.ConnectionResponse answer(String[] got, int i) {
        return new ConnectionManager.ConnectionResponse() {
            public void response(String r) { got[i] = r; }
            public void serverNotFound(String m) { got[i] = "!" + m; }
        };
    }

    @Test
    public void getLocationHandsOnFixOrLastKnownOrNull() {
        var android = app.getSystemService(android.location.LocationManager.class);
        // With both providers off, the callback gets null, replacing the non-null "none"
        // placeholder.
        shadowOf(android).setProviderEnabled(GPS_PROVIDER, false);
        shadowOf(android).setProviderEnabled(NETWORK_PROVIDER, false);
        Location[] got = {new Location("none")};
        new LocationManager(app).getLocation(l -> got[0] = l);
        ShadowLooper.idleMainLooper();
        assertNull(got[0]);

        // With GPS on, a simulated fix is handed on directly.
        shadowOf(android).setProviderEnabled(GPS_PROVIDER, true);
        new LocationManager(app).getLocation(l -> got[0] = l);
        shadowOf(android).simulateLocation(fix(30.05, 31.25));
        ShadowLooper.idleMainLooper();
        assertEquals(30.05, got[0].getLatitude(), 1e-9);

        // No fix arrives this time; idling past TIMEOUT_MS makes the callback receive the last
        // known fix, longitude 31.25 from the previous step.
        got[0] = null;
        new LocationManager(app).getLocation(l -> got[0] = l);
        ShadowLooper.idleMainLooper(LocationManager.TIMEOUT_MS, TimeUnit.MILLISECONDS);
        assertEquals(31.25, got[0].getLongitude(), 1e-9);
    }

    @Test
    public void serviceManagerBrowserCallSmsVibrate() {
        var activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String url : new String[]{"example.com/a", "market://details?id=x", "https://example.com"}) {
            ServiceManager.openBrowser(activity, url);
            var intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " " + (url.contains(":") ? url : "http://" + url), intent.getAction() + " " + intent.getData());
        }
        ServiceManager.call(app, "+20111");
        var call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:+20111", call.getAction() + " " + call.getData());

        ServiceManager.sendSMS(app, "+20111", "hello");
        var sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+20111 hello", sms.getDestinationAddress() + " " + sms.getText());
        // The SMS carries a sent-status PendingIntent that fires a broadcast.
        assertTrue(shadowOf(sms.getSentIntent()).isBroadcastIntent());

        ServiceManager.vibrate(app);
        // Vibrator pattern: 0 ms delay, 2000 ms on, 500 ms off, 2000 ms on.
        assertEquals("[0, 2000, 500, 2000]", Arrays.toString(shadowOf(app.getSystemService(Vibrator.class)).getPattern()));
    }

    @Test
    public void gcmNotificationQueuedUnknownIdRefused() throws Exception {
        registerUser("f-imei", "+20111", "gcm-f");
        GCMManager.sendGCMNotification(app, "gcm-f", "Hi", "there");
        var push = waitForMessages("gcm-f").get(0);
        assertEquals("Hi there", push.get("title") + " " + push.get("text"));

        String[] got = new String[1];
        // A token with no registered user gets a result with success 0, failure 1 and the error
        // NotRegistered.
        ServerOperations.sendGCM(app, "nobody", 0, new JSONObject(), false, true, r -> got[0] = r);
        waitFor(() -> got[0] != null);
        var answer = new JSONObject(got[0]);
        assertEquals("0 1 NotRegistered", answer.getInt("success") + " " + answer.getInt("failure") + " " + answer.getJSONArray("results").getJSONObject(0).getString("error"));
    }

    @Test
    public void shortUrlRedirectsToLongOne() throws Exception {
        String[] got = new String[1];
        ShortUrl.makeShortUrl(Robolectric.buildActivity(Activity.class).setup().get(), "http://example.com/long?x=1", u -> got[0] = u);
        waitFor(() -> got[0] != null);
        // Redirects are not followed, so the 302 and its Location header can be read.
        HttpURLConnection connection = (HttpURLConnection) new URL(got[0]).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        assertEquals("http://example.com/long?x=1", connection.getHeaderField("Location"));
    }

    @Test
    public void timeFormats() {
        TimeZone zone = TimeZone.getDefault();
        // UTC as default zone makes the outputs fixed; finally restores the old zone for other
        // tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // Milliseconds are printed day first with a 12-hour clock, hour unpadded.
            assertEquals("02/03/2016 3:04 PM", TimeManager.getCurrentDateTime(1456931040000L));
            // 3725 seconds is 1 h 2 min 5 s, printed unpadded as "1:2:5".
            assertEquals("1:2:5", TimeManager.getStringDuration(3725));
            // The ordinal suffix is dropped and the +0200 offset converted, so 03:04 PM becomes
            // 01:04 PM in UTC; text that does not parse gives an empty string.
            assertEquals("01/02/2016 01:04 PM", TimeManager.getTimeWithLocalZone("1st/02/2016 03:04 PM +0200"));
            assertEquals("04/02/2016 11:30 PM", TimeManager.getTimeWithLocalZone("4th/02/2016 11:30 PM +0000"));
            assertEquals("", TimeManager.getTimeWithLocalZone("yesterday"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
