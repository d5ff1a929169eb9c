/*
 * Defines the integer codes sent in the "code" field of push messages, each naming a location,
 * tracking or permission request or its answer. GCMManager.handleMessage compares an incoming code
 * against these; no constant here uses 3, 16 or 17.
 */
package com.zenleno.feen.tools.gcm;

public class GCMConstant {

    public static final int REQUEST_LAST_LOCATION = 1;
    public static final int REQUEST_TRACKING_LOCATION = 2;
    public static final int ACCEPTED_LAST_LOCATION_REQUEST = 4;
    public static final int REJECTED_LAST_LOCATION_REQUEST = 5;
    public static final int REQUEST_PERMISSION = 6;
    public static final int ACCEPTED_PERMISSION_REQUEST = 7;
    public static final int REJECTED_PERMISSION_REQUEST = 8;
    public static final int CANCEL_ACCEPTED_PERMISSION_REQUEST = 9;
    public static final int ASK_FOR_LAST_LOCATION_REQUEST = 10;
    public static final int SEND_LAST_LOCATION_REQUEST = 11;
    public static final int ACCEPTED_TRACKING_REQUEST = 13;
    public static final int REJECTED_TRACKING_REQUEST = 14;
    public static final int GOT_TRACKING_LOCATION = 15;
    public static final int CANCEL_TRACKING_EVENT = 18;
    public static final int RECEIVE_GCM_NO_LOCATION = 12;
}
