/*
 * Shows a small dialog-style screen for one incoming message about a friend. onCreate reads an
 * integer "code", a notification id and a "friend" JSON string from the launching intent, pulls
 * out the friend's name and gcm value, and then calls the one add...Layout method that matches the
 * code. Each layout method sets the body text and appends buttons through addButton. Its handlers
 * reply to the friend (sendGCM, sendLocationGCM, ServerOperations.setPermission, FeenManager),
 * open the map through showFriendLocation, showPlaceLocation or MainActivity, or just close. Most
 * handlers finish through exit, which also clears the matching notification. The fields are filled
 * once in onCreate and read later by the click handlers.
 */
package com.zenleno.feen.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenleno.feen.R;
import com.zenleno.feen.tools.DataManager;
import com.zenleno.feen.tools.DialogManager;
import com.zenleno.feen.tools.FeenManager;
import com.zenleno.feen.tools.LocationManager;
import com.zenleno.feen.tools.PlacesManager;
import com.zenleno.feen.tools.ServerConstants;
import com.zenleno.feen.tools.ServerOperations;
import com.zenleno.feen.tracking.TrackingManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestActivity extends Activity {

	private TextView bodyTextView;
	/**
	 * gcm is the recipient value passed to every ServerOperations and FeenManager reply. Both
	 * fields stay null if the friend JSON lacks them or fails to parse.
	 */
	private String gcm,friendName;
	private LinearLayout buttonsLinearLayout;
	/**
	 * Defaults to 0 when the extra is missing; exit passes it to DialogManager.removeNotification.
	 */
	private int notificationID;
	/**
	 * The raw friend JSON is kept rather than parsed fields, so the phone can be reparsed on click
	 * and the whole string forwarded to MainActivity and TrackingManager.
	 */
	private String friend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The missing title and transparent window background make the layout float over whatever
		// is beneath it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.activity_request);
		// A missing code becomes 0; a code matching none of the constants below adds no body text
		// and no buttons.
		int code = getIntent().getIntExtra("code",0);
		notificationID = getIntent().getIntExtra("notificationID",0);
		TextView titleTextView = findViewById(R.id.request_title_textView);
		bodyTextView = findViewById(R.id.request_desc_textView);
		buttonsLinearLayout = findViewById(R.id.request_buttons_layout);
		friend = getIntent().getStringExtra("friend");
		// Every failure here is swallowed, and fields set before the failing key keep their
		// values. For example, if "gcm" is missing, the title and friendName are already set but
		// gcm stays null.
		try {
			JSONObject friendJsonObject = new JSONObject(friend);
			friendName = friendJsonObject.getString("displayName");
			titleTextView.setText(friendName+"\n"+friendJsonObject.getString("shortPhone"));
			gcm = friendJsonObject.getString("gcm");
		} catch (Exception e) {}
		// Exactly one branch runs, because the codes are compared in sequence with else-if.
		if(code==ServerConstants.TAG_CODE_GET_LOCATION)
			addGetLocationLayout();
		else if(code==ServerConstants.TAG_CODE_ACCEPT_GET_LOCATION_REQUEST)
			addAcceptLocationLayout();
		else if(code==ServerConstants.TAG_CODE_REJECT_GET_LOCATION_REQUEST)
			addRejectLocationLayout();
		else if(code==ServerConstants.TAG_CODE_REQUEST_PERMISSION)
			addRequestPermissionLayout();
		else if(code==ServerConstants.TAG_CODE_ACCEPT_PERMISSION)
			addAcceptPermissionLayout();
		else if(code==ServerConstants.TAG_CODE_REJECT_PERMISSION)
			addRejectPermissionLayout();
		else if(code==ServerConstants.TAG_CODE_CANCEL_PERMISSION)
			addCancelPermissionLayout();
		else if(code == ServerConstants.TAG_CODE_ASK_FOR_LOCATION)
			addAskForLocationLayout();
		else if(code == ServerConstants.TAG_CODE_SEND_LOCATION)
			addSendLocationLayout();
		else if(code == ServerConstants.TAG_CODE_NO_LOCATION_FOUND)
			addNoLocationLayout();
		else if(code == ServerConstants.TAG_CODE_START_TRACKING)
			addStartTrackingLayout();
		else if(code == ServerConstants.TAG_CODE_ACCEPT_TRACKING_REQUEST)
			addAcceptTrackingLayout();
		else if(code == ServerConstants.TAG_CODE_REJECT_TRACKING_REQUEST)
			addRejectTrackingLayout();
		else if(code == ServerConstants.TAG_CODE_REQUEST_CANCEL_TRACKING)
			addRequestCancelTrackingLayout();
		else if(code == ServerConstants.TAG_CODE_CANCEL_TRACKING_REQUEST)
			addCancelTrackingLayout();
	}

	private void addNoLocationLayout() {
		bodyTextView.setText(getString(R.string.msg_no_friend_location));
		addButton(R.string.button_ok, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
			}
		});
	}
	
	/**
	 * Expects a "location" extra holding JSON with "lat" and "lon", plus a "msg" extra for the
	 * body.
	 */
	private void addSendLocationLayout() {
		String body = getIntent().getStringExtra("msg");
		bodyTextView.setText(body);

		try {
			String location = getIntent().getStringExtra("location");
			JSONObject locationJsonObject = new JSONObject(location);
			double lat = locationJsonObject.getDouble("lat");
			double lon = locationJsonObject.getDouble("lon");

			String title = friendName!=null&&friendName.length()>0?friendName:body;

			// The show-location button is added only if everything above parses, but the cancel
			// button below is always added.
			final JSONObject placeJsonObject = new JSONObject();
			placeJsonObject.put("id", PlacesManager.getPlaceID(getApplicationContext()));
			placeJsonObject.put("lat",lat);
			placeJsonObject.put("lon",lon);
			placeJsonObject.put("title",title);
			placeJsonObject.put("details",body);

			addButton(R.string.button_show_location, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showPlaceLocation(placeJsonObject.toString());
					exit();
				}
			});

		} catch (Exception e) {}

		addButton(R.string.button_cancel, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
			}
		});
	}
	
	private void addAskForLocationLayout() {
		String body = getIntent().getStringExtra("msg");
		bodyTextView.setText(body);
		addButton(R.string.button_replay_with_location, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The screen stays open until the server response arrives, and only the listener
				// calls exit.
				FeenManager.sendLocationOptions(RequestActivity.this, gcm,new ServerOperations.ResponseListener() {
					
					@Override
					public void done(String response) {
						exit();
					}
				});
				
			}
		});
		addButton(R.string.button_cancel, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
			}
		});
	}

	private void addCancelPermissionLayout() {
		bodyTextView.setText(getString(R.string.msg_cancel_permission));
		addButton(R.string.button_ok, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
			}
		});
	}

	private void addRejectPermissionLayout() {
		bodyTextView.setText(getString(R.string.msg_reject_permission));
		addButton(R.string.button_ok, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		
	}

	private void addAcceptPermissionLayout() {
		bodyTextView.setText(getString(R.string.msg_accept_permission));
		addButton(R.string.button_ok, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		
	}

	/**
	 * The friend asks for permission. Accepting grants it on the server first and records it
	 * locally only once the server responds.
	 */
	private void addRequestPermissionLayout() {
		bodyTextView.setText(getString(R.string.msg_request_permission));
		addButton(R.string.button_accept, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// The phone number is not kept in a field, so it is parsed again from the
					// friend JSON on each click.
					JSONObject jsonObject = new JSONObject(friend);
					final String phone = jsonObject.getString("phone");
					ServerOperations.setPermission(RequestActivity.this, phone,gcm,ServerConstants.TAG_CODE_ACCEPT_PERMISSION,new ServerOperations.ResponseListener() {
						
						@Override
						public void done(String response) {
							// add friend to permission lists.
							DataManager.setFromMePermission(getApplicationContext(), phone, 1);
							DialogManager.showToast(getApplicationContext(), R.string.msg_response_sent);
							exit();
						}
					});
					
				} catch (JSONException e) {
					// On a parse error the failure is only logged and the screen stays open.
					Log.e("REQUEST_PERMISSION",e.toString());
				}
			}
		});
		addButton(R.string.button_reject, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendGCM(ServerConstants.TAG_CODE_REJECT_PERMISSION);
			}
		});
		
	}

	private void addRejectLocationLayout() {
		bodyTextView.setText(getString(R.string.msg_reject_get_location));
		addButton(R.string.button_ok, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		
	}

	private void addAcceptLocationLayout() {
		bodyTextView.setText(getString(R.string.msg_accept_get_location));
		// Read once here and captured as final, so the click handler forwards the same string
		// given at creation.
		final String location = getIntent().getStringExtra("location");
		addButton(R.string.button_show_location, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showFriendLocation(location);
				exit();
			}
		});

		addButton(R.string.button_cancel, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		
		
	}

	/**
	 * Offers three replies: accept once, reject, or grant permanent permission and then send the
	 * location.
	 */
	private void addGetLocationLayout() {
		bodyTextView.setText(getString(R.string.msg_get_location));
		addButton(R.string.button_accept, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendLocationGCM(ServerConstants.TAG_CODE_ACCEPT_GET_LOCATION_REQUEST);
			}
		});

		addButton(R.string.button_reject, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendGCM(ServerConstants.TAG_CODE_REJECT_GET_LOCATION_REQUEST);
			}
		});

		addButton(R.string.button_always_accept, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A JSON error here is silently ignored, so nothing is sent and the screen stays
				// open.
				try {
					JSONObject jsonObject = new JSONObject(friend);
					final String phone = jsonObject.getString("phone");
					ServerOperations.setPermission(RequestActivity.this, phone,gcm,ServerConstants.TAG_CODE_ACCEPT_PERMISSION,new ServerOperations.ResponseListener() {
						
						@Override
						public void done(String response) {
							// add friend to permission lists.
							DataManager.setFromMePermission(getApplicationContext(), phone, 1);
							// The location reply is sent only after the permission call responds,
							// and sendLocationGCM then closes the screen.
							sendLocationGCM(ServerConstants.TAG_CODE_ACCEPT_GET_LOCATION_REQUEST);
						}
					});
					
				} catch (JSONException e) {}
			}
		});
	}
	
	private void addStartTrackingLayout() {
		bodyTextView.setText(getString(R.string.msg_start_tracking));
		addButton(R.string.button_accept, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tracking starts locally before any reply is sent. exit runs right away, while
				// the location reply from sendLocationGCM completes asynchronously afterward.
				TrackingManager.startSendingLocation(getApplicationContext(), friend);
				sendLocationGCM(ServerConstants.TAG_CODE_ACCEPT_TRACKING_REQUEST);
				exit();
			}
		});

		addButton(R.string.button_reject, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendGCM(ServerConstants.TAG_CODE_REJECT_TRACKING_REQUEST);
			}
		});
	}
	
	private void addRejectTrackingLayout() {
		bodyTextView.setText(getString(R.string.msg_reject_tracking));
		addButton(R.string.button_ok, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
			}
		});
	}
	
	private void addCancelTrackingLayout() {
		bodyTextView.setText(getString(R.string.msg_cancel_tracking));
		addButton(R.string.button_ok, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
			}
		});
	}
	
	/**
	 * Tells the user they are being tracked and offers to stop it. Stopping passes gcm to
	 * TrackingManager.stopTracking.
	 */
	private void addRequestCancelTrackingLayout() {
		bodyTextView.setText(getString(R.string.msg_is_being_tracked));
		addButton(R.string.button_cancel_tracking, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TrackingManager.stopTracking(getApplicationContext(), gcm);
				exit();
			}
		});
		addButton(R.string.button_ok, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
			}
		});
	}

	private void addAcceptTrackingLayout() {
		bodyTextView.setText(getString(R.string.msg_accept_tracking));
		final String location = getIntent().getStringExtra("location");
		addButton(R.string.button_show_location, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hands both the friend JSON and the "location" extra to MainActivity, which shows
				// the tracking view.
				MainActivity.showFriendTracking(RequestActivity.this, friend,location);
				exit();
			}
		});

		addButton(R.string.button_cancel, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * When the static MainActivity.mainActivity reference is set, the data goes straight to it.
	 * Otherwise MainActivity is launched with the same data as extras.
	 */
	private void showFriendLocation(String location) {
		if(MainActivity.mainActivity!=null) { // the app is running
			MainActivity.mainActivity.addFriendLocation(friend,location);
		} else {

			Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// FLAG_ACTIVITY_NEW_TASK is required because the intent is built with the application
			// context rather than an Activity.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myIntent.putExtra("friend", friend);
			myIntent.putExtra("location", location);
			startActivity(myIntent);
		}
	}

	/**
	 * Mirrors showFriendLocation but carries a single "place" JSON string built by
	 * addSendLocationLayout.
	 */
	private void showPlaceLocation(String place) {
		if(MainActivity.mainActivity!=null) { // the app is running
			MainActivity.mainActivity.addPlaceLocation(place);
		} else {

			Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myIntent.putExtra("place", place);
			startActivity(myIntent);
		}
	}



	/**
	 * Runs two asynchronous steps: it gets the device location, then sends it with the given code
	 * to gcm. The toast and exit happen only in the final callback, so if no location arrives the
	 * screen stays open.
	 */
	private void sendLocationGCM(final int code) {
		FeenManager.getMyLocation(this, true, new LocationManager.LocationListener() {
			
			@Override
			public void gotLocation(Location location) {
				 FeenManager.sendLocation(RequestActivity.this, code, gcm,location,true, new ServerOperations.ResponseListener() {
						
						@Override
						public void done(String response) {
							DialogManager.showToast(getApplicationContext(), R.string.msg_response_sent);
							exit();	
						}
					});
			}
		});
	}

	private void sendGCM(int code) {
		// Sends a bare code with no payload, using ServerOperations.GCM_TIME_SHORT, and closes
		// only after the response callback.
		ServerOperations.sendGCM(this, gcm, ServerOperations.GCM_TIME_SHORT, code,true, new ServerOperations.ResponseListener() {
			
			@Override
			public void done(String response) {
				DialogManager.showToast(getApplicationContext(), R.string.msg_response_sent);
				exit();	
			}
		});
	}

	private void exit() {
		// The notification is removed through the application context before finish, so the same
		// alert does not stay in the tray after a reply.
		DialogManager.removeNotification(getApplicationContext(), notificationID);
		RequestActivity.this.finish();
	}

	/**
	 * Buttons appear in the order the layout methods call addButton, each inflated fresh from the
	 * button layout.
	 */
	private void addButton(int resID,View.OnClickListener onClickListener) {
		// Inflating with a null parent means the inflated view gets its layout params from the
		// addView call below, not from the button layout's root.
		View convertView = LayoutInflater.from(this).inflate(R.layout.button_defalut, null);
		Button defaultButton = convertView.findViewById(R.id.default_button);
		defaultButton.setText(getString(resID));
		defaultButton.setOnClickListener(onClickListener);

		buttonsLinearLayout.addView(convertView);
	}

}
