package com.zenleno.feen.tools;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's and the friends' saved data, under the keys of SettingConstants. Friends are one JSON
 * object keyed by each friend's "phone"; every friend object carries the permission flags
 * "permissionFrom" (1: I let this friend have my location without asking) and "permissionTo"
 * (1: the friend lets me have theirs).
 */
public class DataManager {
    private static final String TAG = "DataManager";

    // ---- user ----

    /**
     * Saves the registered user's name, phone and SIM number and marks the user data as set.
     */
    public static void setRegistered(Context context, String name, String phone, String simNo) {
        SettingManager.setStringSetting(context, SettingConstants.SETTINGS_USER_NAME, name == null ? "" : name);
        SettingManager.setStringSetting(context, SettingConstants.SETTINGS_USER_PHONE, phone == null ? "" : phone);
        SettingManager.setStringSetting(context, SettingConstants.SETTINGS_USER_SIM_NO, simNo == null ? "" : simNo);
        setUserSetData(context, true);
    }

    /**
     * The registered name, "" before registering.
     */
    public static String getUserName(Context context) {
        return SettingManager.getStringSetting(context, SettingConstants.SETTINGS_USER_NAME, "");
    }

    /**
     * The registered phone (with its country code), "" before registering.
     */
    public static String getUserPhone(Context context) {
        return SettingManager.getStringSetting(context, SettingConstants.SETTINGS_USER_PHONE, "");
    }

    /**
     * The SIM number saved at registration, "" when none was saved.
     */
    public static String getUserSimNo(Context context) {
        return SettingManager.getStringSetting(context, SettingConstants.SETTINGS_USER_SIM_NO, "");
    }

    public static boolean getUserSetData(Context context) {
        return SettingManager.getBoolSetting(context, SettingConstants.SETTINGS_USER_SET_DATA, false);
    }

    public static void setUserSetData(Context context, boolean set) {
        SettingManager.setBoolSetting(context, SettingConstants.SETTINGS_USER_SET_DATA, set);
    }

    /**
     * This device's GCM registration id, "" until one was sent to the server.
     */
    public static String getGCM(Context context) {
        return SettingManager.getStringSetting(context, SettingConstants.SETTINGS_GCM_REG_ID, "");
    }

    public static void setGCM(Context context, String gcm) {
        SettingManager.setStringSetting(context, SettingConstants.SETTINGS_GCM_REG_ID, gcm == null ? "" : gcm);
    }

    // ---- friends ----

    /**
     * Replaces the saved friends with friends (keyed by phone). What the new data lacks of a
     * friend already saved (its gcm id and permission flags, which pushes set locally) is kept, and
     * a permission flag still missing then is 0.
     */
    public static synchronized void saveFriends(Context context, JSONObject friends) {
        JSONObject old = SettingManager.getJSONObjectSetting(context, SettingConstants.SETTINGS_FRIENDS);
        JSONObject merged = new JSONObject();
        if (friends != null) {
            Iterator<String> phones = friends.keys();
            while (phones.hasNext()) {
                String phone = phones.next();
                try {
                    JSONObject friend = friends.getJSONObject(phone);
                    JSONObject oldFriend = old.optJSONObject(phone);
                    if (oldFriend != null) {
                        keepMissing(friend, oldFriend, "gcm");
                        keepMissing(friend, oldFriend, ServerConstants.TAG_PERMISSION_FROM);
                        keepMissing(friend, oldFriend, ServerConstants.TAG_PERMISSION_TO);
                    }
                    if (!friend.has(ServerConstants.TAG_PERMISSION_FROM))
                        friend.put(ServerConstants.TAG_PERMISSION_FROM, 0);
                    if (!friend.has(ServerConstants.TAG_PERMISSION_TO))
                        friend.put(ServerConstants.TAG_PERMISSION_TO, 0);
                    merged.put(phone, friend);
                } catch (JSONException e) {
                    Log.e(TAG, "saveFriends " + phone + ": " + e);
                }
            }
        }
        SettingManager.setJSONObjectSetting(context, SettingConstants.SETTINGS_FRIENDS, merged);
    }

    private static void keepMissing(JSONObject friend, JSONObject oldFriend, String key) throws JSONException {
        if (!friend.has(key) && oldFriend.has(key))
            friend.put(key, oldFriend.get(key));
    }

    /**
     * The saved friends, in the order they were saved.
     */
    public static JSONArray getSavedFriendsAr(Context context) {
        JSONArray array = new JSONArray();
        JSONObject friends = SettingManager.getJSONObjectSetting(context, SettingConstants.SETTINGS_FRIENDS);
        Iterator<String> phones = friends.keys();
        while (phones.hasNext()) {
            JSONObject friend = friends.optJSONObject(phones.next());
            if (friend != null)
                array.put(friend);
        }
        return array;
    }

    /**
     * A copy of the saved friend with this phone, or an empty object when there is none.
     */
    public static JSONObject getFriendByPhone(Context context, String phone) {
        if (phone != null) {
            JSONObject friend = SettingManager.getJSONObjectSetting(context, SettingConstants.SETTINGS_FRIENDS).optJSONObject(phone);
            if (friend != null) {
                try {
                    return new JSONObject(friend.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "getFriendByPhone " + phone + ": " + e);
                }
            }
        }
        return new JSONObject();
    }

    public static void saveFriendByPhone(Context context, String phone, JSONObject friend) {
        SettingManager.addObjectToJSONObjectSetting(context, SettingConstants.SETTINGS_FRIENDS, phone, friend);
    }

    // ---- permissions ----

    /**
     * 1: this friend may have my location without asking (GCMManager then answers by itself);
     * 0: the friend has to ask. Only a saved friend is changed.
     */
    public static void setFromMePermission(Context context, String phone, int permission) {
        setFriendValue(context, phone, ServerConstants.TAG_PERMISSION_FROM, permission);
    }

    public static boolean isFromMePermission(Context context, String phone) {
        return getFriendByPhone(context, phone).optInt(ServerConstants.TAG_PERMISSION_FROM, 0) == 1;
    }

    /**
     * 1: the friend lets me have their location without asking (code 7); 0: cancelled (code 9).
     * Only a saved friend is changed.
     */
    public static void setToFriendPermission(Context context, String phone, int permission) {
        setFriendValue(context, phone, ServerConstants.TAG_PERMISSION_TO, permission);
    }

    private static synchronized void setFriendValue(Context context, String phone, String key, int value) {
        JSONObject friend = getFriendByPhone(context, phone);
        if (friend.length() == 0) {
            Log.e(TAG, "no saved friend " + phone + " for " + key);
            return;
        }
        try {
            friend.put(key, value);
            saveFriendByPhone(context, phone, friend);
        } catch (JSONException e) {
            Log.e(TAG, key + " " + phone + ": " + e);
        }
    }
}
