/*
 * Coordinates the app's location-sharing flows between the user, the device and the server. A
 * friend's push token is resolved locally or fetched by phone number, then the user picks the
 * current location or a saved place, confirms a message, and the location is sent as a push
 * payload. Registration state is derived by comparing a stored SIM number with the device's and
 * gates the friend sync, which uploads cleaned contact numbers and saves the matched friends. Most
 * steps are asynchronous callbacks, and the static gettingFriends flag and progressDialog are
 * shared across calls.
 */
package com.zenleno.feen.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.util.Log;

import com.zenleno.feen.R;
import com.zenleno.feen.activities.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeenManager {
    /**
     * Set true just before the contact upload starts and back to false only after a successful
     * response has been saved and the contacts reloaded.
     */
    public static boolean gettingFriends = false;
    public static final int REG_REGISTERED = 1;
    public static final int REG_NOT_REGISTERED = 2;
    public static final int REG_NOT_SIM = 3;

    /**
     * Shared by all getMyLocation calls, so a newer progress dialog replaces the reference to an
     * older one.
     */
    private static ProgressDialog progressDialog;

    public interface GCMListener {
        void gotGCM(String gcm);
    }

    /**
     * Calls the listener at most once with the friend's token: synchronously when the friend
     * object already holds a non-empty "gcm", otherwise later from the server reply. A missing
     * "gcm" key leaves the empty default and falls through to the server lookup.
     */
    public static void getFriendGCM(Activity c, JSONObject friend, GCMListener listener) {
        String gcm = "";
        try {
            gcm = friend.getString("gcm");
        } catch (JSONException e) {

        }
        if (gcm.length() > 0) {
            listener.gotGCM(gcm);
            Log.e("gotLocalgcm", gcm);
        } else {
            try {
                // The server lookup is keyed by the friend's "phone" field; if that field is
                // missing, the catch below shows the not-ready dialog instead.
                ServerOperations.getFriendGCM(c, friend.getString("phone"), new ServerOperations.ResponseListener() {
                    @Override
                    public void done(String response) {
                        try {
                            // The token is trimmed before the length check, so a reply made only
                            // of whitespace counts as "not ready". A malformed reply is only
                            // logged, and the listener is never called.
                            String gcm = new JSONObject(response).getString("gcm").trim();
                            if (gcm.length() > 0) {
                                Log.e("gotServergcm", gcm);
                                listener.gotGCM(gcm);
                            } else {
                                DialogManager.showDialog(c, c.getString(R.string.msg_friend_not_ready));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                DialogManager.showDialog(c, c.getString(R.string.msg_friend_not_ready));
            }
        }
    }

    /**
     * Offers a two-entry choice: position 0 sends the current device location, position 1 lists
     * saved places. Any other position does nothing, and exceptions anywhere in the flow are
     * absorbed.
     */
    public static void sendLocationOptions(final Context c, final String gcm, final ServerOperations.ResponseListener responseListener) {
        DialogManager.showChoiceDialog(c, "", c.getResources().getStringArray(R.array.send_place_options), new DialogManager.ConfirmChoice() {
            @Override
            public void returnPosition(int position) {
                try {
                    if (position == 0) {
                        // The progress dialog is shown because a location fix can take time. The
                        // user may cancel it, which stops the lookup.
                        getMyLocation(c, true, new LocationManager.LocationListener() {
                            @Override
                            public void gotLocation(Location l) {
                                sendLocationMSG(c, "", gcm, l, responseListener);
                            }
                        });
                    } else if (position == 1) {
                        final JSONArray places = PlacesManager.getMyPlaces(c);
                        if (places.length() > 0) {

                            String title = c.getString(R.string.button_places);
                            String[] placesArray = new String[places.length()];
                            // Entries are built in the same order as the places array, so the
                            // position returned by the next dialog indexes straight back into
                            // places.
                            for (int i = 0; i < placesArray.length; i++) {
                                JSONObject place = places.getJSONObject(i);
                                placesArray[i] = place.getString("title") + "\n\r" + place.getString("details");
                            }
                            DialogManager.showChoiceDialog(c, title, placesArray, new DialogManager.ConfirmChoice() {
                                @Override
                                public void returnPosition(int position) {
                                    try {
                                        JSONObject place = places.getJSONObject(position);
                                        Location l = new Location("place");
                                        l.setLatitude(place.getDouble("lat"));
                                        l.setLongitude(place.getDouble("lon"));
                                        sendLocationMSG(c, place.getString("title"), gcm, l, responseListener);

                                    } catch (Exception e) {
                                    }
                                }
                            });

                        } else {
                            DialogManager.showToast(c, R.string.msg_no_places_msg);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Prefills the input with desc, which is a place title or an empty string, and sends whatever
     * text the user confirms. responseListener is called without a null check, so callers must
     * pass one.
     */
    public static void sendLocationMSG(final Context c, String desc, final String gcm, final Location l, final ServerOperations.ResponseListener responseListener) {
        String title = c.getString(R.string.msg_location_desc);
        DialogManager.showInputDialog(c, title, desc, new DialogManager.ConfirmInput() {
            @Override
            public void returnInput(String msg) {
                sendLocation(c, ServerConstants.TAG_CODE_SEND_LOCATION, gcm, l, msg, true, new ServerOperations.ResponseListener() {
                    @Override
                    public void done(String response) {
                        DialogManager.showToast(c, R.string.msg_location_sent);
                        responseListener.done(response);
                    }
                });
            }
        });
    }

    /**
     * Does nothing unless isRegistered returns REG_REGISTERED; in that case the flag is not set
     * and no callback reaches the activity.
     */
    public static void getServerFriends(final MainActivity activity) {
        final Context c = activity.getApplicationContext();
        if (isRegistered(c) == FeenManager.REG_REGISTERED) {
            gettingFriends = true;
            // Each phone number is normalised with cleanNumber before upload, so the server
            // receives a JSON array string of cleaned numbers.
            ArrayList<ContactsManager.PhoneContactInfo> numbers = ContactsManager.getAllPhoneContacts(c, false);
            JSONArray contactsPhones = new JSONArray();
            for (int i = 0; i < numbers.size(); i++) {
                String newNumber = ContactsManager.cleanNumber(numbers.get(i).contactNumber);
                contactsPhones.put(newNumber);
            }
            ServerOperations.getContacts(c, contactsPhones.toString(), new ServerOperations.ResponseListenerWithError() {
                @Override
                public void done(String response) {
                    try {
                        JSONArray contacts = new JSONObject(response).getJSONArray("contacts");
                        JSONObject serverContacts = new JSONObject();
                        // Each returned contact gets a local display name found by its
                        // "shortPhone" and is stored under its "phone" key. Two entries with the
                        // same phone leave only the later one.
                        for (int i = 0; i < contacts.length(); i++) {
                            String contactName = ContactsManager.getContactDisplayNameByNumber(c, contacts.getJSONObject(i).getString("shortPhone"));
                            contacts.getJSONObject(i).put("displayName", contactName);
                            serverContacts.put(contacts.getJSONObject(i).getString("phone"), contacts.getJSONObject(i));
                        }
                        DataManager.saveFriends(c, serverContacts);
                        activity.loadContacts(true);
                        gettingFriends = false;
                    } catch (Exception e) {
                        Log.e("Error", "Error:" + e.toString());
                        activity.cancelLoadContacts();
                    }
                }

                @Override
                public void error(String errorMsg) {
                    activity.cancelLoadContacts();
                }
            });
        }
    }

    /**
     * Returns true only for REG_REGISTERED. Both failure codes are numerically greater (2 and 3),
     * so either one shows its toast and yields false.
     */
    public static boolean isRegisteredWithMsg(Context c) {
        int reg = isRegistered(c);
        if (reg > REG_REGISTERED) {
            showRegMsg(c, reg);
            return false;
        } else
            return true;
    }

    /**
     * When the stored SIM number is empty or matches the device's, the result depends on the saved
     * "user set" flag. On a mismatch the flag is cleared first, so re-registration is needed even
     * if the original SIM returns.
     */
    public static int isRegistered(Context c) {
        String myNewSimNo = DataManager.getUserSimNo(c);
        Log.e("Sim No", "new:" + myNewSimNo + " - Saved:" + DeviceManager.getSimNo(c));
        if (myNewSimNo.length() == 0 || myNewSimNo.equals(DeviceManager.getSimNo(c))) {
            if (DataManager.getUserSetData(c)) {
                return REG_REGISTERED;
            } else {
                return REG_NOT_REGISTERED;
            }
        } else {
            DataManager.setUserSetData(c, false);
            return REG_NOT_SIM;
        }
    }

    /**
     * Only the two failure codes produce a toast; REG_REGISTERED or any other value shows nothing.
     */
    public static void showRegMsg(Context c, int reg) {
        if (reg == REG_NOT_REGISTERED) {
            DialogManager.showToast(c, R.string.msg_register_first);
        } else if (reg == REG_NOT_SIM) {
            DialogManager.showToast(c, R.string.msg_changed_sim);
        }
    }

    public static void invite(Context c) {
        ShareManager.shareText(c, c.getString(R.string.msg_invite));
    }

    /**
     * A new LocationManager is created per call, and the cancel listener captures it so cancelling
     * the dialog stops that lookup.
     */
    public static void getMyLocation(final Context c, boolean showProgress, final LocationManager.LocationListener locationResponse) {
        final LocationManager locationManager = new LocationManager(c);
        if (showProgress) {
            progressDialog = ProgressDialog.show(c, c.getString(R.string.msg_getting_location),
                    c.getString(R.string.msg_please_wait), false,
                    true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            locationManager.stop();
                        }
                    });
        }

        locationManager.getLocation(new LocationManager.LocationListener() {
            @Override
            public void gotLocation(Location l) {
                try {
                    // Dismissal is wrapped so that, when no dialog was shown in this call or it
                    // was already closed, the failure does not prevent the result from being
                    // delivered.
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
                locationResponse.gotLocation(l);
            }
        });
    }

    /**
     * Convenience form that sends no message text.
     */
    public static void sendLocation(final Context c, final int code, final String gcm, final Location location, boolean showProgress, final ServerOperations.ResponseListener responseListener) {
        sendLocation(c, code, gcm, location, null, showProgress, responseListener);
    }

    /**
     * With a location, sends its coordinates, accuracy, speed and time with the optional message.
     * Without one, only the internal-request code gets a reply, carrying a "no location found"
     * code; any other code just shows a toast. responseListener may be null here.
     */
    public static void sendLocation(final Context c, int code, final String gcm, final Location location, String msg, boolean showProgress, final ServerOperations.ResponseListener responseListener) {
        Log.e("send location", location + " - " + code);
        JSONObject sentGCM = new JSONObject();
        if (location != null) {
            try {
                // code 104 is sent as 4 when a location is available, and answered with 12 when not
                int realCode = code;
                if (code == ServerConstants.TAG_CODE_ACCEPT_GET_INTERNAL_LOCATION_REQUEST)
                    realCode = ServerConstants.TAG_CODE_ACCEPT_GET_LOCATION_REQUEST;

                sentGCM.put("code", realCode);
                if (location != null) {
                    JSONObject loc = new JSONObject();
                    loc.put("lat", location.getLatitude());
                    loc.put("lon", location.getLongitude());
                    loc.put("accuracy", location.getAccuracy());
                    loc.put("speed", location.getSpeed());
                    loc.put("locTime", location.getTime());
                    sentGCM.put("location", loc);
                }
                if (msg != null)
                    sentGCM.put("msg", msg);

                ServerOperations.sendGCM(c, gcm, ServerOperations.GCM_TIME_SHORT, sentGCM, showProgress, new ServerOperations.ResponseListener() {
                    @Override
                    public void done(String response) {
                        if (responseListener != null)
                            responseListener.done(response);
                    }
                });
            } catch (JSONException e) {
                Log.e("sendBGLocation", e.toString());
            }
        } else {
            if (code == ServerConstants.TAG_CODE_ACCEPT_GET_INTERNAL_LOCATION_REQUEST) {
                try {
                    sentGCM.put("code", ServerConstants.TAG_CODE_NO_LOCATION_FOUND);
                } catch (JSONException e) {
                }
                ServerOperations.sendGCM(c, gcm, ServerOperations.GCM_TIME_SHORT, sentGCM, showProgress, new ServerOperations.ResponseListener() {
                    @Override
                    public void done(String response) {
                        if (responseListener != null)
                            responseListener.done(response);
                    }
                });
            } else {
                DialogManager.showToast(c, R.string.msg_cant_get_location);
            }
        }
    }
}
