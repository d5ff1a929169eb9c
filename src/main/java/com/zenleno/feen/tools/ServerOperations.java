/*
 * Wraps each server call: it builds a parameter table, posts it through ConnectionManager to an
 * endpoint from ServerConstants, and turns the reply into a ResponseListener callback. Most calls
 * send replies through handleResponse, which passes the raw text when "success" is "1" and null
 * otherwise. Unreachable-server results go through handleServerNotFound, which reaches only
 * listeners that also implement ResponseListenerWithError. getAdsOptions and getShortUrl hand back
 * the raw reply unchecked. The sendGCM overloads funnel into one method that adds the sender's
 * phone, forwards through GCMManager and applies its own success rule.
 */
package com.zenleno.feen.tools;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zenleno.feen.tools.gcm.GCMManager;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerOperations {

    /**
     * Time values for sendGCM, passed unchanged to GCMManager.sendGCMRequest: 20 * 60 is 1200 and
     * 60 * 60 is 3600. UNLIMITED (-1) is what the code-only overload passes.
     */
    public static final int GCM_TIME_Zero = 0;
    public static final int GCM_TIME_SHORT = 20 * 60;
    public static final int GCM_TIME_LONG = 60 * 60;
    public static final int GCM_TIME_UNLIMITED = -1;

    /**
     * Reports success only when the "success" value, read as a string and trimmed, equals "1".
     * Example: {"success":1} reads as "1" and passes, and {"success":" 1 "} passes after trimming.
     * {"success":0}, a missing key or text that is not JSON all call done(null) and return false.
     * The boolean lets callers that pass no listener act on the outcome themselves.
     */
    private static boolean handleResponse(String response, ResponseListener listener) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString(ServerConstants.TAG_SUCCESS).trim().equals("1")) {
                if (listener != null) {
                    listener.done(response);
                }
                return true;
            } else {
                if (listener != null) {
                    listener.done(null);
                }
                return false;
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.done(null);
            }
            return false;
        }
    }

    /**
     * Forwards the failure text only to a ResponseListenerWithError. For a plain listener or null
     * nothing is called, so callers waiting on done get no callback when the server cannot be
     * reached.
     */
    private static void handleServerNotFound(String response, ResponseListener listener) {
        if (listener instanceof ResponseListenerWithError)
            ((ResponseListenerWithError) listener).error(response);
    }

    /**
     * Posts the device IMEI with a GCM registration id. Only after the server confirms is the id
     * stored with DataManager.setGCM and the listener told, so the listener must be non-null.
     * Refusals and unreachable servers store nothing and produce no callback.
     */
    public static void sendGCMNo(final Context context, final String regID, final ResponseListener responseListener) {
        Log.e("GCM:Sending", "" + regID);
        Hashtable<String, String> params = new Hashtable<>();
        params.put(ServerConstants.TAG_IMEI, DeviceManager.getIMEI(context));
        params.put(ServerConstants.TAG_GCM, regID);
        ConnectionManager connectionManager = new ConnectionManager(context, ServerConstants.URL_SET_USER_DATA, false);
        connectionManager.performPOSTRequest(params, new ConnectionManager.ConnectionResponse() {
            @Override
            public void response(String response) {
                // getClass() here is the anonymous callback, so getEnclosingMethod names the
                // ServerOperations method it was declared in, giving a log tag such as
                // "sendGCMNo".
                Log.e(getClass().getEnclosingMethod().getName(), response);
                if (handleResponse(response, null)) {
                    // registered to server
                    DataManager.setGCM(context, regID);
                    responseListener.done(response);
                }
            }

            @Override
            public void serverNotFound(String response) {
                handleServerNotFound(response, null);
            }
        });
    }

    /**
     * Registers the user's name, phone, SIM number, language and device info. The SIM number is
     * read once and captured, so the value that DataManager.setRegistered saves on success is the
     * one that was posted. The listener gets the raw reply on success and null on refusal, but
     * nothing when the server is unreachable.
     */
    public static void sendUserData(final Activity activity, final String name, final String phone, final ResponseListener responseListener) {
        Hashtable<String, String> params = new Hashtable<>();
        final String simNo = DeviceManager.getSimNo(activity);
        params.put(ServerConstants.TAG_IMEI, DeviceManager.getIMEI(activity));
        params.put(ServerConstants.TAG_NAME, name);
        params.put(ServerConstants.TAG_PHONE, phone);
        // Hashtable rejects null values with a NullPointerException, so a null SIM number is
        // caught here and that field is left out of the request.
        try {
            params.put(ServerConstants.TAG_SIM, simNo);
        } catch (Exception e) {
        }
        params.put(ServerConstants.TAG_LANGUAGE, LanguageManager.getUsedLanguage(activity));
        params.put(ServerConstants.TAG_INFO, DeviceManager.getDeviceInfo(activity));
        // GCM registration starts before the request is posted, whatever the request's outcome.
        GCMManager.register(activity);
        ConnectionManager connectionManager = new ConnectionManager(activity, ServerConstants.URL_SET_USER_DATA, true);
        connectionManager.performPOSTRequest(params, new ConnectionManager.ConnectionResponse() {
            @Override
            public void response(String response) {
                Log.e(getClass().getEnclosingMethod().getName(), response);
                if (handleResponse(response, null)) {
                    // registered to server
                    Log.e(getClass().getEnclosingMethod().getName(), response);
                    DataManager.setRegistered(activity, name, phone, simNo);
                    responseListener.done(response);
                } else {
                    responseListener.done(null);
                }
            }

            @Override
            public void serverNotFound(String response) {
                handleServerNotFound(response, null);
            }
        });
    }

    /**
     * Re-posts the IMEI and current device info. The reply is checked, but no one is told the
     * result.
     */
    public static void updateUserData(Context context) {
        Hashtable<String, String> params = new Hashtable<>();
        params.put(ServerConstants.TAG_IMEI, DeviceManager.getIMEI(context));
        params.put(ServerConstants.TAG_INFO, DeviceManager.getDeviceInfo(context));
        ConnectionManager connectionManager = new ConnectionManager(context, ServerConstants.URL_SET_USER_DATA, true);
        connectionManager.performPOSTRequest(params, new ConnectionManager.ConnectionResponse() {
            @Override
            public void response(String response) {
                Log.e(getClass().getEnclosingMethod().getName(), response);
                handleResponse(response, null);
            }

            @Override
            public void serverNotFound(String response) {
                handleServerNotFound(response, null);
            }
        });

    }

    /**
     * Sends the contacts string with the user's phone. Unlike the other calls, an unreachable
     * server goes straight to error(), since the parameter type already guarantees that method
     * exists.
     */
    public static void getContacts(Context context, String contacts, ResponseListenerWithError responseListener) {
        Hashtable<String, String> params = new Hashtable<>();
        params.put(ServerConstants.TAG_CONTACTS, contacts);
        params.put(ServerConstants.TAG_PHONE, DataManager.getUserPhone(context));
        ConnectionManager connectionManager = new ConnectionManager(context, ServerConstants.URL_CHECK_CONTACTS, false);
        connectionManager.performPOSTRequest(params, new ConnectionManager.ConnectionResponse() {
            @Override
            public void response(String response) {
                Log.e(getClass().getEnclosingMethod().getName(), response);
                handleResponse(response, responseListener);
            }

            @Override
            public void serverNotFound(String response) {
                responseListener.error(response);
            }
        });
    }

    /**
     * The permission code is sent as decimal text, so 7 becomes "7", alongside both phones and the
     * given GCM id.
     */
    public static void setPermission(Context context, String friendPhone, String gcm, int code, final ResponseListener responseListener) {
        Hashtable<String, String> params = new Hashtable<>();
        params.put(ServerConstants.TAG_MY_PHONE, DataManager.getUserPhone(context));
        params.put(ServerConstants.TAG_PHONE, friendPhone);
        params.put(ServerConstants.TAG_GCM, gcm);
        params.put(ServerConstants.TAG_CODE, code + "");
        Log.e("setPermission", DataManager.getUserPhone(context) + "-" + friendPhone + "-" + gcm + "-" + code);
        ConnectionManager connectionManager = new ConnectionManager(context, ServerConstants.URL_SET_PERMISSION, true);
        connectionManager.performPOSTRequest(params, new ConnectionManager.ConnectionResponse() {
            @Override
            public void response(String response) {
                Log.e(getClass().getEnclosingMethod().getName(), response);
                handleResponse(response, responseListener);
            }

            @Override
            public void serverNotFound(String response) {
                handleServerNotFound(response, responseListener);
            }
        });
    }

    public static void getFriendGCM(Context context, String phone, final ResponseListener responseListener) {
        Hashtable<String, String> params = new Hashtable<>();
        params.put(ServerConstants.TAG_PHONE, phone);
        ConnectionManager connectionManager = new ConnectionManager(context, ServerConstants.URL_GET_FRIEND_GCM, true);
        connectionManager.performPOSTRequest(params, new ConnectionManager.ConnectionResponse() {
            @Override
            public void response(String response) {
                Log.e(getClass().getEnclosingMethod().getName(), response);
                handleResponse(response, responseListener);
            }

            @Override
            public void serverNotFound(String response) {
                handleServerNotFound(response, responseListener);
            }
        });
    }

    public static void sendFeedback(Context context, String title, String desc, final ResponseListener responseListener) {
        Hashtable<String, String> params = new Hashtable<>();
        params.put(ServerConstants.TAG_PHONE, DataManager.getUserPhone(context));
        params.put(ServerConstants.TAG_FEEDBACK_TITLE, title);
        params.put(ServerConstants.TAG_FEEDBACK_DESC, desc);
        ConnectionManager connectionManager = new ConnectionManager(context, ServerConstants.URL_FEEDBACK, true);
        connectionManager.performPOSTRequest(params, new ConnectionManager.ConnectionResponse() {
            @Override
            public void response(String response) {
                Log.e(getClass().getEnclosingMethod().getName(), response);
                handleResponse(response, responseListener);
            }

            @Override
            public void serverNotFound(String response) {
                handleServerNotFound(response, responseListener);
            }
        });
    }

    /**
     * Lists the places for the given owner phone. The cache flag becomes ConnectionManager's third
     * constructor argument, and PlacesManager passes false.
     */
    public static void getPlaces(Context context, String owner, boolean cache, final ResponseListener responseListener) {
        Hashtable<String, String> params = new Hashtable<>();
        params.put(ServerConstants.TAG_PLACE_OWNER, owner);
        ConnectionManager connectionManager = new ConnectionManager(context, ServerConstants.URL_GET_PLACES, cache);
        connectionManager.performPOSTRequest(params, new ConnectionManager.ConnectionResponse() {
            @Override
            public void response(String response) {
                Log.e(getClass().getEnclosingMethod().getName(), response);
                handleResponse(response, responseListener);
            }

            @Override
            public void serverNotFound(String response) {
                handleServerNotFound(response, responseListener);
            }
        });
    }

    /**
     * Coordinates arrive already formatted as strings, and the caller's phone is sent under the
     * "owner" key. No place id is sent.
     */
    public static void addPlace(Context context, String title, String desc, String lat, String lon, String phone, boolean cache, final ResponseListener responseListener) {
        Hashtable<String, String> params = new Hashtable<>();
        params.put(ServerConstants.TAG_PLACE_TITLE, title);
        params.put(ServerConstants.TAG_PLACE_DESC, desc);
        params.put(ServerConstants.TAG_PLACE_LAT, lat);
        params.put(ServerConstants.TAG_PLACE_LON, lon);
        params.put(ServerConstants.TAG_PLACE_OWNER, phone);
        ConnectionManager connectionManager = new ConnectionManager(context, ServerConstants.URL_ADD_PLACE, cache);
        connectionManager.performPOSTRequest(params, new ConnectionManager.ConnectionResponse() {
            @Override
            public void response(String response) {
                Log.e(getClass().getEnclosingMethod().getName(), response);
                handleResponse(response, responseListener);
            }

            @Override
            public void serverNotFound(String response) {
                handleServerNotFound(response, responseListener);
            }
        });
    }

    /**
     * Sends the same five fields as addPlace to the removal endpoint, so the request identifies
     * the place only by those values.
     */
    public static void removePlace(Context context, String title, String desc, String lat, String lon, String phone, boolean cache, final ResponseListener responseListener) {
        Hashtable<String, String> params = new Hashtable<>();
        params.put(ServerConstants.TAG_PLACE_TITLE, title);
        params.put(ServerConstants.TAG_PLACE_DESC, desc);
        params.put(ServerConstants.TAG_PLACE_LAT, lat);
        params.put(ServerConstants.TAG_PLACE_LON, lon);
        params.put(ServerConstants.TAG_PLACE_OWNER, phone);
        ConnectionManager connectionManager = new ConnectionManager(context, ServerConstants.URL_REMOVE_PLACE, cache);
        connectionManager.performPOSTRequest(params, new ConnectionManager.ConnectionResponse() {
            @Override
            public void response(String response) {
                Log.e(getClass().getEnclosingMethod().getName(), response);
                handleResponse(response, responseListener);
            }

            @Override
            public void serverNotFound(String response) {
                handleServerNotFound(response, responseListener);
            }
        });
    }

    /**
     * Posts an empty parameter table and passes the raw reply to done without a success check, so
     * the listener must detect refusals itself.
     */
    public static void getAdsOptions(Context context, boolean cache, final ResponseListener responseListener) {
        Hashtable<String, String> params = new Hashtable<>();
        ConnectionManager connectionManager = new ConnectionManager(context, ServerConstants.URL_AD_OPTIONS, cache);
        connectionManager.performPOSTRequest(params, new ConnectionManager.ConnectionResponse() {
            @Override
            public void response(String response) {
                Log.e(getClass().getEnclosingMethod().getName(), response);
                responseListener.done(response);
            }

            @Override
            public void serverNotFound(String response) {
                handleServerNotFound(response, responseListener);
            }
        });
    }

    /**
     * The API key is appended directly to the shortener URL, and a JSON Content-Type header is set
     * before posting the long URL under "longUrl". The raw reply goes to done unchecked.
     */
    public static void getShortUrl(Context context, String apiKey, String longUrl, final ResponseListener responseListener) {
        String url = ServerConstants.URL_GOOGLE_SHORT_URL + apiKey;
        Hashtable<String, String> params = new Hashtable<>();
        params.put("longUrl", longUrl);
        Hashtable<String, String> headers = new Hashtable<>();
        headers.put("Content-Type", "application/json");
        ConnectionManager connectionManager = new ConnectionManager(context, url, true);
        connectionManager.setHeader(headers);
        connectionManager.performPOSTRequest(params, new ConnectionManager.ConnectionResponse() {
            @Override
            public void response(String response) {
                Log.e(getClass().getEnclosingMethod().getName(), response);
                responseListener.done(response);
            }

            @Override
            public void serverNotFound(String response) {
                handleServerNotFound(response, responseListener);
            }
        });
    }

    // GCM //

    public static void sendGCM(Context context, String friendGCM, int code, boolean notDelay) {
        // Shortest form: it passes no listener, uses GCM_TIME_UNLIMITED as the time, and sends a
        // payload that holds only the code.
        sendGCM(context, friendGCM, GCM_TIME_UNLIMITED, code, notDelay, null);
    }

    /**
     * Wraps the code in a new object, {"code": code}, before sending.
     */
    public static void sendGCM(Context context, String friendGCM, int time, int code, boolean notDelay, ResponseListener responseListener) {
        JSONObject data = new JSONObject();
        try {
            data.put(ServerConstants.TAG_CODE, code);
        } catch (JSONException e) {
        }
        sendGCM(context, friendGCM, time, data, notDelay, responseListener);
    }

    public static void sendGCM(Context context, String friendGCM, int time, JSONObject data, boolean notDelay, ResponseListener responseListener) {
        sendGCM(context, friendGCM, time, data, notDelay, false, responseListener);
    }

    /**
     * Adds the sender's phone under "phone" to the caller's own data object, so the object passed
     * in is changed. The listener gets the raw reply when its "success" reads as the integer 1.
     * With returnAnyway it is also called for other values, a missing key, unparsable replies and
     * an unreachable server. Example: {"success":0} reaches the listener only when returnAnyway is
     * true.
     */
    public static void sendGCM(Context context, String friendGCM, int time, JSONObject data, boolean notDelay, final boolean returnAnyway, final ResponseListener responseListener) {
        try {
            data.put(ServerConstants.TAG_PHONE, DataManager.getUserPhone(context));
        } catch (JSONException e) {
        }
        GCMManager.sendGCMRequest(context, friendGCM, data, time, notDelay, new ConnectionManager.ConnectionResponse() {
            @Override
            public void response(String response) {
                if (responseListener != null) {
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.getInt(ServerConstants.TAG_SUCCESS) == 1) {
                            responseListener.done(response);
                        } else if (returnAnyway) {
                            responseListener.done(response);
                        }
                    } catch (JSONException e) {
                        if (returnAnyway) {
                            responseListener.done(response);
                        }
                    }
                }
            }

            @Override
            public void serverNotFound(String response) {
                if (returnAnyway)
                    responseListener.done(response);
            }
        });
    }


    /**
     * Single callback for server results. After handleResponse, done receives the raw reply or
     * null. getAdsOptions, getShortUrl and sendGCM with returnAnyway pass the raw reply unchecked.
     */
    public interface ResponseListener {
        void done(String response);
    }

    /**
     * Adds error(), which receives the failure text when ConnectionManager reports that the server
     * is unreachable. Only listeners of this type are told about that case.
     */
    public interface ResponseListenerWithError extends ResponseListener {
        void error(String error);
    }

}
