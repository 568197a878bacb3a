/*
 * Sends form POSTs and plain GETs over HttpURLConnection on the calling thread, blocking it until
 * the reply arrives or a 30 s timeout expires. Both modes share open for the timeouts and readBody
 * for the body. readBody is public static so PwsClient can reuse it. It lets exceptions through,
 * while postMode and getMode turn them into an empty string.
 */
package it.madein.beaconattitude.rest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Blocking HTTP calls for RestRequestBuilder. Any failure gives an empty body, which
 * ResponseElement reads as status "500".
 */
public class RestCommunicator {

    private static final int TIMEOUT = 30000; // Milliseconds

    /**
     * Posts params as an application/x-www-form-urlencoded form and returns the reply body.
     */
    public String postMode(String url, HashMap<String, String> params) {
        try {
            // Builds key=value pairs joined by '&', each side URL-encoded as UTF-8; for example,
            // email "a b@x" becomes email=a+b%40x. HashMap iteration order is unspecified, so pair
            // order can vary.
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0)
                    form.append('&');
                // A null key or value makes encode throw, and the catch below turns that into an
                // empty body.
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }

            HttpURLConnection connection = open(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            return readBody(connection);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Gets url and returns the reply body.
     */
    public String getMode(String url) {
        try {
            return readBody(open(url));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    /**
     * Reads the whole body as UTF-8 and closes the connection.
     */
    public static String readBody(HttpURLConnection connection) throws Exception {
        // The finally disconnects whether reading succeeds or throws.
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at end of stream. Collecting all bytes before decoding keeps UTF-8
            // characters that straddle two 4096-byte chunks intact.
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
