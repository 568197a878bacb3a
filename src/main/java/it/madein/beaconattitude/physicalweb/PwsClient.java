/*
 * Resolves one scanned URL at a time against the Physical Web Service. findUrlMetadata builds the
 * JSON body {"objects":[{"url":...}]} and post sends it to /resolve-scan, reading the reply
 * through RestCommunicator.readBody. The metadata entry whose id matches the URL is copied into
 * the PwoMetadata. The worker thread writes pwoMetadata.urlMetadata before posting to mHandler,
 * and the main-thread runnable reads that field to choose which callback to fire.
 */
package it.madein.beaconattitude.physicalweb;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import it.madein.beaconattitude.rest.RestCommunicator;

/**
 * Client of a Physical Web Service: resolve-scan answers a URL's title, description and icon.
 * Requests run on a background thread and callbacks on the main thread.
 */
public class PwsClient {

    /** Service address; the "pws.url" system property points it elsewhere. */
    public static String PWS_URL = System.getProperty("pws.url", "https://url-caster.appspot.com");

    /**
     * Used for both the connect and the read timeout in post, so a silent service can hold the
     * worker thread for up to 30 s in each phase before the timeout exception becomes
     * onErrorReceived.
     */
    private static final int TIMEOUT = 30000; // Milliseconds

    private static PwsClient mInstance = null;

    /**
     * Built from the main looper explicitly, so the client can be created on any thread, including
     * one without a Looper of its own.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Exactly one of these methods runs per findUrlMetadata call, chosen by the if/else chain in
     * the posted runnable.
     */
    public interface ResolveScanCallback {
        void onUrlMetadataReceived(PwoMetadata pwoMetadata);

        void onUrlMetadataAbsent(PwoMetadata pwoMetadata);

        void onErrorReceived();
    }

    /**
     * Returns the one shared client, created on the first call.
     */
    public static PwsClient getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PwsClient();
        }
        return mInstance;
    }

    /**
     * Asks the service for the metadata of pwoMetadata.url; on success it fills
     * pwoMetadata.urlMetadata. The tag only names the caller.
     */
    public void findUrlMetadata(final PwoMetadata pwoMetadata, final ResolveScanCallback callback, String tag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean error = false;
                try {
                    JSONObject request = new JSONObject().put("objects",
                            new JSONArray().put(new JSONObject().put("url", pwoMetadata.url)));
                    JSONArray metadata = new JSONObject(post(request.toString())).optJSONArray("metadata");
                    // A reply without a "metadata" array skips the loop and ends in
                    // onUrlMetadataAbsent. Entries whose id differs from the sent URL are ignored,
                    // and when several match, the last one wins.
                    for (int i = 0; metadata != null && i < metadata.length(); i++) {
                        JSONObject entry = metadata.getJSONObject(i);
                        if (pwoMetadata.url.equals(entry.optString("id"))) {
                            PwoMetadata.UrlMetadata urlMetadata = new PwoMetadata.UrlMetadata();
                            // optString gives an empty string for an absent key, so a matched
                            // entry without a title still counts as received.
                            urlMetadata.title = entry.optString("title");
                            urlMetadata.description = entry.optString("description");
                            urlMetadata.iconUrl = entry.optString("icon");
                            pwoMetadata.urlMetadata = urlMetadata;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error = true;
                }

                // Copied into a final local because the anonymous Runnable can capture only
                // effectively final variables, and error is reassigned in the catch.
                final boolean failed = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failed) {
                            callback.onErrorReceived();
                        } else if (pwoMetadata.urlMetadata != null) {
                            callback.onUrlMetadataReceived(pwoMetadata);
                        } else {
                            callback.onUrlMetadataAbsent(pwoMetadata);
                        }
                    }
                });
            }
        }).start();
    }

    private String post(String json) throws Exception {
        // PWS_URL is read on every call, so reassigning the static field redirects later requests.
        HttpURLConnection connection = (HttpURLConnection) new URL(PWS_URL + "/resolve-scan").openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod("POST");
        // setDoOutput(true) must come before getOutputStream. The body is written and the stream
        // closed before readBody, which completes the request and waits for the reply.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(json.getBytes("UTF-8"));
        out.close();
        return RestCommunicator.readBody(connection);
    }
}
