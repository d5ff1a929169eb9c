/*
 * Holds the string keys under which the app stores its settings: friends, places and their add,
 * synced and remove lists, the user's name, phone and SIM number, a GCM registration value and
 * user data.
 */
package com.zenleno.feen.tools;

public class SettingConstants {
    public static final String SETTINGS_FRIENDS = "friends";
    public static final String SETTINGS_PLACES = "Places";
    public static final String SETTINGS_PLACES_ADD = "PlacesAdd";
    public static final String SETTINGS_PLACES_SYNCED = "PlacesSynced";
    public static final String SETTINGS_PLACES_REMOVE = "PlacesRemove";
    public static final String SETTINGS_USER_NAME = "UserName";
    public static final String SETTINGS_USER_PHONE = "UserPhone";
    public static final String SETTINGS_USER_SIM_NO = "UserSimNo";
    public static final String SETTINGS_GCM_REG_ID = "gcmRegNo";
    public static final String SETTINGS_USER_SET_DATA = "UserSetData";
}
