/*
 * Each test creates one and must call stop, which clears the property again. requests is filled on
 * the server's thread and drained by the test through poll.
 */
package com.prinevia.stagefrightdetector;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

// A JDK HttpServer on 127.0.0.1 for the tests: keeps each request body, answers with the given
// body, and points osrisk.endpoint at itself until stopped.
class TestService {
    final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    private final HttpServer server;

    TestService(final String answer) throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the
        // endpoint property is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/osrisk", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The exact byte count is passed as the length, so the client reads a body of fixed
            // length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("osrisk.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/osrisk");
    }

    void stop() {
        System.clearProperty("osrisk.endpoint");
        server.stop(0);
    }
}
