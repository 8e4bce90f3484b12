// Stand-in for the Send Anywhere transfer server that the key-based send/receive code
// (com.obderia.upload, com.weldavex.net.http, com.belvono.proxy) talks to: a small HTTP server on
// this machine that makes keys and relays the files, keeping the relayed bytes in
// <folder>/<key>/<file index>. It answers:
//   POST key/create, key/update/<key>  {mode, file:[{name,size}], timeout} -> {key, server,
//        created_time, expires_time}; the key is six random digits, alive for 600 s (upload mode:
//        the "timeout" asked for).
//   POST send   (sender)   state "transfer": waits for a receiver -> "transfer" with the file URLs,
//        or "no_request" when none came; "complete" once every byte is here; "cancel"/"fail".
//   POST recv   (receiver) state "transfer": joins; "wait" until the sender has put every file,
//        then "transfer" with the file URLs; "complete"; "cancel"/"fail".
//   POST query  (sender)   "wait" until the receiver reports "complete" (or the transfer ends).
//   PUT  file/<key>/<i>    the sender's bytes (Content-Range "bytes start-..." resumes);
//   GET  file/<key>/<i>    the receiver's download (404 until the file is whole; Range "bytes=n-").
// An unknown or expired key answers state "invalid_key". Waiting requests are held up to a tenth
// of the key lifetime. File URLs read http://{SERVER_IP}/..., which the client fills in.
// The app reaches it when the "SENDANYWHERE_BASE_URL" setting (SharedPreferences, through Prefs)
// holds the address start() returns.
package com.ellalor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each key maps to a Session in the sessions map, which is guarded by that map's lock. A session's
 * own monitor guards its fields and is the wait/notify point that couples the two sides, with each
 * wait lasting at most 60 s (600 × 100 ms) or until the transfer ends. A /send waits until a /recv
 * sets receiverJoined. A /recv waits until a /send with state complete finds every stored length
 * equal to its declared size. A /query waits until the receiver reports complete. A PUT is refused
 * with 403 until the receiver has joined; it cuts the file back to its resume offset, appends the
 * body and records the new length in stored, and a GET answers 404 until that length matches the
 * declared size. Expiry is lazy: live() drops a session and deletes its folder only when a later
 * request names it after expiresTime, and an exception while serving becomes an empty 500 reply.
 */
public class SendAnywhereRelay {
    private static final int KEY_LIFETIME = 600;

    private final File folder;
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    private final class Session {
        final String key;
        long createdTime;
        long expiresTime;
        String[] names = new String[0];
        long[] sizes = new long[0];
        long[] times = new long[0];
        long[] stored = new long[0];
        long[] delivered = new long[0];
        boolean receiverJoined;
        boolean uploaded;
        boolean received;
        String ended;
        String senderDevice;
        String receiverDevice;

        Session(String key) {
            this.key = key;
        }

        File dir() {
            return new File(folder, key);
        }

        void setFiles(JSONArray files) throws JSONException {
            int n = files.length();
            names = new String[n];
            sizes = new long[n];
            times = new long[n];
            stored = new long[n];
            delivered = new long[n];
            deleteTree(dir());
            for (int i = 0; i < n; i++) {
                JSONObject file = files.getJSONObject(i);
                names[i] = file.getString("name");
                sizes[i] = file.optLong("size", 0);
            }
        }

        void takeTimes(JSONArray files) {
            for (int i = 0; files != null && i < files.length() && i < times.length; i++) {
                JSONObject file = files.optJSONObject(i);
                if (file != null) {
                    times[i] = file.optLong("time", times[i]);
                }
            }
        }

        boolean whole() {
            for (int i = 0; i < sizes.length; i++) {
                if (stored[i] != sizes[i]) {
                    return false;
                }
            }
            return true;
        }

        /** Waits (holding the session's lock) until done() or the poll time is over. */
        void await(Condition condition) throws InterruptedException {
            long until = System.currentTimeMillis() + KEY_LIFETIME * 100L;
            long left;
            while (!condition.done() && ended == null && (left = until - System.currentTimeMillis()) > 0) {
                wait(left);
            }
        }

        JSONObject reply(String state, long[] sent, String peer) throws JSONException {
            JSONObject reply = new JSONObject().put("state", state).put("key", key);
            JSONArray files = new JSONArray();
            for (int i = 0; i < names.length; i++) {
                files.put(new JSONObject().put("name", names[i]).put("size", sizes[i]).put("time", times[i])
                        .put("sent", sent[i]).put("url", "http://{SERVER_IP}/file/" + key + "/" + i));
            }
            reply.put("file", files);
            reply.put("passive", false);
            reply.put("parallel_number", Math.max(names.length, 1));
            if (peer != null) {
                reply.put("peer_device_id", peer);
            }
            return reply;
        }
    }

    private interface Condition {
        boolean done();
    }

    public SendAnywhereRelay(File folder) {
        this.folder = folder;
        folder.mkdirs();
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL, e.g. "http://127.0.0.1:41234/". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    respond(exchange, 500, new byte[0]);
                } finally {
                    exchange.close();
                }
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/file/")) {
            serveFile(exchange, path.substring("/file/".length()));
            return;
        }
        String apiKey = exchange.getRequestHeaders().getFirst("Paprika-Key");
        if (!"POST".equals(exchange.getRequestMethod()) || apiKey == null || apiKey.isEmpty()) {
            respond(exchange, 403, new JSONObject().put("error", "POST with a Paprika-Key header").toString().getBytes("UTF-8"));
            return;
        }
        String text = new String(readAll(exchange.getRequestBody()), "UTF-8").trim();
        JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        JSONObject reply;
        if (path.equals("/key/create")) {
            reply = makeKey(body, null, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
        } else if (path.startsWith("/key/update/")) {
            String key = URLDecoder.decode(path.substring("/key/update/".length()), "UTF-8");
            reply = makeKey(body, key, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
        } else if (path.equals("/send") || path.equals("/recv") || path.equals("/query")) {
            final Session session = live(body.optString("key", ""));
            if (session == null) {
                reply = new JSONObject().put("state", "invalid_key");
            } else {
                synchronized (session) {
                    if (path.equals("/send")) {
                        reply = send(session, body);
                    } else if (path.equals("/recv")) {
                        reply = recv(session, body);
                    } else {
                        session.await(new Condition() {
                            public boolean done() {
                                return session.received;
                            }
                        });
                        String state = session.ended != null ? session.ended : session.received ? "complete" : "wait";
                        reply = session.reply(state, session.delivered, session.receiverDevice);
                    }
                }
            }
        } else {
            respond(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        respond(exchange, 200, reply.toString().getBytes("UTF-8"));
    }

    private JSONObject makeKey(JSONObject body, String key, String base) throws JSONException {
        JSONArray files = body.optJSONArray("file");
        if (files == null || files.length() == 0) {
            return new JSONObject().put("error", "no file");
        }
        Session session;
        synchronized (sessions) {
            if (key != null) {
                session = live(key);
                if (session == null) {
                    return new JSONObject().put("error", "no such key");
                }
            } else {
                do {
                    key = String.format(Locale.ENGLISH, "%06d", random.nextInt(1000000));
                } while (sessions.containsKey(key));
                session = new Session(key);
                sessions.put(key, session);
            }
        }
        synchronized (session) {
            session.setFiles(files);
            session.createdTime = System.currentTimeMillis() / 1000;
            int lifetime = "upload".equals(body.optString("mode")) ? body.optInt("timeout", KEY_LIFETIME) : KEY_LIFETIME;
            session.expiresTime = session.createdTime + lifetime;
            JSONObject reply = new JSONObject().put("key", key).put("server", base)
                    .put("created_time", session.createdTime).put("expires_time", session.expiresTime);
            if (body.has("region")) {
                reply.put("region", body.getString("region"));
            }
            return reply;
        }
    }

    private JSONObject send(final Session session, JSONObject body) throws Exception {
        String state = body.optString("state", "transfer");
        session.senderDevice = body.optString("device_id", session.senderDevice);
        session.takeTimes(body.optJSONArray("file"));
        if (state.equals("cancel") || state.equals("fail")) {
            session.ended = state;
            session.notifyAll();
            return new JSONObject().put("state", state);
        }
        if (state.equals("complete")) {
            session.uploaded = session.whole();
            session.notifyAll();
            // Bytes still missing: the sender is asked to put them again.
            return session.uploaded ? new JSONObject().put("state", "complete")
                    : session.reply("transfer", session.stored, session.receiverDevice);
        }
        session.await(new Condition() {
            public boolean done() {
                return session.receiverJoined;
            }
        });
        if (session.ended != null) {
            return new JSONObject().put("state", session.ended);
        }
        if (!session.receiverJoined) {
            return new JSONObject().put("state", "no_request");
        }
        return session.reply("transfer", session.stored, session.receiverDevice);
    }

    private JSONObject recv(final Session session, JSONObject body) throws Exception {
        String state = body.optString("state", "transfer");
        session.receiverDevice = body.optString("device_id", session.receiverDevice);
        JSONArray progress = body.optJSONArray("progress");
        for (int i = 0; progress != null && i < progress.length() && i < session.delivered.length; i++) {
            session.delivered[i] = progress.optLong(i, session.delivered[i]);
        }
        if (state.equals("cancel") || state.equals("fail")) {
            session.ended = state;
            session.notifyAll();
            return new JSONObject().put("state", state);
        }
        if (state.equals("complete")) {
            session.received = true;
            session.notifyAll();
            return new JSONObject().put("state", "complete");
        }
        session.receiverJoined = true;
        session.notifyAll();
        session.await(new Condition() {
            public boolean done() {
                return session.uploaded;
            }
        });
        if (session.ended != null) {
            return new JSONObject().put("state", session.ended);
        }
        return session.reply(session.uploaded ? "transfer" : "wait", session.delivered, session.senderDevice);
    }

    private void serveFile(HttpExchange exchange, String rest) throws Exception {
        String[] parts = rest.split("/");
        Session session = parts.length == 2 ? live(parts[0]) : null;
        int index = -1;
        if (session != null && parts[1].matches("\\d+")) {
            index = Integer.parseInt(parts[1]);
        }
        if (session == null || index < 0 || index >= session.sizes.length) {
            respond(exchange, 404, new byte[0]);
            return;
        }
        File file = new File(session.dir(), String.valueOf(index));
        if ("PUT".equals(exchange.getRequestMethod())) {
            synchronized (session) {
                if (!session.receiverJoined || session.ended != null) {
                    respond(exchange, 403, new byte[0]);
                    return;
                }
            }
            long start = 0;
            String range = exchange.getRequestHeaders().getFirst("Content-Range");
            Matcher m = range == null ? null : Pattern.compile("bytes (\\d+)-").matcher(range);
            if (m != null && m.find()) {
                start = Math.min(Long.parseLong(m.group(1)), file.length());
            }
            session.dir().mkdirs();
            long length;
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            try {
                out.setLength(start);
                out.seek(start);
                InputStream in = exchange.getRequestBody();
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                length = out.length();
            } finally {
                out.close();
            }
            synchronized (session) {
                session.stored[index] = length;
                session.notifyAll();
            }
            respond(exchange, length <= session.sizes[index] ? 200 : 400, new byte[0]);
        } else if ("GET".equals(exchange.getRequestMethod())) {
            long size;
            long time;
            synchronized (session) {
                size = session.stored[index] == session.sizes[index] ? session.sizes[index] : -1;
                time = session.times[index];
            }
            if (size < 0) {
                respond(exchange, 404, new byte[0]);
                return;
            }
            long start = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
            if (m != null && m.find()) {
                start = Math.min(Long.parseLong(m.group(1)), size);
            }
            if (time > 0) {
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(time * 1000)));
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            int code = 200;
            if (start > 0) {
                code = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
            }
            exchange.sendResponseHeaders(code, size - start == 0 ? -1 : size - start);
            if (size - start > 0) {
                OutputStream out = exchange.getResponseBody();
                InputStream in = new FileInputStream(file);
                try {
                    in.skip(start);
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
        } else {
            respond(exchange, 405, new byte[0]);
        }
    }

    /** The session under key, or null when there is none or it has expired (its bytes go then). */
    private Session live(String key) {
        synchronized (sessions) {
            Session session = sessions.get(key);
            if (session != null && System.currentTimeMillis() / 1000 > session.expiresTime) {
                sessions.remove(key);
                deleteTree(session.dir());
                session = null;
            }
            return session;
        }
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
