/*
 * Holds the endpoint URLs, JSON and POST field keys, HTTP header strings and numeric message codes
 * that the request and messaging code use. Both base URLs can be overridden through JVM system
 * properties. Every endpoint URL is built from the base when the class initializes.
 */
package com.zenleno.feen.tools;

public class ServerConstants {

    /**
     * The property value, or the default, is used as a prefix, and getShortUrl appends the API key
     * directly after it.
     */
    public static final String URL_GOOGLE_SHORT_URL = System.getProperty("feen.shorturl.url", "https://www.googleapis.com/urlshortener/v1/url?key=");
    public static final String URL_GCM = "https://android.googleapis.com/gcm/send";
    /**
     * Read once during class initialization, so setting feen.server.base after the class has
     * loaded changes neither this value nor the endpoint URLs below. Each endpoint is the base
     * followed directly by a file name, so the base needs its trailing slash.
     */
    public static final String SERVER_BASE = System.getProperty("feen.server.base", "https://server.example/services/Feen/");
    public static final String URL_SET_USER_DATA = SERVER_BASE + "set-user-value.php";
    public static final String URL_FEEDBACK = SERVER_BASE + "feedback.php";
    public static final String URL_AD_OPTIONS = SERVER_BASE + "ad-options.php";
    public static final String URL_CHECK_CONTACTS = SERVER_BASE + "check-contacts.php";
    public static final String URL_GET_FRIEND_GCM = SERVER_BASE + "get-friend-gcm.php";
    public static final String URL_SET_PERMISSION = SERVER_BASE + "set-permission.php";
    public static final String URL_GET_PLACES = SERVER_BASE + "get-places.php";
    public static final String URL_ADD_PLACE = SERVER_BASE + "add-place.php";
    public static final String URL_REMOVE_PLACE = SERVER_BASE + "remove-place.php";

    /**
     * Keys placed in the POST parameter tables built by ServerOperations.
     */
    public static final String TAG_GCM = "gcm";
    public static final String TAG_IMEI = "imei";
    public static final String TAG_PHONE = "phone";
    public static final String TAG_NAME = "name";
    public static final String TAG_MY_PHONE = "myPhone";
    public static final String TAG_SIM = "sim";
    public static final String TAG_LANGUAGE = "language";
    public static final String TAG_INFO = "info";
    public static final String TAG_FRIEND = "friend";
    public static final String TAG_CODE = "code";
    public static final String TAG_SHORT_PHONE = "shortPhone";

    /**
     * Feedback shares the "title" key with places, but its description key is "desc", while places
     * use "details".
     */
    public static final String TAG_FEEDBACK_TITLE = "title";
    public static final String TAG_FEEDBACK_DESC = "desc";

    public static final String TAG_JSON_DATA = "data";

    public static final String TAG_CURRENT_VERSION = "currentVersion";
    public static final String TAG_AD_TYPE = "adTybe";
    public static final String TAG_AD_URL = "adURL";

    public static final String TAG_FRIEND_GCM = "friendGCM";

    public static final String TAG_PERMISSION_TO = "permissionTo";
    public static final String TAG_PERMISSION_FROM = "permissionFrom";

    public static final String TAG_DISPLAY_NAME = "displayName";

    /**
     * handleResponse reads this key as a string and accepts only "1" after trimming, while the GCM
     * send path reads it as an int and accepts 1.
     */
    public static final String TAG_SUCCESS = "success";
    public static final String TAG_EXIST = "exist";
    public static final String TAG_DIFFERENT_SIM = "differentSim";

    /**
     * This is the field name that GCM's send API uses for the list of target registration ids.
     */
    public static final String TAG_REG_IDS = "registration_ids";
    public static final String TAG_CONTACTS = "contacts";

    public static final String TAG_LOCATION = "location";
    public static final String TAG_PLACE = "place";
    public static final String TAG_LOCATION_LAT = "lat";
    public static final String TAG_LOCATION_LON = "lon";
    public static final String TAG_LOCATION_TIME = "locTime";
    public static final String TAG_LOCATION_ACCURACY = "accuracy";
    public static final String TAG_LOCATION_SPEED = "speed";

    /**
     * getShortUrl writes its own literal Content-Type header rather than using these constants.
     */
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_TYPE_VALUE = "application/json";

    public static final String HEADER_AUTH = "Authorization";
    public static final String HEADER_AUTH_VALUE = "key=";

    /**
     * Message codes carried under the "code" key of GCM data, as the code-only sendGCM overload
     * builds it. The numbering skips 3 and jumps to 104, so check a new code against every
     * existing value.
     */
    public static final int TAG_CODE_GET_LOCATION = 1;
    public static final int TAG_CODE_START_TRACKING = 2;

    public static final int TAG_CODE_ACCEPT_GET_LOCATION_REQUEST = 4;
    public static final int TAG_CODE_REJECT_GET_LOCATION_REQUEST = 5;

    public static final int TAG_CODE_REQUEST_PERMISSION = 6;
    public static final int TAG_CODE_ACCEPT_PERMISSION = 7;
    public static final int TAG_CODE_REJECT_PERMISSION = 8;
    public static final int TAG_CODE_CANCEL_PERMISSION = 9;

    public static final int TAG_CODE_ASK_FOR_LOCATION = 10;
    public static final int TAG_CODE_SEND_LOCATION = 11;

    public static final int TAG_CODE_NO_LOCATION_FOUND = 12;

    public static final int TAG_CODE_ACCEPT_TRACKING_REQUEST = 13;
    public static final int TAG_CODE_REJECT_TRACKING_REQUEST = 14;

    public static final int TAG_CODE_RETURN_TRACKING_LOCATION = 15;

    public static final int TAG_CODE_SEND_TRACKING_KEEP_ALIVE = 16;

    public static final int TAG_CODE_REQUEST_CANCEL_TRACKING = 17;
    public static final int TAG_CODE_CANCEL_TRACKING_REQUEST = 18;

    public static final int TAG_CODE_ACCEPT_GET_INTERNAL_LOCATION_REQUEST = 104;

    public static final String TAG_MSG = "msg";


    /**
     * Keys of a stored place record. Except for TAG_PLACE_ID, the same keys are also sent by the
     * place requests, which carry no id.
     */
    public static final String TAG_PLACES = "places";
    public static final String TAG_PLACE_ID = "id";
    public static final String TAG_PLACE_OWNER = "owner";
    public static final String TAG_PLACE_TITLE = "title";
    public static final String TAG_PLACE_DESC = "details";
    public static final String TAG_PLACE_LAT = "lat";
    public static final String TAG_PLACE_LON = "lon";

    /**
     * This is the same "data" key as TAG_JSON_DATA.
     */
    public static final String TAG_SERVER_DATA = "data";

}
