/*
 * Sends one POST per call to a fixed URL and reports its outcome back on the main thread. A caller
 * constructs it, may add headers with setHeader, then calls one of the perform methods. Each
 * builds a body string and hands it to post, which snapshots the headers and runs the request on a
 * shared thread pool. It then posts either the body or an error message to the main looper. The
 * body encoding, form fields or a JSON object, is chosen from the Content-Type header the caller
 * set.
 */
package com.zenleno.feen.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenleno.feen.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTTP POST to one URL. The request runs on a background thread; its answer is handed to
 * ConnectionResponse on the main thread: response(body) for a status below 400, serverNotFound
 * (message) for an error status or a failed connection (with a toast when showWarning is set).
 */
public class ConnectionManager {
    private static final String TAG = "ConnectionManager";
    /**
     * Applied separately to connecting and to reading, so a slow server can take up to 15 s for
     * each.
     */
    private static final int TIMEOUT_MS = 15000;
    private static final String CHARSET = "UTF-8";

    /**
     * A cached pool creates threads on demand and reuses idle ones. Daemon threads do not keep the
     * process alive, and threads are named ConnectionManager-1, -2 and so on.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private int count = 0;

        @Override
        public synchronized Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ConnectionManager-" + (++count));
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Context context;
    private final String url;
    private final boolean showWarning;
    /**
     * Accumulated by setHeader and applied after the defaults in post, so a header here overrides
     * Content-Type or Accept-Charset.
     */
    private final Hashtable<String, String> headers = new Hashtable<>();

    public interface ConnectionResponse {
        void response(String response);

        void serverNotFound(String message);
    }

    public ConnectionManager(Context context, String url, boolean showWarning) {
        // The application context is kept when there is one, so a request that outlives the
        // calling activity does not hold on to it.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.url = url;
        this.showWarning = showWarning;
    }

    /**
     * Adds these headers to the request (a Content-Type of application/json makes
     * performPOSTRequest send its parameters as a JSON object).
     */
    public ConnectionManager setHeader(Hashtable<String, String> headers) {
        if (headers != null)
            this.headers.putAll(headers);
        // Returns this so a header call can be chained into a perform call.
        return this;
    }

    /**
     * POSTs params form-encoded (UTF-8), or as one JSON object when the headers say
     * application/json.
     */
    public void performPOSTRequest(Hashtable<String, String> params, ConnectionResponse connectionResponse) {
        // A null params map sends an empty body: "{}" in JSON mode, "" in form mode.
        if (params == null)
            params = new Hashtable<>();
        if (isJSONContent()) {
            JSONObject json = new JSONObject();
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
            post(json.toString(), "application/json; charset=utf-8", connectionResponse);
        } else {
            StringBuilder body = new StringBuilder();
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Pairs are joined with '&'. Example: a=1 and b="x y" give "a=1&b=x+y", since
                    // URLEncoder writes a space as '+'. Hashtable order is unspecified, so pair
                    // order may vary.
                    if (body.length() > 0)
                        body.append('&');
                    body.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
                            .append(URLEncoder.encode(entry.getValue(), CHARSET));
                }
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
            post(body.toString(), "application/x-www-form-urlencoded; charset=utf-8", connectionResponse);
        }
    }

    /**
     * POSTs json as the body (Content-Type application/json unless the headers set another).
     */
    public void performPOSTRequestWithJSON(JSONObject json, ConnectionResponse connectionResponse) {
        // A null json sends "{}"; the default type is replaced if setHeader supplied a
        // Content-Type.
        post(json == null ? "{}" : json.toString(), "application/json; charset=utf-8", connectionResponse);
    }

    /**
     * True when the device has an active, connected network.
     */
    public static boolean isOnline(Context context) {
        try {
            // No connectivity service, no active network or a SecurityException (such as a missing
            // network-state permission) all count as offline.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return false;
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (SecurityException e) {
            Log.e(TAG, "isOnline: " + e);
            return false;
        }
    }

    private boolean isJSONContent() {
        // The key matches in any case and the value is trimmed and lowercased, so "
        // Application/JSON; charset=utf-8" counts as JSON.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey().equalsIgnoreCase("Content-Type")
                    && header.getValue().trim().toLowerCase().startsWith("application/json"))
                return true;
        }
        return false;
    }

    private void post(final String body, final String defaultContentType, final ConnectionResponse connectionResponse) {
        // A copy is taken so a setHeader call made while the request is running does not change
        // it.
        final Hashtable<String, String> requestHeaders = new Hashtable<>(headers);
        // Created on the calling thread but bound to the main looper, so callbacks always run on
        // the UI thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String response = null;
                String error = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    // The default is set first so the header loop below can overwrite it with a
                    // caller's value.
                    connection.setRequestProperty("Content-Type", defaultContentType);
                    connection.setRequestProperty("Accept-Charset", CHARSET);
                    for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    // The length is counted in UTF-8 bytes, not characters, because the
                    // fixed-length mode sends it as Content-Length. "é" is one character but two
                    // bytes.
                    byte[] bytes = body.getBytes(CHARSET);
                    connection.setFixedLengthStreamingMode(bytes.length);
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(bytes);
                    } finally {
                        out.close();
                    }
                    int code = connection.getResponseCode();
                    // Status 400 and above reads the error stream into the message, e.g. "HTTP
                    // 404: not found", or just "HTTP 500" when that stream is empty.
                    if (code >= 400) {
                        String errorBody = read(connection.getErrorStream());
                        error = "HTTP " + code + (errorBody.length() > 0 ? ": " + errorBody : "");
                    } else {
                        response = read(connection.getInputStream());
                    }
                } catch (IOException | RuntimeException e) {
                    error = e.toString();
                } finally {
                    // Runs on success and failure alike, so each connection is released.
                    if (connection != null)
                        connection.disconnect();
                }
                Log.e(TAG, url + " -> " + (error != null ? error : response));
                final String finalResponse = response;
                final String finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An error takes the serverNotFound path; a null connectionResponse gets
                        // nothing, but the warning toast still shows.
                        if (finalError != null) {
                            if (showWarning)
                                DialogManager.showToast(context, R.string.msg_server_not_found);
                            if (connectionResponse != null)
                                connectionResponse.serverNotFound(finalError);
                        } else if (connectionResponse != null) {
                            connectionResponse.response(finalResponse);
                        }
                    }
                });
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream may return null when there is no error body, which reads as "".
        if (in == null)
            return "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole body is collected as bytes and decoded once, so a multi-byte UTF-8
            // character split across two 4096-byte reads still decodes correctly.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(CHARSET);
        } finally {
            // The stream is closed even if a read fails.
            in.close();
        }
    }
}
