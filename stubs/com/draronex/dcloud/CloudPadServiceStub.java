package com.draronex.dcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the maker's cloud pad service, which can't be had here. It listens on loopback and answers
 * GET /api/clientconfig with the client config held in a JSON file, read again at each request; while the file
 * can't be read it answers an error reply.
 * <p>
 * java -cp target/classes com.draronex.dcloud.CloudPadServiceStub &lt;port&gt; &lt;client-config.json&gt;
 */
public class CloudPadServiceStub {
    public static HttpServer start(int port, final File clientConfigFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/clientconfig", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String reply;
                try {
                    reply = "{\"ErrorCode\":0,\"Result\":" + new String(Files.readAllBytes(clientConfigFile.toPath()), StandardCharsets.UTF_8) + "}";
                } catch (IOException e) {
                    reply = "{\"ErrorCode\":404,\"ErrorMessage\":\"no client config\"}";
                }
                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("cloud pad service stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }
}
