/*
 * Registers the device for push messages on the IntentService worker thread. It fetches an
 * instance ID token for the app's sender id, hands it to the server and subscribes it to each
 * listed topic. The server's reply sets the sent-token preference to true later and
 * asynchronously, while an exception in these steps sets it to false. In both cases a local
 * REGISTRATION_COMPLETE broadcast follows, and that broadcast does not say whether registration
 * succeeded.
 */
package com.zenleno.feen.tools.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zenleno.feen.R;
import com.zenleno.feen.tools.ServerOperations;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};
    /**
     * Kept in a field because the server callback, which runs after onHandleIntent has moved on,
     * writes through it.
     */
    private SharedPreferences sharedPreferences;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String token = null;
        try {
            // If fetching the token throws, the send and subscribe steps are skipped and the catch
            // records false.
            token = getGCMToken(this);
            Log.i(TAG, "GCM Registration Token: " + token);
            sendRegistrationToServer(token);
            subscribeTopics(token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        // Sent on both the success and the failure path, so listeners always hear that the attempt
        // ended.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Static so other code can get the token without starting the service. InstanceID.getToken
     * blocks on the network, so it must not be called from the main thread.
     */
    public static String getGCMToken(Context context) throws IOException {
        InstanceID instanceID = InstanceID.getInstance(context);
        return instanceID.getToken(context.getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

    }

    private void sendRegistrationToServer(String token) {
        Log.e("sendRegisterToServer", token);
        ServerOperations.sendGCMNo(this, token, new ServerOperations.ResponseListener() {
            @Override
            public void done(String result) {

                // Only a server reply sets the flag to true; this listener has no failure
                // callback.
                sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();

            }
        });
    }

    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // Each entry becomes "/topics/<name>", so "global" is subscribed as "/topics/global".
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
