/*
 * Loads ad settings from the server and shows a custom image ad. getAdType stores the ad type,
 * image URL and current version in fields, then checks the installed version and passes the type
 * to the listener. loadCustomAd reads the stored URL, so it depends on getAdType having finished
 * first. The image is downloaded on a background thread, and the views are made visible only when
 * decoding succeeds.
 */
package com.zenleno.feen.tools;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenleno.feen.R;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {

	/**
	 * These values are compared with the type the server sends under adTybe.
	 */
	public static final int TYPE_NO_AD = 0;
	public static final int TYPE_ADMOB = 1;
	public static final int TYPE_CUSTOM = 2;
	
	public static final String ADMOB_MAIN_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	 
	private Activity activity;
	
	/**
	 * All three fields are set only inside getAdType's callback and stay null until it has run.
	 */
	private int type;
	private String url;
	private String currentVersion;
	
	public AdManager (Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Get the ad type from the server
	 * @param typeListner
	 */
	public void getAdType(final TypeListener typeListner) {
		ServerOperations.getAdsOptions(activity, false, new ServerOperations.ResponseListener() {
			
			@Override
			public void done(String response) {
				Log.e("ad-type", response);
				// Any missing key ends parsing in the catch, which skips the version check and
				// never calls the listener.
				try {
					JSONObject json = new JSONObject(response);
					type = json.getInt("adTybe");
					url = json.getString("adURL");
					currentVersion = json.getString("currentVersion");
					//check version
					checkVersion();
					
					// checkVersion runs before the listener, so an update prompt can already be
					// showing when the type is delivered.
					typeListner.gotType(type);
				} catch (JSONException e) {
				}
				
			}
		});
		
	}
	
	public interface TypeListener {
		void gotType(int type);
	}
	
	
	public void loadCustomAd(FrameLayout AdLayout, ImageView imageView) {
		
		// If getAdType has not filled url yet, the download fails in doInBackground, the bitmap
		// stays null and nothing is shown.
		new ImageDownloader(AdLayout, imageView).execute(url);
	}
	
	public void setViewDimentions(ImageView v, int width, int height) {
		Log.e("Dimentions", width + " - " + height);
		v.getLayoutParams().width = width;
		v.getLayoutParams().height = height;
		
	}
	
	class ImageDownloader extends AsyncTask<String, Void, Bitmap> {

	    private FrameLayout layout;
	    private ImageView imageView;
	    
	    public ImageDownloader( FrameLayout layout, ImageView imageView) {
	        this.layout = layout;
	        this.imageView = imageView;
	    }
	    protected Bitmap doInBackground(String... args) {
	        Bitmap bitmap = null;
	        // try-with-resources closes the stream whether or not decoding succeeds.
	        try (InputStream in = new URL(args[0]).openStream()) {
	            bitmap = BitmapFactory.decodeStream(in);
	        } catch (Exception e) {
	        	Log.e("Error", e.getMessage());
	        }
	        return bitmap;
	    }

	    /**
	     * This runs on the UI thread. A null bitmap leaves the views exactly as they were.
	     */
	    protected void onPostExecute(Bitmap bitmap) {
	        if(bitmap != null){
	        	layout.setVisibility(View.VISIBLE);
	        	imageView.setVisibility(View.VISIBLE);
	            imageView.setImageBitmap(bitmap);
	        }
	    }
	}
	
	
	
	private void checkVersion() {
		//Check current version
		PackageInfo pinfo;
		try {
			pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// Both strings are trimmed, so "1.2 " equals "1.2". Any difference, whether older or
			// newer, brings up the prompt.
			if(!pinfo.versionName.trim().equals(currentVersion.trim())) {
				//show a dialog asking user to update:
				DialogManager.showConfirmDialog(activity,
						activity.getString(R.string.msg_update),
						activity.getString(R.string.button_update),
						activity.getString(R.string.button_cancel),
						new DialogManager.Confirm() {
					
					@Override
					public void ok() {
						// The market: URL opens this package's page in the app store.
						ServiceManager.openBrowser(activity, "market://details?id="+activity.getPackageName());
						Log.e("update","market://details?id="+activity.getPackageName());
					}
				});
			}
		} catch (PackageManager.NameNotFoundException e) {}
	}
	
}
