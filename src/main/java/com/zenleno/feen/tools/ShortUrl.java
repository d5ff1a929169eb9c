/*
 * Shortens a URL through the server operations layer using the fixed key, then parses the JSON
 * reply and passes its "id" field to the caller's listener, or null when the reply lacks that
 * field or is not valid JSON.
 */
package com.zenleno.feen.tools;

import android.app.Activity;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortUrl {
    private static final String KEY = "YOUR_API_KEY";

    public static void makeShortUrl(Activity activity, String longUrl, final ShortUrlListener shortUrlListener) {
        ServerOperations.getShortUrl(activity, KEY, longUrl, new ServerOperations.ResponseListener() {
            @Override
            public void done(String response) {
                Log.e("ShortUrl", response);
                try {
                    JSONObject json = new JSONObject(response);
                    shortUrlListener.gotUrl(json.getString("id"));
                } catch (JSONException e) {
                    shortUrlListener.gotUrl(null);
                }

            }
        });
    }

    /**
     * Receives the shortened URL, or null when the reply could not be parsed.
     */
    public interface ShortUrlListener {
        void gotUrl(String url);
    }
}
