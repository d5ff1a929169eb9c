/*
 * Stores the user's places as JSON records in a settings object, "Places", keyed by a locally
 * issued numeric id, and mirrors additions and removals to the server. Pending uploads and
 * deletions wait in the "PlacesAdd" and "PlacesRemove" settings under the same keys. A queue entry
 * is cleared only when its request callback receives a non-null, successful response. SyncPlaces
 * imports the server's list while the PlacesSynced flag is unset, then resends every queued entry.
 */
package com.zenleno.feen.tools;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesManager {

    public static void savePlace(Context context, String title, String desc, Location location) {
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        savePlace(context, title, desc, lat, lon);
    }

    /**
     * Defaults sendToServer to true, so places saved through this overload or the Location one are
     * queued and uploaded.
     */
    public static void savePlace(Context context, String title, String desc, double lat, double lon) {
        savePlace(context, title, desc, lat, lon, true);
    }

    /**
     * With sendToServer false, as SyncPlaces uses for imported places, the record is stored
     * locally only and never queued, so imports are not sent back to the server.
     */
    public static void savePlace(Context context, String title, String desc, double lat, double lon, boolean sendToServer) {
        Log.e("savePlaces", " - ");
        JSONObject place = new JSONObject();
        // The id is local only: the add and remove requests carry title, description, coordinates
        // and owner, but no id.
        int id = getPlaceID(context);
        try {
            place.put(ServerConstants.TAG_PLACE_ID, id);
            place.put(ServerConstants.TAG_PLACE_TITLE, title);
            place.put(ServerConstants.TAG_PLACE_DESC, desc);
            place.put(ServerConstants.TAG_PLACE_LAT, lat);
            place.put(ServerConstants.TAG_PLACE_LON, lon);
            SettingManager.addObjectToJSONObjectSetting(context, "Places", "" + id, place);
            if (sendToServer) {
                // The record is queued before the request goes out, so a refused or unanswered
                // request leaves the entry for SyncPlaces to resend.
                SettingManager.addObjectToJSONObjectSetting(context, "PlacesAdd", "" + id, place);
                sendAddPlace(context, id, title, desc, lat, lon);
            }
        } catch (JSONException e) {
        }
    }

    // Increments and stores the local place counter
    public static int getPlaceID(Context context) {
        // Example: a stored counter of 4 yields and saves 5, and an unset counter reads as 0, so
        // the first id is 1. The counter is kept under the int setting "title".
        int id = SettingManager.getIntSetting(context, "title", 0) + 1;
        SettingManager.setIntSetting(context, "title", id);
        return id;
    }

    /**
     * A missing id makes getJSONObject throw, and the caught exception makes the method return an
     * empty object instead.
     */
    public static JSONObject getPlace(Context context, int id) {
        try {
            return SettingManager.getJSONObjectSetting(context, "Places").getJSONObject("" + id);
        } catch (JSONException e) {
        }
        return new JSONObject();
    }

    public static JSONArray getMyPlaces(Context context) {
        JSONArray array = new JSONArray();
        try {
            JSONObject object = SettingManager.getJSONObjectSetting(context, "Places");
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                array.put(object.get(iterator.next()));
            }
        } catch (JSONException e) {
        }
        Log.e("places", array.toString());
        return array;
    }

    /**
     * Queues the record in "PlacesRemove" before sending. It drops the local record and any
     * pending add right after issuing the request, without waiting for the reply, and clearing
     * "PlacesAdd" keeps a later sync from uploading the place again. If the record lacks a field,
     * as the empty object for an unknown id does, the getter throws and the request and both
     * removals are skipped.
     */
    public static void removePlace(final Context context, final int id) {
        JSONObject place = getPlace(context, id);
        SettingManager.addObjectToJSONObjectSetting(context, "PlacesRemove", "" + id, place);

        try {
            sendRemovePlace(context, id, place.getString(ServerConstants.TAG_PLACE_TITLE),
                    place.getString(ServerConstants.TAG_PLACE_DESC),
                    place.getDouble(ServerConstants.TAG_PLACE_LAT),
                    place.getDouble(ServerConstants.TAG_PLACE_LON));
            SettingManager.removeObjectFROMJSONObjectSetting(context, "Places", "" + id);
            SettingManager.removeObjectFROMJSONObjectSetting(context, "PlacesAdd", "" + id);
        } catch (JSONException e) {

        }

    }

    public static void SyncPlaces(final Context context) {
        // The import needs a stored phone, because the request asks for the places owned by that
        // phone.
        if (!SettingManager.getBoolSetting(context, "PlacesSynced", false) && DataManager.getUserPhone(context).length() > 0) {
            ServerOperations.getPlaces(context, DataManager.getUserPhone(context), false, new ServerOperations.ResponseListener() {
                @Override
                public void done(String response) {
                    if (response == null)
                        return; // refused: not synced, so the next sync asks again
                    try {
                        JSONObject data = new JSONObject(response);
                        JSONArray places = data.getJSONArray("places");
                        // Set as soon as the reply holds a "places" array, so later calls skip the
                        // import and only resend the queues.
                        SettingManager.setBoolSetting(context, "PlacesSynced", true);
                        Log.e("SyncPlaces", "places: " + places);
                        for (int i = 0; i < places.length(); i++) {
                            JSONObject place = places.getJSONObject(i);
                            String title = place.getString(ServerConstants.TAG_PLACE_TITLE);
                            String desc = place.getString(ServerConstants.TAG_PLACE_DESC);
                            double lat = place.getDouble(ServerConstants.TAG_PLACE_LAT);
                            double lon = place.getDouble(ServerConstants.TAG_PLACE_LON);
                            PlacesManager.savePlace(context, title, desc, lat, lon, false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        // Each call resends every queued add. Records that cannot be read are skipped, and
        // parseInt turns the decimal key back into the id that the callback needs to clear its
        // entry.
        JSONObject placesToAdd = SettingManager.getJSONObjectSetting(context, "PlacesAdd");
        Iterator<String> iterator = placesToAdd.keys();
        while (iterator.hasNext()) {
            try {
                String next = iterator.next();
                JSONObject place = placesToAdd.getJSONObject(next);
                String title = place.getString(ServerConstants.TAG_PLACE_TITLE);
                String desc = place.getString(ServerConstants.TAG_PLACE_DESC);
                double lat = place.getDouble(ServerConstants.TAG_PLACE_LAT);
                double lon = place.getDouble(ServerConstants.TAG_PLACE_LON);
                PlacesManager.sendAddPlace(context, Integer.parseInt(next), title, desc, lat, lon);
            } catch (JSONException e) {
            }
        }

        JSONObject placesToRemove = SettingManager.getJSONObjectSetting(context, "PlacesRemove");
        iterator = placesToRemove.keys();
        while (iterator.hasNext()) {
            try {
                String next = iterator.next();
                JSONObject place = placesToRemove.getJSONObject(next);
                String title = place.getString(ServerConstants.TAG_PLACE_TITLE);
                String desc = place.getString(ServerConstants.TAG_PLACE_DESC);
                double lat = place.getDouble(ServerConstants.TAG_PLACE_LAT);
                double lon = place.getDouble(ServerConstants.TAG_PLACE_LON);
                PlacesManager.sendRemovePlace(context, Integer.parseInt(next), title, desc, lat, lon);
            } catch (JSONException e) {
            }
        }

    }

    /**
     * The callback clears the "PlacesAdd" entry only for a non-null response, which handleResponse
     * gives only when success is "1". A refused, unparsable or unreachable request leaves the
     * entry queued.
     */
    private static void sendAddPlace(final Context context, final int id, String title, String desc, double lat, double lon) {
        ServerOperations.addPlace(context, title, desc, "" + lat, "" + lon, DataManager.getUserPhone(context), false,
                new ServerOperations.ResponseListener() {
                    @Override
                    public void done(String response) {
                        Log.e("sendAddPlace", "added");
                        if (response != null)
                            SettingManager.removeObjectFROMJSONObjectSetting(context,
                                    "PlacesAdd", "" + id);
                    }
                });
    }

    /**
     * The same rule applies to removals and the "PlacesRemove" queue.
     */
    private static void sendRemovePlace(final Context context, final int id, String title, String desc, double lat, double lon) {
        ServerOperations.removePlace(context, title, desc, "" + lat, "" + lon, DataManager.getUserPhone(context), false,
                new ServerOperations.ResponseListener() {
                    @Override
                    public void done(String response) {
                        Log.e("sendRemovePlace", "removed");
                        if (response != null)
                            SettingManager.removeObjectFROMJSONObjectSetting(context,
                                    "PlacesRemove", "" + id);
                    }
                });
    }

}
