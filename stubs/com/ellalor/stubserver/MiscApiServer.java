// Stand-in for the app's web API mail function (misc_api.php?function_id=1&app_name=..&reset_mail=..
// &reset_code=.., which ApiRequests.verifyResetCode calls): a small HTTP server on this machine.
// It "sends" the reset-code mail by writing it to <folder>/<reset_mail>.eml, where a run can read
// it, and answers with JSON. The app reaches it when the "API_BASE_URL" setting (SharedPreferences,
// through Prefs) holds the address start() returns.
package com.ellalor.stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

public class MiscApiServer {
    private final File folder;
    private HttpServer server;

    public MiscApiServer(File folder) {
        folder.mkdirs();
        this.folder = folder;
    }

    /** Starts on 127.0.0.1 at a free port and returns the base URL ending in "/". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/misc_api.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The mail last sent to this address (the file it was written to). */
    public File mailTo(String address) {
        return new File(folder, address + ".eml");
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = DriveServer.parseQuery(exchange.getRequestURI().getRawQuery());
        String mail = params.get("reset_mail");
        String code = params.get("reset_code");
        String appName = params.get("app_name");
        JsonObject body = new JsonObject();
        int status;
        if (!"1".equals(params.get("function_id"))) {
            status = 400;
            body.addProperty("error", "unknown function_id");
        } else if (mail == null || !mail.contains("@") || mail.contains("/") || code == null || code.isEmpty()) {
            status = 400;
            body.addProperty("error", "reset_mail and reset_code are required");
        } else {
            String text = "To: " + mail + "\r\n"
                    + "Subject: " + appName + " password reset\r\n"
                    + "\r\n"
                    + "Your reset code: " + code + "\r\n";
            OutputStream out = new FileOutputStream(mailTo(mail));
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            status = 200;
            body.addProperty("status", "sent");
            body.addProperty("reset_mail", mail);
        }
        DriveServer.sendJson(exchange, status, body);
    }
}
