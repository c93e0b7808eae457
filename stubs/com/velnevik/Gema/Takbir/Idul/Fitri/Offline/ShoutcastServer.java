package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for a live stream's SHOUTcast v1 server: it serves the /7.html status page on the
 * loopback address, at the port given as its argument. Its listener counts and song title are
 * set by whoever runs it.
 */
public class ShoutcastServer {
    private final HttpServer server;
    volatile int listeners = 0;
    volatile boolean online = true;
    volatile String songTitle = "";

    ShoutcastServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Fields follow the v1 7.html order (current, status, peak, max, unique, bitrate,
                // title); here peak and unique always equal current, max is fixed at 100 and
                // bitrate at 128.
                String status = listeners + "," + (online ? 1 : 0) + "," + listeners + ",100," + listeners + ",128," + songTitle;
                byte[] body = ("<html><body>" + status + "</body></html>").getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ShoutcastServer server = new ShoutcastServer(Integer.parseInt(args[0]));
        server.start();
    }
}
