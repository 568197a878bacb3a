/*
 * Stand-in for the servers the app talks to: its back end (BackEnd, under /API) and a Physical Web
 * Service (Pws, under /pws), on this machine. The port is the one of the backend.url setting, which
 * pom.xml gives the tests; the app's RestAPI.BASE_URL and PwsClient.PWS_URL read the same settings.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;

public final class StubServer {

    private static HttpServer server;

    /** Starts the server once in this JVM, and loads the back end's shipped data afresh on each call. */
    public static synchronized void start() throws IOException {
        BackEnd.load();
        if (server == null) {
            URI uri = URI.create(System.getProperty("backend.url", "http://localhost:18080/API"));
            server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
            server.createContext("/API/", new BackEnd());
            server.createContext("/pws/", new Pws());
            server.start();
        }
    }
}
