/*
 * Stand-in for the app's back end (the service under RestAPI.BASE_URL): the endpoints the app's
 * screens reach, answering JSON from the data file stubs/server/backend.json (users, and beacons
 * with their owner, purchase count and URLs). Only the first purchase_count URLs of a beacon are
 * served or stored; anything unknown answers {"status":"false"}.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

final class BackEnd implements HttpHandler {

    /** The data file, relative to the working directory (the project's root). */
    static final String DATA_FILE = "stubs/server/backend.json";

    /** Fields of a URL that set_url.php stores; custom_url is kept as redirect. */
    private static final String[] FIELDS = {"template", "text", "title", "description", "favicon",
            "template1_image", "template1_text", "template2_html", "template2_css", "template3_contact"};

    private static JSONObject data;

    /** Loads the shipped data file afresh. */
    static synchronized void load() throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject reply;
        try {
            reply = answer(path.substring(path.lastIndexOf('/') + 1), form(exchange.getRequestBody()));
        } catch (JSONException e) {
            reply = null;
        }
        byte[] body = (reply != null ? reply.toString() : "{\"status\":\"false\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The reply of one endpoint, or null when the request is unknown or refused. */
    private static synchronized JSONObject answer(String endpoint, Map<String, String> p) throws JSONException {
        JSONObject beacon = beacon(p.get("idBeacon"));
        int number = parse(p.get("URLnumber"));
        JSONArray data = new JSONArray();
        switch (endpoint) {
            case "login.php":
                JSONObject user = user(p.get("email"));
                if (user == null || !user.getString("password").equals(p.get("password")))
                    return null;
                break;
            case "get_all_beacon.php":
                if (user(p.get("email")) == null)
                    return null;
                JSONArray beacons = BackEnd.data.getJSONArray("beacons");
                for (int b = 0; b < beacons.length(); b++) {
                    JSONObject owned = beacons.getJSONObject(b);
                    if (!owned.getString("owner").equals(p.get("email")))
                        continue;
                    for (int i = 1; i <= purchased(owned); i++) {
                        JSONObject url = url(owned, i);
                        JSONObject row = new JSONObject().put("eddystone_url", address(owned, i))
                                .put("custom_url", url.optString("redirect"));
                        for (String key : new String[]{"template", "text", "title", "description",
                                "template1_text", "template2_html", "template2_css", "template3_contact"})
                            row.put(key, url.optString(key));
                        data.put(row);
                    }
                }
                break;
            case "set_url.php":
                if (beacon == null || !beacon.getString("owner").equals(p.get("email"))
                        || number < 1 || number > purchased(beacon))
                    return null;
                JSONObject url = url(beacon, number);
                for (String key : FIELDS)
                    if (p.containsKey(key))
                        url.put(key, p.get(key));
                if (p.containsKey("custom_url"))
                    url.put("redirect", p.get("custom_url"));
                break;
            case "getBeaconText.php":
                if (beacon == null)
                    return null;
                for (int i = 1; i <= purchased(beacon); i++)
                    data.put(text(beacon, i).put("url" + i, address(beacon, i))
                            .put("title", url(beacon, i).optString("title"))
                            .put("description", url(beacon, i).optString("description")));
                return new JSONObject().put("status", "true").put("purchase_count", purchased(beacon)).put("data", data);
            case "get_url_text.php":
                if (beacon == null || number < 1 || number > purchased(beacon))
                    return null;
                return text(beacon, number).put("status", "true");
            default:
                return null;
        }
        return new JSONObject().put("status", "true").put("data", data);
    }

    /** text, template and redirect of a beacon's URL. */
    private static JSONObject text(JSONObject beacon, int number) throws JSONException {
        JSONObject url = url(beacon, number);
        return new JSONObject().put("text", url.optString("text"))
                .put("template", url.optString("template", "0")).put("redirect", url.optString("redirect"));
    }

    private static JSONObject user(String email) throws JSONException {
        return find("users", "email", email);
    }

    private static JSONObject beacon(String id) throws JSONException {
        return find("beacons", "id", id);
    }

    /** The entry of the data's list whose key has the value, or null. */
    private static JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray entries = data.getJSONArray(list);
        for (int i = 0; i < entries.length(); i++)
            if (entries.getJSONObject(i).getString(key).equals(value))
                return entries.getJSONObject(i);
        return null;
    }

    /** How many URLs of the beacon are purchased (at most 3). */
    private static int purchased(JSONObject beacon) {
        return Math.min(beacon.optInt("purchase_count"), 3);
    }

    /** The stored URL number (1 to 3) of the beacon, added empty when missing. */
    private static JSONObject url(JSONObject beacon, int number) throws JSONException {
        JSONArray urls = beacon.optJSONArray("urls");
        if (urls == null)
            beacon.put("urls", urls = new JSONArray());
        while (urls.length() < number)
            urls.put(new JSONObject());
        return urls.getJSONObject(number - 1);
    }

    private static String address(JSONObject beacon, int number) throws JSONException {
        return String.format("https://uuid.it/%s%02d", beacon.getString("id"), number);
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The application/x-www-form-urlencoded parameters of the body. */
    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; )
            body.write(buffer, 0, count);
        Map<String, String> params = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }
}
