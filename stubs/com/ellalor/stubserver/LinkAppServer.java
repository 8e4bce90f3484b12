// Stand-in for the app's web API server (linkapp.php and moreapp.php, which ApiRequests calls):
// a small HTTP server on this machine. It keeps its app list in <folder>/apps.properties
// (<app_id>.cleaner and <app_id>.moreapp) and answers each request from that file.
// The app reaches it when the "API_BASE_URL" setting (SharedPreferences, through Prefs) holds the
// address start() returns.
package com.ellalor.stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

public class LinkAppServer {
    private final File dataFile;
    private HttpServer server;

    public LinkAppServer(File folder) {
        folder.mkdirs();
        dataFile = new File(folder, "apps.properties");
    }

    /** Records the cleaner app and the more-apps page served for one app id. */
    public synchronized void putApp(String appId, String cleaner, String moreApp) throws IOException {
        Properties apps = load();
        apps.setProperty(appId + ".cleaner", cleaner);
        apps.setProperty(appId + ".moreapp", moreApp);
        OutputStream out = new FileOutputStream(dataFile);
        try {
            apps.store(out, "apps served by linkapp.php / moreapp.php");
        } finally {
            out.close();
        }
    }

    /** Starts on 127.0.0.1 at a free port and returns the base URL ending in "/". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/linkapp.php", new Answer("cleaner"));
        server.createContext("/moreapp.php", new Answer("moreapp"));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private synchronized Properties load() throws IOException {
        Properties apps = new Properties();
        if (dataFile.exists()) {
            InputStream in = new FileInputStream(dataFile);
            try {
                apps.load(in);
            } finally {
                in.close();
            }
        }
        return apps;
    }

    private class Answer implements HttpHandler {
        private final String field;

        Answer(String field) {
            this.field = field;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String appId = DriveServer.parseQuery(exchange.getRequestURI().getRawQuery()).get("app_id");
            String value = appId == null ? null : load().getProperty(appId + "." + field);
            JsonObject body = new JsonObject();
            int status;
            if (value == null) {
                status = 404;
                body.addProperty("error", "unknown app_id");
            } else {
                status = 200;
                body.addProperty(field, value);
            }
            DriveServer.sendJson(exchange, status, body);
        }
    }
}
