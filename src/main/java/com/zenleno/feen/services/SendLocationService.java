package com.zenleno.feen.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import com.zenleno.feen.tools.FeenManager;
import com.zenleno.feen.tools.LocationManager;
import com.zenleno.feen.tools.ServerOperations;

/**
 * A Background service used to get and send current location of the user back
 * to the sender to inform him with his current location
 * 
 */
public class SendLocationService extends Service {

    public static final String TOAST_TEXT = "msg";

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flag, final int startId) {
		try {
			// data
			final int code = intent.getExtras().getInt("code", 0);
			final String gcm = intent.getExtras().getString("gcm");

			Log.e("sendBGLocation", "Trying to get Location");

			FeenManager.getMyLocation(this, false, new LocationManager.LocationListener() {

				@Override
				public void gotLocation(Location location) {
					Log.e("sendBGLocation", "location:"+location+" - "+code);
					// The location goes to the gcm given in the intent, tagged with the received
					// code.
					FeenManager.sendLocation(SendLocationService.this, code, gcm, location, true, new ServerOperations.ResponseListener() {
						
						@Override
						public void done(String response) {
						}
					});
					// the send runs on its own thread: this start's work is done
					stopSelf(startId);
				}
			});
		} catch (Exception e) {
		}

		return START_NOT_STICKY;
	}
	

}
