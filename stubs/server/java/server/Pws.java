package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/** Replacement for a Physical Web Service (to be written). */
final class Pws implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
    }
}
