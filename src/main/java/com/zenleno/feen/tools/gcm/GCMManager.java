/*
 * Handles incoming push messages and sends outgoing ones for friend-to-friend location sharing.
 * handleMessage reads a numeric code and the sender's phone from the bundle and looks the sender
 * up among saved friends. It then turns the code into a notification that opens RequestActivity,
 * an immediate location reply, a permission change or a tracking update. When a push carries a
 * friendGCM token, handling waits until the server has been asked about that token, and the method
 * is then re-entered with the token removed. sendGCMRequest and sendGCMNotification post JSON to
 * the GCM HTTP endpoint with the app key in the Authorization header.
 */
package com.zenleno.feen.tools.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenleno.feen.R;
import com.zenleno.feen.activities.RequestActivity;
import com.zenleno.feen.services.SendLocationService;
import com.zenleno.feen.tools.ConnectionManager;
import com.zenleno.feen.tools.DataManager;
import com.zenleno.feen.tools.DialogManager;
import com.zenleno.feen.tools.ServerConstants;
import com.zenleno.feen.tools.ServerOperations;
import com.zenleno.feen.tracking.TrackingManager;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMManager {
    private static final String PARAM_DATA = "data";
    private static final String PARAM_TIME_TO_LIVE = "time_to_live";
    /**
     * The endpoint can be overridden with the system property "feen.gcm.url"; otherwise the
     * default URL is used.
     */
    private static final String URL_GCM = System.getProperty("feen.gcm.url", "https://gcm-http.googleapis.com/gcm/send");
    private static final String PARAM_TO = "to";
    private static final String PARAM_MULTICAST_ID = "multicast_id";

    public static void handleMessage(final Context context, final String from,
                                     final Bundle message) {
        Log.e("handleMessage", "From: " + from);
        Log.e("handleMessage", "Message: " + message.toString());


        try {
            // A bundle without "code" is logged and otherwise ignored.
            if (message.containsKey("code")) {
                int code = Integer.parseInt(message.get("code").toString());
                Log.e("Receive GCM", code + " - " + message.toString());
                final String phone = message.getString("phone");
                JSONObject friend = DataManager.getFriendByPhone(context, phone);
                // When the lookup returns an empty object, for a phone not among the saved
                // friends, the message is dropped without notice.
                if (friend.length() > 0) {
                    if (message.containsKey("friendGCM")) {
                        // Any push may claim this phone: its token is kept only when the server
                        // has it for that phone. The push is handled once the server has answered
                        // (or could not be reached), with the friend as saved then.
                        final String friendGCM = message.get("friendGCM").toString();
                        // Removing the key before re-entry sends the later call down the normal
                        // path, so it does not ask the server again and loop.
                        message.remove("friendGCM");
                        ServerOperations.getFriendGCM(context, phone, new ServerOperations.ResponseListenerWithError() {
                            @Override
                            public void done(String response) {
                                try {
                                    // The token is saved only when the server's "gcm" value,
                                    // trimmed, equals the pushed one; a server value "T " matches
                                    // a pushed "T". A null response or a different value leaves
                                    // the stored friend unchanged.
                                    if (response != null && friendGCM.equals(new JSONObject(response).getString("gcm").trim())) {
                                        // The friend is read again here, not taken from the
                                        // earlier lookup, so the update applies to the record as
                                        // stored when the answer arrives.
                                        JSONObject saved = DataManager.getFriendByPhone(context, phone);
                                        saved.put("gcm", friendGCM);
                                        DataManager.saveFriendByPhone(context, phone, saved);
                                    }
                                } catch (JSONException e) {
                                    Log.e("Receive GCM", e.toString());
                                }
                                // Both the success and error paths re-enter with the same bundle,
                                // and the new call looks the friend up again, so a token saved
                                // just now is used.
                                handleMessage(context, from, message);
                            }

                            @Override
                            public void error(String error) {
                                handleMessage(context, from, message);
                            }
                        });
                        // Returning here keeps the push from being handled twice, once now and
                        // once after the server answers.
                        return;
                    }
                    // If "displayName" is missing, getString throws JSONException; the catch below
                    // logs it and the push is dropped.
                    String friendName = friend.getString("displayName");
                    // The intent carries the code, the friend's JSON and any location and msg, and
                    // each notification below opens it.
                    Intent intent = new Intent(context, RequestActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("code", code);
                    intent.putExtra("friend", friend.toString());
                    // loc stays null when the push has no location; the tracking branch passes it
                    // on as is.
                    String loc = null;
                    if (message.containsKey("location")) {
                        loc = message.get("location").toString();
                        intent.putExtra("location", loc);
                    }
                    if (message.containsKey("msg")) {
                        intent.putExtra("msg", message.get("msg").toString());
                    }
                    // Each known code picks one branch; a code matching none of them does nothing
                    // after the intent is built.
                    if (code == GCMConstant.REQUEST_LAST_LOCATION) {
                        // request for location
                        if (DataManager.isFromMePermission(context, phone)) {
                            // friend is allowed: answer with our location right away
                            Intent ni = new Intent(context,
                                    SendLocationService.class);
                            ni.putExtra("code", ServerConstants.TAG_CODE_ACCEPT_GET_INTERNAL_LOCATION_REQUEST);
                            // The reply goes to the friend's stored token; if the friend has no
                            // "gcm" entry, getString throws and the request is dropped by the
                            // catch below.
                            ni.putExtra("gcm",
                                    friend.getString("gcm"));
                            context.startService(ni);
                        } else {
                            DialogManager.showNotification(context, friendName,
                                    context.getString(R.string.notification_location_request),
                                    intent, false);


                        }
                    } else if (code == GCMConstant.ACCEPTED_LAST_LOCATION_REQUEST) {
                        DialogManager.showNotification(context, friendName,
                                context.getString(R.string.notification_accept_location_request),
                                intent, false);

                    } else if (code == GCMConstant.REJECTED_LAST_LOCATION_REQUEST) {
                        DialogManager.showNotification(context, friendName,
                                context.getString(R.string.notification_reject_location_request),
                                intent, false);


                    } else if (code == GCMConstant.ASK_FOR_LAST_LOCATION_REQUEST) {

                        DialogManager.showNotification(context, friendName,
                                context.getString(R.string.notification_ask_for_location),
                                intent, false);


                    } else if (code == GCMConstant.SEND_LAST_LOCATION_REQUEST) {

                        DialogManager.showNotification(context, friendName,
                                context.getString(R.string.notification_send_location),
                                intent, false);


                    } else if (code == GCMConstant.REQUEST_PERMISSION) {


                        DialogManager.showNotification(context, friendName,
                                context.getString(R.string.notification_request_permission),
                                intent, false);


                    } else if (code == GCMConstant.ACCEPTED_PERMISSION_REQUEST) {

                        // An accepted permission request stores permission 1 for this friend; the
                        // cancel branch below stores 0.
                        DataManager.setToFriendPermission(context, phone, 1);

                        DialogManager.showNotification(context, friendName,
                                context.getString(R.string.notification_accept_permission),
                                intent, false);


                    } else if (code == GCMConstant.REJECTED_PERMISSION_REQUEST) {

                        DialogManager.showNotification(context, friendName,
                                context.getString(R.string.notification_reject_permission),
                                intent, false);


                    } else if (code == GCMConstant.CANCEL_ACCEPTED_PERMISSION_REQUEST) {

                        DataManager.setToFriendPermission(context, phone, 0);

                        DialogManager.showNotification(context, friendName,
                                context.getString(R.string.notification_cancel_permission),
                                intent, false);


                    } else if (code == GCMConstant.RECEIVE_GCM_NO_LOCATION) {

                        DialogManager.showNotification(context, friendName,
                                context.getString(R.string.notification_no_location),
                                intent, false);


                    } else if (code == GCMConstant.REQUEST_TRACKING_LOCATION) {

                        DialogManager.showNotification(context, friendName,
                                context.getString(R.string.notification_tracking_request),
                                intent, false);

                    } else if (code == GCMConstant.ACCEPTED_TRACKING_REQUEST) {

                        DialogManager.showNotification(context, friendName,
                                context.getString(R.string.notification_accept_tracking_request),
                                intent, false);

                    } else if (code == GCMConstant.REJECTED_TRACKING_REQUEST) {

                        DialogManager.showNotification(context, friendName,
                                context.getString(R.string.notification_reject_tracking_request),
                                intent, false);

                    } else if (code == GCMConstant.CANCEL_TRACKING_EVENT) {

                        DialogManager.showNotification(context, friendName,
                                context.getString(R.string.notification_cancel_tracking_request),
                                intent, false);
                        // The notification is shown before the tracking session for this friend is
                        // cancelled.
                        TrackingManager.cancelTracking(context, friend);


                    } else if (code == GCMConstant.GOT_TRACKING_LOCATION) {

                        // This is the only branch that shows no notification; the location, which
                        // may be null, goes straight to the tracking manager.
                        TrackingManager.gotTrackingLocation(context, friend, loc);

                    }
                }
            }

        } catch (JSONException ex) {
            Log.e("Receive GCM", ex.toString());
        }
    }

    /**
     * Posts {"to": to, "data": jsonData} plus an optional time_to_live, and passes each outcome to
     * connectionResponse, which must not be null.
     */
    public static void sendGCMRequest(Context context, String to,
                                      JSONObject jsonData, int timeToLive, boolean showWarning, final ConnectionManager.ConnectionResponse connectionResponse) {
        final Hashtable<String, String> header = new Hashtable<>();
        header.put("Authorization",
                "key=" + context.getString(R.string.google_gcm_key));
        header.put("Content-Type", "application/json");
        JSONObject json = new JSONObject();
        try {
            json.put(PARAM_TO, to);
            json.put(PARAM_DATA, jsonData);

            // A timeToLive of 0 or more is sent; -1 or less omits the field.
            if (timeToLive > -1) {
                json.put(PARAM_TIME_TO_LIVE, timeToLive);
            }
        } catch (JSONException e1) {
            // A failed put is only printed; the request is still sent with the fields added before
            // the failure.
            e1.printStackTrace();
        }

        ConnectionManager cm = new ConnectionManager(context, URL_GCM, showWarning).setHeader(header);
        // Each outcome is logged and then forwarded unchanged to the caller's listener.
        cm.performPOSTRequestWithJSON(json, new ConnectionManager.ConnectionResponse() {
            @Override
            public void response(String s) {
                Log.e("gcm response", s);
                connectionResponse.response(s);
            }

            @Override
            public void serverNotFound(String s) {
                Log.e("gcm serverNotFound", s);
                connectionResponse.serverNotFound(s);
            }
        });
    }

    /**
     * Sends a "notification" payload with title and text and no data block; the result is only
     * logged.
     */
    public static void sendGCMNotification(Context context, String gcm, String title, String msg) {
        final Hashtable<String, String> header = new Hashtable<>();
        header.put("Authorization",
                "key=" + context.getString(R.string.google_gcm_key));
        header.put("Content-Type", "application/json");
        JSONObject json = new JSONObject();
        try {
            json.put(PARAM_TO, gcm);
            JSONObject jsonData = new JSONObject();
            jsonData.put("title", title);
            jsonData.put("text", msg);
            json.put("notification", jsonData);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        ConnectionManager cm = new ConnectionManager(context, URL_GCM, true).setHeader(header);
        cm.performPOSTRequestWithJSON(json, new ConnectionManager.ConnectionResponse() {
            @Override
            public void response(String s) {
                Log.e("response", s);
            }

            @Override
            public void serverNotFound(String s) {
                Log.e("serverNotFound", s);
            }
        });
    }

    /**
     * Starts RegistrationIntentService, which fetches the token and reports it to the server on
     * its own thread.
     */
    public static void register(Context context) {
        Intent intent = new Intent(context, RegistrationIntentService.class);
        context.startService(intent);
    }
}
