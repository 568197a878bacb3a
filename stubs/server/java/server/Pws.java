/*
 * Stand-in for a Physical Web Service (the service under PwsClient.PWS_URL): POST resolve-scan with
 * {"objects":[{"url":...}]} answers {"metadata":[{"id":url,"title":...,"description":...,"icon":...}]},
 * read from each page itself (its <title>, <meta name="description"> and <link rel="icon"> made
 * absolute); a page that cannot be fetched is left out, so the client takes it as unresolved.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class Pws implements HttpHandler {

    private static final int TIMEOUT = 3000; // Milliseconds

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            JSONArray objects = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("objects");
            JSONArray metadata = new JSONArray();
            for (int i = 0; i < objects.length(); i++) {
                try {
                    metadata.put(resolve(objects.getJSONObject(i).getString("url")));
                } catch (Exception e) {
                    // A page that cannot be fetched is left out.
                }
            }
            body = new JSONObject().put("metadata", metadata).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Fetches url (following redirects) and reads its title, description and icon. */
    private static JSONObject resolve(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setInstanceFollowRedirects(true);
        Document page;
        try (InputStream in = connection.getInputStream()) {
            page = Jsoup.parse(in, null, connection.getURL().toString());
        } finally {
            connection.disconnect();
        }
        Element description = page.selectFirst("meta[name=description]");
        Element icon = page.selectFirst("link[rel~=(?i)icon]");
        JSONObject entry = new JSONObject().put("id", url).put("title", page.title())
                .put("description", description == null ? "" : description.attr("content"));
        if (icon != null)
            entry.put("icon", icon.absUrl("href"));
        return entry;
    }
}
