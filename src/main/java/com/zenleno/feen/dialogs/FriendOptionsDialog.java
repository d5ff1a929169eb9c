/*
 * Shows a per-contact menu of friend actions and carries out the one picked. The constructor
 * starts from all six option indices, removes the cancel and request permission entries according
 * to the contact's permission fields, and shows the remaining labels through OptionsDialog.
 * OptionsDialog calls returnPosition with the tapped row, which is mapped back to an option index
 * through optionsArrayList. Every action first looks up the friend's GCM id with
 * FeenManager.getFriendGCM, then sends its request through ServerOperations or FeenManager, and
 * shows a toast once the server answers.
 */
package com.zenleno.feen.dialogs;

import android.app.Activity;

import com.zenleno.feen.R;
import com.zenleno.feen.tools.DataManager;
import com.zenleno.feen.tools.DialogManager;
import com.zenleno.feen.tools.FeenManager;
import com.zenleno.feen.tools.ServerConstants;
import com.zenleno.feen.tools.ServerOperations;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendOptionsDialog implements DialogManager.ConfirmChoice{

		/**
		 * These six indices point into the friend_list_menu string array, so their order has to
		 * match the order of that resource.
		 */
		private int getLocationButton = 0;
		private int startTrackingButton = 1;
		private int requestPermissionButton = 2;
		private int cancelPermissionButton = 3;
		private int askForLocationButton = 4;
		private int sendLocationButton = 5;
		
		private String[] choicesText;
		/**
		 * Holds the option indices still shown, in display order, so that a row position can be
		 * turned back into an option index.
		 */
		private ArrayList<Integer> optionsArrayList;
		
		private Activity activity;
		private JSONObject contactdata;
		/**
		 * code and time are fields, not locals, so the anonymous listeners read them when their
		 * callbacks run rather than at the moment of the tap.
		 */
		private int code;
		private int time;
		

		public FriendOptionsDialog(Activity activity, JSONObject contactdata) {
			this.activity = activity;
			this.contactdata = contactdata;
			//get options
			choicesText = activity.getResources().getStringArray(R.array.friend_list_menu);
			
			//get name from contact data
			String title = "";
			// If displayName is missing, the title stays empty and OptionsDialog puts the app name
			// in its place.
			try {
				title = contactdata.getString("displayName");
			} catch (JSONException e) {}
			
			
			//start with all six options:
			optionsArrayList = new ArrayList<Integer>();
			for (int i = 0; i < 6; i++) {
				optionsArrayList.add(i);
			}
			
			//check permission from contact and action accordingly
			boolean removeCancelPermission = false;
			// A missing or non-numeric permissionFrom counts the same as no permission, so the
			// cancel entry is hidden.
			try {
				removeCancelPermission = contactdata.getInt("permissionFrom") != 1;
			} catch (Exception e) {
				removeCancelPermission = true;
			}
			
			// The cast to Object makes ArrayList remove the element with this value, not the
			// element at this position.
			if (removeCancelPermission)
				optionsArrayList.remove((Object)cancelPermissionButton);
			
			// A missing permissionTo leaves the request entry in the list.
			try {
				if (contactdata.getInt("permissionTo") == 1)
					optionsArrayList.remove((Object)requestPermissionButton);
			} catch (Exception e) {}
			
			
			// Example: with permissionFrom missing and permissionTo equal to 1, the list becomes
			// [0,1,4,5], so four labels are shown.
			String [] choices = new String[optionsArrayList.size()];
			for (int i = 0 ; i < choices.length; i++) {
				choices[i] = choicesText[optionsArrayList.get(i)];
			}
			OptionsDialog.ShowChoiceDialogWithHelp(activity,
					title,
					choices,
					R.string.help_friend_options,
					this);
		}


		
		@Override
		public void returnPosition(int position) {
			// Following the example above, a tap on position 2 gives option 4, which is the ask
			// for location action.
			int option = optionsArrayList.get(position);
			code = 0;
			
			if (option == getLocationButton ||
				option == requestPermissionButton ||
				option == startTrackingButton) {
				
				time = 0;
				if (option == getLocationButton) {
					code = ServerConstants.TAG_CODE_GET_LOCATION;
					time = ServerOperations.GCM_TIME_SHORT;
				} else if (option == startTrackingButton) {
					code = ServerConstants.TAG_CODE_START_TRACKING;
					time = ServerOperations.GCM_TIME_SHORT;
				} else if (option == requestPermissionButton) {
					code = ServerConstants.TAG_CODE_REQUEST_PERMISSION;
					// A permission request uses the unlimited GCM time, while get location and
					// start tracking use the short time.
					time = ServerOperations.GCM_TIME_UNLIMITED;
				}

				// ready to send gcm
				FeenManager.getFriendGCM(activity, contactdata, new FeenManager.GCMListener() {

					@Override
					public void gotGCM(String gcm) {
						JSONObject msg = new JSONObject();
						try {
							msg.put("code", code);
							// The message carries this device's own GCM id under the key
							// friendGCM, next to the request code.
							msg.put("friendGCM", DataManager.getGCM(activity));
						} catch (JSONException e) {}

						ServerOperations.sendGCM(activity, gcm, time, msg, true, new ServerOperations.ResponseListener() {

							@Override
							public void done(String response) {
								dismiss();
								DialogManager.showToast(activity, R.string.msg_request_sent);
							}
						});

					}
				});
			} else if (option == startTrackingButton) {
				notAvaliable();
			} else if (option == cancelPermissionButton) {

				code = ServerConstants.TAG_CODE_CANCEL_PERMISSION;
				FeenManager.getFriendGCM(activity, contactdata, new FeenManager.GCMListener() {

					@Override
					public void gotGCM(String gcm) {
						String phone;
						try {
							// A missing phone throws before setPermission is called, and the catch
							// below drops the request without any message.
							phone = contactdata.getString("phone");
							ServerOperations.setPermission(activity, phone, gcm, code, new ServerOperations.ResponseListener() {

								@Override
								public void done(String response) {
									// The local from-me permission is cleared only after the
									// server responds.
									DataManager.setFromMePermission(activity, phone, 0);
									DialogManager.showToast(activity, R.string.msg_request_sent);
									dismiss();
								}
							});
						} catch (Exception e) {}
					}
				});

			} else if (option == askForLocationButton) {
				DialogManager.showInputDialog(activity,
						activity.getString(R.string.msg_ask_for_location_msg),
						new DialogManager.ConfirmInput() {
							
							@Override
							public void returnInput(final String text) {
								
								FeenManager.getFriendGCM(activity, contactdata, new FeenManager.GCMListener() {
									
									@Override
									public void gotGCM(String gcm) {
										JSONObject msg = new JSONObject();
						                try {
											msg.put("code", ServerConstants.TAG_CODE_ASK_FOR_LOCATION);
				                            // The text the user typed goes under msg, next to the
				                            // ask for location code.
				                            msg.put("msg", text);
				                        } catch (JSONException e) {}
										
											ServerOperations.sendGCM(activity, gcm, ServerOperations.GCM_TIME_SHORT, msg, true, new ServerOperations.ResponseListener() {
												
												@Override
												public void done(String response) {
													dismiss();
							                        DialogManager.showToast(activity, R.string.msg_request_sent);
												}
											});
										
									}
								});
							}
						});

				
			} else if (option == sendLocationButton) {
				
				FeenManager.getFriendGCM(activity, contactdata, new FeenManager.GCMListener() {
					
					@Override
					public void gotGCM(String gcm) {
						FeenManager.sendLocationOptions(activity, gcm, new ServerOperations.ResponseListener() {
							
							@Override
							public void done(String response) {
								DialogManager.showToast(activity, R.string.msg_place_sent);
								dismiss();
							}
						});
					}
				});
			}
			

		}
		
		private void notAvaliable() {
			DialogManager.showToast(activity, R.string.msg_not_available_now);
		}
		
		private void dismiss() {
		}

}
