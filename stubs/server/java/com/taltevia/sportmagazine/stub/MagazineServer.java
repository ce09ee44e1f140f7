/*
 * Replacement for the magazine's server, which can't be had here: a small HTTP server on this
 * machine answering what the app calls. The host names in stubs/hosts all point at it.
 *   GET  /wp-admin/admin-ajax.php?action=loadissues   the issues in issues.json
 *   POST /wp-admin/admin-ajax.php  action=regdevice&regId=TOKEN   records the device
 *   GET  /images/NAME   the cover and page images that issues.json names
 * Its data is in stubs/server/data, on the test class path.
 */
package com.taltevia.sportmagazine.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MagazineServer {

    public static final int DEFAULT_PORT = 80;

    private final HttpServer server;
    private final List<String> devices = Collections.synchronizedList(new ArrayList<String>());

    public MagazineServer() throws IOException {
        this(DEFAULT_PORT);
    }

    public MagazineServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/wp-admin/admin-ajax.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ajax(exchange);
            }
        });
        server.createContext("/images/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/images/".length());
                byte[] image = name.contains("/") ? null : resource("/images/" + name);
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                send(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The device tokens registered so far, in order. */
    public List<String> getDevices() {
        return new ArrayList<String>(devices);
    }

    private void ajax(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parse(new String(read(exchange.getRequestBody()), "UTF-8")));
        }
        String action = params.get("action");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if ("loadissues".equals(action) && "GET".equals(exchange.getRequestMethod())) {
            send(exchange, 200, resource("/issues.json"));
        } else if ("regdevice".equals(action) && params.get("regId") != null) {
            devices.add(params.get("regId"));
            send(exchange, 200, "{\"success\":true}".getBytes("UTF-8"));
        } else {
            // An unknown action or a missing parameter, as the site answers it.
            send(exchange, 400, "0".getBytes("UTF-8"));
        }
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] resource(String name) throws IOException {
        InputStream in = MagazineServer.class.getResourceAsStream(name);
        return in == null ? null : read(in);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
