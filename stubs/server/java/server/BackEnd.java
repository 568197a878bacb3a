package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/** Replacement for the app's back end (to be written). */
final class BackEnd implements HttpHandler {

    /** Loads the shipped data file afresh. */
    static void load() throws IOException {
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
    }
}
