/*
 * Wraps Android intents and system services for one-shot device actions: showing a URL, placing a
 * phone call, vibrating and sending a text message. Each method is static, takes the caller's
 * Context and keeps no state between calls.
 */
package com.zenleno.feen.tools;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

public class ServiceManager {
    public static void openBrowser(Context context, String URL) {
        String fullURL = (!URL.startsWith("http") && !URL.startsWith("market")) ? "http://" + URL : URL;
        try {
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setData(Uri.parse(fullURL));
            context.startActivity(myIntent);

        } catch (Exception e) {
            // Any failure to start the viewer, such as no activity for the URI, is reported in a
            // long toast instead of being thrown.
            Toast.makeText(context, "Error: " + e + ", URL:" + fullURL, Toast.LENGTH_LONG).show();

        }
    }

    public static void call(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        // NEW_TASK lets the call start from a non-activity context such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void vibrate(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern waits 0 ms, vibrates 2000 ms, pauses 500 ms and vibrates 2000 ms again;
        // repeat index -1 plays it once.
        long[] pattern = {0, 2000, 500, 2000};
        v.vibrate(pattern, -1);
    }

    public static void sendSMS(Context context, String friends, String msg) {
        class SMS {}
        PendingIntent pi = null;
        // With a null context no sent-status PendingIntent is built, and the message is sent with
        // pi left null.
        if (context != null) {
            Intent ni = new Intent(context, SMS.class);
            pi = PendingIntent.getBroadcast(context, 0, ni, PendingIntent.FLAG_IMMUTABLE);
        }
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(friends, null, msg, pi, null);

        try {
            Log.e("Sending sms", "message:" + msg + "\nfriends:" + friends);
            Toast.makeText(context, "SMS Sent to:" + friends,
                    Toast.LENGTH_LONG).show();

        } catch (Exception ignore) {
        }
    }
}
