/*
 * Starts, stops and receives location tracking between friends. startSendingLocation shows a
 * notification for the friend, saves a tracker entry under the friend's gcm in the "Trackers"
 * setting holding that notification's id, and schedules a repeating alarm. stopTracking undoes
 * those steps: it cancels the alarm through an equal PendingIntent, removes the notification by
 * its saved id, deletes the entry and messages the friend. The tracker-side methods act only while
 * the static MainActivity.mainActivity is set; otherwise the update is dropped.
 */
package com.zenleno.feen.tracking;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenleno.feen.R;
import com.zenleno.feen.activities.MainActivity;
import com.zenleno.feen.activities.RequestActivity;
import com.zenleno.feen.services.SendLocationService;
import com.zenleno.feen.tools.DialogManager;
import com.zenleno.feen.tools.ServerConstants;
import com.zenleno.feen.tools.ServerOperations;
import com.zenleno.feen.tools.SettingManager;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracking between friends. The tracked side sends its location as code 15 at a fixed interval
 * (an alarm starting SendLocationService) and shows an ongoing notification until it stops, then
 * sends 18. The tracker's side moves or removes the friend's pin on the running MainActivity.
 */
public class TrackingManager {
    /**
     * One minute in milliseconds, used both as the delay before the first send and as the repeat
     * period.
     */
    public static final long SEND_INTERVAL = 60 * 1000;
    /**
     * The friends tracking me, keyed by their gcm, each with the id of its notification.
     */
    private static final String SETTINGS_TRACKERS = "Trackers";

    /**
     * friend is a JSON string; a missing gcm or displayName throws into the catch before any
     * notification, saved entry or alarm exists.
     */
    public static void startSendingLocation(Context context, String friend) {
        try {
            JSONObject friendObject = new JSONObject(friend);
            String gcm = friendObject.getString("gcm");

            // Tapping the notification opens RequestActivity with the cancel-tracking code and
            // this friend.
            Intent intent = new Intent(context, RequestActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("code", ServerConstants.TAG_CODE_REQUEST_CANCEL_TRACKING);
            intent.putExtra("friend", friend);
            int notificationID = DialogManager.showNotification(context, friendObject.getString("displayName"),
                    context.getString(R.string.notification_being_tracked), intent, true);

            JSONObject tracker = new JSONObject();
            tracker.put("friend", friendObject);
            tracker.put("notificationID", notificationID);
            // Keyed by gcm, so starting again for the same friend replaces the earlier entry
            // rather than adding one.
            SettingManager.addObjectToJSONObjectSetting(context, SETTINGS_TRACKERS, gcm, tracker);

            // The first send comes one interval from now, not at once: started at t, sends go at
            // t+60s, t+120s and so on. A new alarm with an equal PendingIntent replaces the old
            // one.
            getAlarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SEND_INTERVAL,
                    SEND_INTERVAL, getSendIntent(context, gcm));
        } catch (JSONException e) {
            Log.e("startSendingLocation", e.toString());
        }
    }

    public static void stopTracking(Context context, String gcm) {
        // The cancel matches because getSendIntent builds an equal PendingIntent: same service and
        // same request code. Extras do not count toward that equality.
        getAlarmManager(context).cancel(getSendIntent(context, gcm));
        // Read before the entry is removed, so the notification id is still there; optInt gives 0
        // when the id is missing.
        JSONObject tracker = SettingManager.getJSONObjectSetting(context, SETTINGS_TRACKERS).optJSONObject("" + gcm);
        if (tracker != null)
            DialogManager.removeNotification(context, tracker.optInt("notificationID"));
        SettingManager.removeObjectFROMJSONObjectSetting(context, SETTINGS_TRACKERS, "" + gcm);
        // The friend is messaged even when no tracker entry was found.
        ServerOperations.sendGCM(context, gcm, ServerOperations.GCM_TIME_SHORT, ServerConstants.TAG_CODE_CANCEL_TRACKING_REQUEST, true, null);
    }

    public static void gotTrackingLocation(Context context, JSONObject friend, String location) {
        if (MainActivity.mainActivity != null)
            MainActivity.mainActivity.addFriendLocation(friend.toString(), location);
    }

    /**
     * The pin is looked up by the friend's phone; optString gives "" when it is absent.
     */
    public static void cancelTracking(Context context, JSONObject friend) {
        if (MainActivity.mainActivity != null)
            MainActivity.mainActivity.map2Manager.removeFriendLocation(friend.optString("phone"));
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * One alarm for each tracking friend: the request code tells them apart.
     */
    private static PendingIntent getSendIntent(Context context, String gcm) {
        Intent intent = new Intent(context, SendLocationService.class);
        intent.putExtra("code", ServerConstants.TAG_CODE_RETURN_TRACKING_LOCATION);
        intent.putExtra("gcm", gcm);
        // The request code is the gcm's hash, 0 for null, which gives each friend a separate
        // alarm. FLAG_UPDATE_CURRENT keeps an existing PendingIntent and replaces its extras.
        return PendingIntent.getService(context, Objects.hashCode(gcm), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
