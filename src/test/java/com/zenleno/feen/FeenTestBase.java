package com.zenleno.feen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenleno.feen.activities.MainActivity;
import com.zenleno.feen.activities.RequestActivity;
import com.zenleno.feen.tools.DataManager;
import com.zenleno.feen.tools.gcm.MyGcmListenerService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device and the servers for the tests: a fresh stand-in server on the port the build
 * points the app at, the permissions granted, and a SIM.
 */
public abstract class FeenTestBase {
    public static final String MY_PHONE = "+20100200";
    public static final String SIM = "8920001";
    public static final String IMEI = "35-imei";
    protected StandInServer server;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainActivity.mainActivity = null; // a static: no screen of an earlier test runs
        try {
            server = StandInServer.start(URI.create(System.getProperty("feen.server.base")).getPort());
        } catch (BindException e) {
            // a stand-in started by hand already answers there (the README's start command)
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setSimSerialNumber(SIM);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
    }

    @After
    public void stopHost() {
        if (server != null)
            server.stop();
    }

    /** Runs the main looper until the condition holds: the app's requests run off the main thread. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Presses OK on the dialog shown last and runs what that starts on the main thread. */
    protected static void okLatestDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The default_button of each row that a screen or a dialog put into group, in order. */
    protected static List<Button> buttons(ViewGroup group) {
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++)
            buttons.add(group.getChildAt(i).findViewById(R.id.default_button));
        return buttons;
    }

    /** The buttons of a RequestActivity, in order. */
    protected static List<Button> buttons(RequestActivity screen) {
        return buttons((ViewGroup) screen.findViewById(R.id.request_buttons_layout));
    }

    /** The labels of buttons, in order. */
    protected static List<String> texts(List<Button> buttons) {
        List<String> texts = new ArrayList<>();
        for (Button b : buttons)
            texts.add(b.getText().toString());
        return texts;
    }

    /** A GPS fix at lat, lon, taken now. */
    protected static Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** Registers this device as MY_PHONE, on the phone and on the stand-in server. */
    protected void registerMe(String gcm) {
        DataManager.setRegistered(app, "Me", MY_PHONE, SIM);
        DataManager.setGCM(app, gcm);
        registerUser(IMEI, MY_PHONE, gcm);
    }

    /** A user of the app on the stand-in server, as its set-user-value.php saves one. */
    protected void registerUser(String imei, String phone, String gcm) {
        try {
            postToServer("set-user-value.php", "imei=" + imei + "&phone=" + URLEncoder.encode(phone, "UTF-8") + "&gcm=" + gcm);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** POSTs a form body to one of the stand-in server's endpoints, which must answer 200. */
    protected static void postToServer(String endpoint, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("feen.server.base") + endpoint).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes("UTF-8"));
        assertTrue(connection.getResponseCode() == 200);
    }

    /** The host's part of a push: start MyGcmListenerService with the message's fields as extras. */
    protected void deliver(Map<String, String> message) {
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> field : message.entrySet())
            extras.putString(field.getKey(), field.getValue());
        Intent intent = new Intent(app, MyGcmListenerService.class).putExtras(extras);
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    protected List<Map<String, String>> waitForMessages(String gcm) {
        final List<Map<String, String>>[] messages = new List[1];
        waitFor(() -> !(messages[0] = server.takeMessages(gcm)).isEmpty());
        return messages[0];
    }
}
