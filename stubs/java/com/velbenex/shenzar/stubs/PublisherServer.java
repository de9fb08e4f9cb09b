/*
 * Stand-in for the publisher's update server (publisher.example): a small HTTPS file server on
 * 127.0.0.1:443 that answers each GET with the file under its root at the request's path, and
 * anything else with a 404. Its key is the build's key store, javax.net.ssl.keyStore; the app
 * trusts it through javax.net.ssl.trustStore, and stubs/hosts points publisher.example here.
 */
package com.velbenex.shenzar.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import javax.net.ssl.SSLContext;

public final class PublisherServer {
    private PublisherServer() {
    }

    /** Serves the files under root until the returned server is stopped. */
    public static HttpsServer start(Path root) throws IOException, GeneralSecurityException {
        Path base = root.toAbsolutePath().normalize();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = "GET".equals(exchange.getRequestMethod()) && file.startsWith(base) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
