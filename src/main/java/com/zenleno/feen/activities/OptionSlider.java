/*
 * Manages one sliding panel whose content area shows, one at a time, a registration form, a
 * friends list or a places list. Each load method inflates its layout through addView, which first
 * clears whatever the panel held. setOpenSlider then shows or hides the panel. The load methods
 * set showFriends or showplaces on MainActivity and show its refresh or add-location control;
 * setOpenSlider(false) clears both flags and hides both controls. Friend and place rows come from
 * locally saved JSON arrays, and taps on them lead to dialogs and server calls.
 */
package com.zenleno.feen.activities;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenleno.feen.R;
import com.zenleno.feen.dialogs.FriendOptionsDialog;
import com.zenleno.feen.dialogs.OptionsDialog;
import com.zenleno.feen.tools.CountriesCodesManager;
import com.zenleno.feen.tools.DataManager;
import com.zenleno.feen.tools.DialogManager;
import com.zenleno.feen.tools.FeenManager;
import com.zenleno.feen.tools.HelpManager;
import com.zenleno.feen.tools.LocationManager;
import com.zenleno.feen.tools.PlacesManager;
import com.zenleno.feen.tools.ServerConstants;
import com.zenleno.feen.tools.ServerOperations;
import com.zenleno.feen.uicomponents.ListAdaptor;
import com.zenleno.feen.uicomponents.Panel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the panel's listener, so the panel's open and close events reach the
 * callbacks at the end of the class.
 */
public class OptionSlider implements Panel.OnPanelListener {
    private MainActivity activity;
    private LinearLayout contentLayout;
    private Panel optionsPanel;
    private Context context;
    /**
     * Shared between the OK click handler and the later confirm callback. phone is read raw on
     * each click and only gets its country prefix once the user confirms.
     */
    private String name, phone;

    /**
     * Looks up views on the activity, so it must be built after the activity's layout that holds
     * optionsPanel and optionsPanelContent has been set.
     */
    public OptionSlider(MainActivity activity) {
        this.activity = activity;
        context = activity.getApplicationContext();
        contentLayout = activity.findViewById(R.id.optionsPanelContent);
        optionsPanel = activity.findViewById(R.id.optionsPanel);
        optionsPanel.setOnPanelListener(this);
    }


    /**
     * Passing true makes a successful registration go straight on to the friends list instead of
     * just closing the slider.
     */
    public void showFriends() {
        if (FeenManager.isRegisteredWithMsg(context)) {
            addFriendsSlider();
        } else
            addRegisterSlider(true);
    }

    // register slider
    public void addRegisterSlider(final boolean fromFriends) {
        // Replaces the current panel content, so the form's view lookups below must use this
        // returned view.
        final View view = addView(R.layout.slider_register);

        final TextView countryCodeTextView = view.findViewById(R.id.slider_register_country_code_testView);
        final Spinner spinner = view.findViewById(R.id.slider_register_countries_spinner);
        // The spinner is filled here, and each selection rewrites the prefix label that is later
        // joined to the phone number.
        CountriesCodesManager.getCountriesCodes(context, spinner, new CountriesCodesManager.OnCountrySelected() {
            @Override
            public void selected(String code) {
                countryCodeTextView.setText("+" + code);
            }
        });
        // The name and phone fields are read on every click, so a refused attempt can be corrected
        // and sent again without stale values.
        Button optionBtn = view.findViewById(R.id.slider_register_ok_button);
        optionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText nameTxt = view.findViewById(R.id.slider_register_name_editText);
                EditText phoneTxt = view.findViewById(R.id.slider_register_phone_editText);
                name = nameTxt.getText().toString();
                phone = phoneTxt.getText().toString();

                // Only empty fields are rejected; a name or phone of spaces passes this check.
                if (name.length() == 0 || phone.length() == 0)
                    DialogManager.showDialog(activity, context.getString(R.string.msg_incomplete_data));
                else {
                    DialogManager.showHTMLConfirmDialog(activity, context.getString(R.string.app_name), context.getString(R.string.msg_check_sending_contact), new DialogManager.Confirm() {
                        @Override
                        public void ok() {
                            // The label text becomes the prefix: a label of "+20" and an entry of
                            // "01001234567" give "+2001001234567".
                            phone = countryCodeTextView.getText().toString() + phone;
                            // Drops a leading zero typed after code 20: "+2001001234567" becomes
                            // "+201001234567". String.replace changes every occurrence, not only
                            // the first.
                            phone = phone.replace("+200", "+20");
                            ServerOperations.sendUserData(activity, name, phone, new ServerOperations.ResponseListener() {
                                @Override
                                public void done(String txt) {
                                    if (txt == null) {
                                        // the server refused: the form stays open to try again
                                        DialogManager.showDialog(activity, context.getString(R.string.msg_register_failed));
                                        return;
                                    }
                                    // Reached only on a non-null reply. The saved places are
                                    // synced, then the next step depends on the flag given when
                                    // the form was opened.
                                    PlacesManager.SyncPlaces(context);
                                    if (fromFriends)
                                        loadFriends(true);
                                    else
                                        setOpenSlider(false);
                                    // Runs on both branches so the activity's profile reflects the
                                    // newly sent name and phone.
                                    activity.loadProfileData();
                                }
                            });
                        }
                    });
                }


            }
        });
        // The panel opens right away; the server callbacks above run later, after the user acts.
        setOpenSlider(true);
    }

    // friends slider
    public void addFriendsSlider() {
        // Works as a toggle: a second tap while the panel is open closes it instead of reloading.
        if (isSliderOpened()) {
            setOpenSlider(false);
        } else {
            loadFriends(false);
            setOpenSlider(true);
        }
    }

    /**
     * Uses the two-argument form with showInvite false, so a refresh fetches from the server
     * rather than offering an invite.
     */
    public void loadFriends(boolean forceRefresh) {
        loadFriends(forceRefresh, false);
    }

    /**
     * Always inflates a fresh friends layout, so any list shown before is discarded.
     */
    public void loadFriends(boolean forceRefresh, boolean showInvite) {
        activity.showRefresh();
        activity.showFriends = true;
        final View view = addView(R.layout.slider_friends);
        final JSONArray friends = DataManager.getSavedFriendsAr(context);
        Log.e("oldFriends", friends.toString());
        // Both status layouts start hidden; at most one of them is made visible below, depending
        // on the branch taken.
        view.findViewById(R.id.slider_friends_loading_layout).setVisibility(View.GONE);
        view.findViewById(R.id.slider_friends_invite_layout).setVisibility(View.GONE);
        // Saved data is used only when a refresh is not forced and at least one friend is saved;
        // otherwise the list stays unfilled.
        if (forceRefresh || friends.length() == 0) {

            // With showInvite the panel shows only the invite button and asks the server for
            // nothing.
            if (showInvite) {
                view.findViewById(R.id.slider_friends_invite_layout).setVisibility(View.VISIBLE);
                View inviteButton = view.findViewById(R.id.slider_friends_invite_button);
                inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FeenManager.invite(activity);
                    }
                });
            } else {
                // The fetch is started and the loading layout shown; this call does not fill the
                // list view.
                FeenManager.getServerFriends(activity);
                view.findViewById(R.id.slider_friends_loading_layout).setVisibility(View.VISIBLE);
            }
        } else {
            ListView listView = view.findViewById(R.id.slider_friends_listView);
            // The Object array only gives the adapter its row count; its entries stay null and
            // fillData reads the row from the JSON array by position.
            listView.setAdapter(new ListAdaptor(activity, new Object[friends.length()], R.layout.list_item_friends, new ListAdaptor.ListAdaptorListener() {
                @Override
                public void fillData(int pos, Object obj, View retView) {
                    try {
                        JSONObject friend = friends.getJSONObject(pos);
                        ((TextView) retView.findViewById(R.id.list_item_title_textView)).setText(friend.getString("displayName"));
                        ((TextView) retView.findViewById(R.id.list_item_desc_textView)).setText(friend.getString("shortPhone"));
                        ImageView imageFrom = retView.findViewById(R.id.list_item_from_imageView);
                        ImageView imageTo = retView.findViewById(R.id.list_item_to_imageView);
                        // A value of exactly 1 gives a green arrow; any other number gives red. A
                        // row missing a key throws, and the catch leaves that row partly filled.
                        if (friend.getInt("permissionFrom") == 1)
                            imageFrom.setImageResource(R.drawable.arrow_green_up);
                        else
                            imageFrom.setImageResource(R.drawable.arrow_red_up);
                        if (friend.getInt("permissionTo") == 1)
                            imageTo.setImageResource(R.drawable.arrow_green_down);
                        else
                            imageTo.setImageResource(R.drawable.arrow_red_down);


                    } catch (JSONException ex) {
                    }
                }

                @Override
                public void response(int pos) {

                }
            }));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View view, int pos, long l) {
                    // Positions outside the saved array are ignored, so getJSONObject is only
                    // called with a valid index.
                    if (pos >= 0 && pos < friends.length())
                        try {
                            // The slider closes before the friend's dialog opens, and that closing
                            // also clears the friends flag on the activity.
                            setOpenSlider(false);
                            new FriendOptionsDialog(activity, friends.getJSONObject(pos));
                        } catch (JSONException ex) {
                        }
                }
            });

            // Reached only when the saved list is shown, not while loading or inviting;
            // stopFriendsHelp is called right after the help dialog is shown.
            if (HelpManager.showFriendsHelp(context)) {
                HelpManager.showHelpDetailsDialog(activity, R.string.help_friends_list);
                HelpManager.stopFriendsHelp(context);
            }
        }


    }

    // Places slider

    public void addPlacesSlider() {
        // Toggles the same way as addFriendsSlider: closes if open, otherwise loads places and
        // opens.
        if (isSliderOpened()) {
            setOpenSlider(false);
        } else {
            loadPlaces();
            setOpenSlider(true);
        }
    }

    /**
     * Shows the activity's add-current-location control and marks places as the visible list.
     */
    public void loadPlaces() {
        activity.showAddCurrentLocation();
        activity.showplaces = true;
        final View view = addView(R.layout.slider_places);
        view.findViewById(R.id.slider_no_places_layout).setVisibility(View.GONE);
        view.findViewById(R.id.slider_places_loading_layout).setVisibility(View.VISIBLE);
        // getMyPlaces returns the array directly, so the loading layout is hidden again within
        // this same call.
        final JSONArray places = PlacesManager.getMyPlaces(context);
        view.findViewById(R.id.slider_places_loading_layout).setVisibility(View.GONE);

        // An empty array shows the no-places message and leaves the list view without an adapter.
        if (places.length() == 0) {
            view.findViewById(R.id.slider_no_places_layout).setVisibility(View.VISIBLE);
        } else {
            ListView listView = view.findViewById(R.id.slider_places_listView);
            listView.setAdapter(new ListAdaptor(activity, new Object[places.length()], R.layout.list_item_places, new ListAdaptor.ListAdaptorListener() {
                @Override
                public void fillData(int pos, Object obj, View retView) {


                    try {
                        JSONObject place = places.getJSONObject(pos);
                        ((TextView) retView.findViewById(R.id.list_item_title_textView)).setText(place.getString("title"));
                        ((TextView) retView.findViewById(R.id.list_item_desc_textView)).setText(place.getString("details"));
                    } catch (JSONException ex) {
                    }
                }

                @Override
                public void response(int pos) {

                }
            }));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View view, int pos, long l) {
                    if (pos >= 0 && pos < places.length())
                        try {
                            final JSONObject place = places.getJSONObject(pos);
                            final String placeName = place.getString("title");

                            // The chosen index maps by order to the place_list_menu entries: 0
                            // adds the place location, 1 sends it to friends, 2 removes it, 3
                            // opens it in Google Maps. Reordering that array changes which action
                            // runs.
                            OptionsDialog.ShowChoiceDialogWithHelp(activity, place.getString("title"), activity.getResources().getStringArray(R.array.place_list_menu), R.string.help_place_options, new DialogManager.ConfirmChoice() {

                                @Override
                                public void returnPosition(int pos) {
                                    if (pos == 0) {
                                        activity.addPlaceLocation(place.toString());
                                    } else if (pos == 1) {
                                        // Friends are read at the moment of choice, so the dialog
                                        // reflects the currently saved list, not the one present
                                        // when the places slider opened.
                                        final JSONArray friends = DataManager.getSavedFriendsAr(context);
                                        // Entries whose JSON fails to read stay null. Index i
                                        // still matches friends, which lets the indices picked in
                                        // the dialog below map back correctly.
                                        String[] currentFriends = new String[friends.length()];
                                        for (int i = 0; i < friends.length(); i++) {
                                            try {
                                                JSONObject friendData = friends.getJSONObject(i);
                                                String friendName = friendData.getString("displayName");
                                                String phone = friendData.getString("shortPhone");
                                                currentFriends[i] = friendName + "\n\r" + phone;
                                            } catch (Exception ex) {
                                            }
                                        }

                                        DialogManager.showMultipleCloiceDialog(activity, placeName, currentFriends, new DialogManager.ConfirmChoices() {

                                            @Override
                                            public void returnpositions(final ArrayList<Integer> indecies) {
                                                // Picking nobody ends the flow; the description
                                                // prompt appears only for a non-empty selection,
                                                // prefilled with the place name.
                                                if (indecies.size() > 0)
                                                    DialogManager.showInputDialog(activity, context.getString(R.string.msg_location_desc), placeName, new DialogManager.ConfirmInput() {
                                                        @Override
                                                        public void returnInput(final String str) {
                                                            // Each selected friend is handled on its own: their
                                                            // GCM id is fetched first, then the place's lat and
                                                            // lon are sent with the entered description. A
                                                            // failure for one friend is logged and the loop
                                                            // moves on to the next.
                                                            for (int i = 0; i < indecies.size(); i++) {
                                                                try {
                                                                    JSONObject contactData = friends.getJSONObject(indecies.get(i));
                                                                    final String contactName = contactData.getString("displayName");
                                                                    FeenManager.getFriendGCM(activity, contactData, new FeenManager.GCMListener() {
                                                                        @Override
                                                                        public void gotGCM(String to) {
                                                                            try {
                                                                                // The provider string only labels the Location; the
                                                                                // coordinates are filled in from the saved place.
                                                                                Location location = new Location("place");
                                                                                location.setLatitude(place.getDouble("lat"));
                                                                                location.setLongitude(place.getDouble("lon"));
                                                                                FeenManager.sendLocation(context, ServerConstants.TAG_CODE_SEND_LOCATION, to, location, str, true, new ServerOperations.ResponseListener() {
                                                                                    @Override
                                                                                    public void done(String txt) {
                                                                                        // The toast appears whenever the send callback
                                                                                        // fires, whatever the reply text is, naming the
                                                                                        // friend it was sent to.
                                                                                        DialogManager.showToast(context, context.getString(R.string.msg_place_sent) + ":" + contactName);
                                                                                    }
                                                                                });
                                                                            } catch (Exception ex1) {
                                                                                Log.e("Send to friends", "Error1:" + ex1);
                                                                            }
                                                                        }
                                                                    });
                                                                } catch (JSONException ex) {
                                                                    Log.e("Send to friends", "Error1:" + ex);
                                                                }
                                                            }

                                                        }
                                                    });

                                            }
                                        });


                                    } else if (pos == 2) {
                                        DialogManager.showConfirmDialog(activity, context.getString(R.string.msg_confirm_remove_place) + ":" + placeName, new DialogManager.Confirm() {

                                            @Override
                                            public void ok() {
                                                try {
                                                    // Removal uses the place's id field; this step does
                                                    // not rebuild the list view.
                                                    PlacesManager.removePlace(context, place.getInt("id"));
                                                    DialogManager.showToast(context, R.string.msg_place_removed);
                                                } catch (JSONException ex1) {
                                                }

                                            }
                                        });

                                    } else if (pos == 3) {
                                        try {
                                            LocationManager.showOnGoogleMaps(activity, place.getDouble("lat"), place.getDouble("lon"));
                                        } catch (JSONException ex1) {
                                            Log.e("showOnGoogleMaps", ex1.toString());
                                        }
                                    }
                                }
                            });
                            // Runs as soon as the options dialog is shown, before the user picks
                            // anything, so the slider is already closed when an action runs.
                            setOpenSlider(false);

                        } catch (JSONException ex) {
                        }
                }
            });
        }

        // Placed outside the empty check, so places help can also appear over the no-places
        // message.
        if (HelpManager.showPlacesHelp(context)) {
            HelpManager.showHelpDetailsDialog(activity, R.string.help_places_list);
            HelpManager.stopPlacesHelp(context);
        }
    }

    /**
     * Removing all children first keeps exactly one content view in the panel. Inflating with a
     * null parent ignores the root's layout attributes, so addView gives it LinearLayout defaults.
     */
    private View addView(int id) {
        contentLayout.removeAllViews();
        View view = LayoutInflater.from(activity).inflate(id, null);
        contentLayout.addView(view);
        return view;
    }

    public boolean isSliderOpened() {
        return optionsPanel.isOpen();
    }

    /**
     * Only closing touches the activity: both list flags are cleared and both extra controls are
     * hidden. Opening leaves them as the load methods set them, so those methods must run before
     * opening.
     */
    public void setOpenSlider(boolean isOpen) {
        optionsPanel.setOpen(isOpen, true);
        if (!isOpen) {
            activity.showFriends = false;
            activity.showplaces = false;
            activity.hideRefresh();
            activity.hideAddCurrentLocation();
            activity.closeSliderAnim();
        }
    }


    /**
     * Called when the panel reports it closed; it hides the activity's refresh and add-location
     * controls and runs the close animation, like setOpenSlider(false), but leaves showFriends and
     * showplaces as they are.
     */
    @Override
    public void onPanelClosed(Panel arg0) {
        activity.closeSliderAnim();
        activity.hideRefresh();
        activity.hideAddCurrentLocation();
        optionsPanel.setOpen(false, true);
    }

    /**
     * Nothing is needed here because the load methods set content and flags before they open the
     * panel.
     */
    @Override
    public void onPanelOpened(Panel arg0) {
    }

}
