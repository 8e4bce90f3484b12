// Stand-in for the Dropbox servers (API v2 on the api and content hosts, and the web sign-in page
// /1/connect): a small HTTP server on this machine keeping the Dropbox files in a folder. It serves the
// calls the app makes through the real Dropbox SDK: users/get_current_account, files/list_folder,
// create_folder, copy, move, move_batch and move_batch/check, delete, download, get_thumbnail, upload,
// and auth/token/revoke. Tokens are the ones its /1/connect page gave out (the page the browser shows;
// consenting redirects to db-<app key>://1/connect with the token). Item ids are kept in the folder's
// ".dropbox-ids" file (through ItemIds). The app reaches it when the system property "dropbox.host" holds the host:port
// start() returns (DropboxClientHolder then points DbxHost at it, over plain http).
package com.ellalor.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

public class DropboxServer {
    private static final String INDEX = ".dropbox-ids";
    private final File root;
    private final ItemIds ids;
    private final String displayName;
    private final String email;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Future<JsonObject>> jobs = new ConcurrentHashMap<>();
    private final ExecutorService jobRunner = Executors.newSingleThreadExecutor();
    private HttpServer server;

    /** A failed call: the HTTP status, error_summary and the route's error union. */
    static class ApiError extends Exception {
        final int status;
        final JsonObject error;

        ApiError(int status, String summary, JsonObject error) {
            super(summary);
            this.status = status;
            this.error = error;
        }
    }

    public DropboxServer(File root, String displayName, String email) {
        this.root = root;
        this.ids = new ItemIds(root, INDEX, null, known -> "id:" + UUID.randomUUID().toString().replace("-", "").substring(0, 22));
        this.displayName = displayName;
        this.email = email;
        root.mkdirs();
    }

    /** Starts on 127.0.0.1 with a free port; returns "127.0.0.1:port". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        jobRunner.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestURI().getPath();
        try {
            if (route.equals("/1/connect")) {
                connect(ex);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            if (token == null || !tokens.contains(token))
                throw new ApiError(401, "invalid_access_token/", tag("invalid_access_token"));
            byte[] body = read(ex.getRequestBody());
            String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
            JsonObject arg = parse(argHeader != null ? argHeader : new String(body, StandardCharsets.UTF_8));
            switch (route) {
                case "/2/users/get_current_account":
                    json(ex, account());
                    break;
                case "/2/auth/token/revoke":
                    tokens.remove(token);
                    json(ex, null);
                    break;
                case "/2/files/list_folder":
                    json(ex, listFolder(arg));
                    break;
                case "/2/files/create_folder":
                    json(ex, createFolder(arg));
                    break;
                case "/2/files/copy":
                    json(ex, relocate(arg.get("from_path").getAsString(), arg.get("to_path").getAsString(), true));
                    break;
                case "/2/files/move":
                    json(ex, relocate(arg.get("from_path").getAsString(), arg.get("to_path").getAsString(), false));
                    break;
                case "/2/files/move_batch":
                    json(ex, moveBatch(arg));
                    break;
                case "/2/files/move_batch/check":
                    json(ex, moveBatchCheck(arg));
                    break;
                case "/2/files/delete":
                    json(ex, delete(arg));
                    break;
                case "/2/files/download":
                    download(ex, arg);
                    break;
                case "/2/files/get_thumbnail":
                    thumbnail(ex, arg);
                    break;
                case "/2/files/upload":
                    json(ex, upload(arg, body));
                    break;
                default:
                    send(ex, 404, "text/plain", ("Unknown route " + route).getBytes(StandardCharsets.UTF_8));
            }
        } catch (ApiError e) {
            JsonObject o = new JsonObject();
            o.addProperty("error_summary", e.getMessage());
            o.add("error", e.error);
            send(ex, e.status, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", ("Error in call: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------- sign-in page ----------

    private void connect(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        if (q.get("k") == null || q.get("state") == null) {
            send(ex, 400, "text/plain", "k and state are needed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // A token is issued and the browser is redirected at once. The real Dropbox page first
        // asks the user to sign in and approve the app; here nothing is shown, and every request
        // that carries k and state is granted.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        String location = "db-" + q.get("k") + "://1/connect?oauth_token=oauth2:&oauth_token_secret=" + token
                + "&uid=" + uid() + "&state=" + URLEncoder.encode(q.get("state"), "UTF-8");
        ex.getResponseHeaders().add("Location", location);
        send(ex, 302, "text/plain", location.getBytes(StandardCharsets.UTF_8));
    }

    private String uid() {
        return String.valueOf(Math.abs(email.hashCode()));
    }

    private JsonObject account() {
        JsonObject name = new JsonObject();
        String[] parts = displayName.split(" ", 2);
        name.addProperty("given_name", parts[0]);
        name.addProperty("surname", parts.length > 1 ? parts[1] : "");
        name.addProperty("familiar_name", parts[0]);
        name.addProperty("display_name", displayName);
        name.addProperty("abbreviated_name", displayName.substring(0, 1));
        JsonObject rootInfo = tag("user");
        rootInfo.addProperty("root_namespace_id", uid());
        rootInfo.addProperty("home_namespace_id", uid());
        JsonObject o = new JsonObject();
        String id = "dbid:" + uid();
        while (id.length() < 40) id += "0";
        o.addProperty("account_id", id);
        o.add("name", name);
        o.addProperty("email", email);
        o.addProperty("email_verified", true);
        o.addProperty("disabled", false);
        o.addProperty("locale", "en");
        o.addProperty("referral_link", "https://db.tt/" + uid());
        o.addProperty("is_paired", false);
        o.add("account_type", tag("basic"));
        o.add("root_info", rootInfo);
        return o;
    }

    // ---------- files ----------

    private JsonObject listFolder(JsonObject arg) throws ApiError {
        File dir = existing(arg.get("path").getAsString(), "path");
        if (!dir.isDirectory()) throw lookup("path", "not_folder");
        JsonArray entries = new JsonArray();
        for (File c : children(dir)) entries.add(metadata(c));
        JsonObject o = new JsonObject();
        o.add("entries", entries);
        o.addProperty("cursor", "cursor-" + ids.id(dir));
        // has_more is always false and every child comes back in one reply. Real Dropbox can split
        // a long listing into pages, which the client then fetches through list_folder/continue
        // with the cursor.
        o.addProperty("has_more", false);
        return o;
    }

    private JsonObject createFolder(JsonObject arg) throws ApiError {
        File f = target(arg.get("path").getAsString(), "path");
        if (!f.mkdir()) throw new ApiError(409, "path/no_write_permission/", nested("path", tag("no_write_permission")));
        return metadata(f);
    }

    private JsonObject relocate(String fromPath, String toPath, boolean copy) throws ApiError {
        File from = existing(fromPath, "from_lookup");
        if (from.equals(root)) throw new ApiError(409, "cant_move_folder_into_itself/", tag("cant_move_folder_into_itself"));
        File to = target(toPath, "to");
        if (to.getAbsolutePath().startsWith(from.getAbsolutePath() + File.separator))
            throw new ApiError(409, "cant_move_folder_into_itself/", tag("cant_move_folder_into_itself"));
        try {
            if (copy) {
                copyTree(from, to);
            } else {
                String old = ids.rel(from);
                if (!from.renameTo(to)) throw new IOException("can't move " + fromPath);
                ids.moved(old, ids.rel(to));
            }
        } catch (IOException e) {
            throw new ApiError(409, "to/no_write_permission/", nested("to", tag("no_write_permission")));
        }
        return metadata(to);
    }

    private JsonObject moveBatch(JsonObject arg) {
        final JsonArray entries = arg.getAsJsonArray("entries");
        String jobId = "job-" + UUID.randomUUID();
        jobs.put(jobId, jobRunner.submit(() -> {
            JsonArray done = new JsonArray();
            for (JsonElement e : entries) {
                JsonObject p = e.getAsJsonObject();
                JsonObject result = new JsonObject();
                try {
                    result.add("metadata", relocate(p.get("from_path").getAsString(), p.get("to_path").getAsString(), false));
                } catch (ApiError err) {
                    JsonObject failed = tag("failed");
                    failed.add("failed", err.error);
                    return failed;
                }
                done.add(result);
            }
            JsonObject complete = tag("complete");
            complete.add("entries", done);
            return complete;
        }));
        JsonObject o = tag("async_job_id");
        o.addProperty("async_job_id", jobId);
        return o;
    }

    private JsonObject moveBatchCheck(JsonObject arg) throws ApiError {
        Future<JsonObject> job = jobs.get(arg.get("async_job_id").getAsString());
        if (job == null) throw new ApiError(409, "invalid_async_job_id/", tag("invalid_async_job_id"));
        if (!job.isDone()) return tag("in_progress");
        try {
            return job.get();
        } catch (Exception e) {
            throw new ApiError(409, "internal_error/", tag("internal_error"));
        }
    }

    private JsonObject delete(JsonObject arg) throws ApiError {
        File f = existing(arg.get("path").getAsString(), "path_lookup");
        if (f.equals(root)) throw new ApiError(409, "path_write/disallowed_name/", nested("path_write", tag("disallowed_name")));
        JsonObject meta = metadata(f);
        String old = ids.rel(f);
        deleteTree(f);
        ids.moved(old, null);
        return meta;
    }

    private void download(HttpExchange ex, JsonObject arg) throws ApiError, IOException {
        File f = existing(arg.get("path").getAsString(), "path");
        if (f.isDirectory()) throw lookup("path", "not_file");
        // Only the file's current rev can be downloaded; any other rev gives path/not_found.
        // Dropbox keeps earlier revisions and serves the one asked for.
        if (arg.has("rev") && !arg.get("rev").isJsonNull() && !rev(f).equals(arg.get("rev").getAsString()))
            throw lookup("path", "not_found");
        // The header is built from this stub's own metadata. It carries no content_hash, which
        // real Dropbox includes for files.
        ex.getResponseHeaders().add("Dropbox-API-Result", metadata(f).toString());
        send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    private void thumbnail(HttpExchange ex, JsonObject arg) throws ApiError, IOException {
        File f = existing(arg.get("path").getAsString(), "path");
        BufferedImage image = f.isDirectory() ? null : ImageIO.read(f);
        if (image == null) throw new ApiError(409, "unsupported_extension/", tag("unsupported_extension"));
        String size = arg.has("size") ? tagOf(arg.get("size")) : "w64h64";
        String[] wh = size.substring(1).split("h");
        // Only the size is read. Any thumbnail mode argument is ignored, and the image is always
        // shrunk to fit inside the size without ever being enlarged.
        double scale = Math.min(1.0, Math.min(Double.parseDouble(wh[0]) / image.getWidth(), Double.parseDouble(wh[1]) / image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        thumb.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, arg.has("format") && tagOf(arg.get("format")).equals("png") ? "png" : "jpeg", out);
        ex.getResponseHeaders().add("Dropbox-API-Result", metadata(f).toString());
        send(ex, 200, "application/octet-stream", out.toByteArray());
    }

    private JsonObject upload(JsonObject arg, byte[] body) throws ApiError {
        String path = arg.get("path").getAsString();
        // Only overwrite is honoured. The update mode, which Dropbox applies when the given rev
        // matches, is treated like add, so an existing file gives a conflict. autorename and
        // client_modified are ignored as well.
        boolean overwrite = arg.has("mode") && tagOf(arg.get("mode")).equals("overwrite");
        File f;
        try {
            f = target(path, "path");
        } catch (ApiError conflict) {
            f = existing(path, "path");
            if (!overwrite || f.isDirectory()) {
                JsonObject failed = new JsonObject();
                failed.add("reason", nested("conflict", tag(f.isDirectory() ? "folder" : "file")));
                failed.addProperty("upload_session_id", "none");
                JsonObject e = tag("path");
                e.add("path", failed);
                throw new ApiError(409, "path/conflict/", e);
            }
        }
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(body);
        } catch (IOException e) {
            throw new ApiError(409, "path/no_write_permission/", nested("path", tag("no_write_permission")));
        }
        return metadata(f);
    }

    // ---------- the folder ----------

    /** The file at a path ("", "/a/b", "id:x" or "id:x/rel"), compared without case as Dropbox does. */
    private File resolve(String path) throws ApiError {
        File base = root;
        if (path.startsWith("id:")) {
            int slash = path.indexOf('/');
            base = ids.file(slash < 0 ? path : path.substring(0, slash));
            if (base == null) return null;
            path = slash < 0 ? "" : path.substring(slash);
        }
        File f = base;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            File next = null;
            for (File c : f.isDirectory() ? children(f) : new File[0])
                if (c.getName().equalsIgnoreCase(part)) next = c;
            f = next != null ? next : new File(f, part);
        }
        return f;
    }

    private File existing(String path, String errorTag) throws ApiError {
        File f = resolve(path);
        if (f == null || !f.exists()) throw lookup(errorTag, "not_found");
        return f;
    }

    /** The file a new item goes to: its parent folder must be there and the name free. */
    private File target(String path, String errorTag) throws ApiError {
        File f = resolve(path);
        // Dropbox creates missing parent folders when a file is uploaded. Here a missing parent
        // gives not_found instead.
        if (f == null || !f.getParentFile().isDirectory()) throw lookup(errorTag, "not_found");
        if (f.exists())
            throw new ApiError(409, errorTag + "/conflict/" + (f.isDirectory() ? "folder" : "file") + "/",
                    nested(errorTag, nested("conflict", tag(f.isDirectory() ? "folder" : "file"))));
        return f;
    }

    private File[] children(File dir) {
        File[] all = dir.listFiles((d, n) -> !n.equals(INDEX));
        if (all == null) return new File[0];
        Arrays.sort(all);
        return all;
    }

    private JsonObject metadata(File f) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject o = tag(f.isDirectory() ? "folder" : "file");
        String display = "/" + ids.rel(f);
        o.addProperty("name", f.getName());
        o.addProperty("id", ids.id(f));
        o.addProperty("path_lower", display.toLowerCase(Locale.ROOT));
        o.addProperty("path_display", display);
        if (!f.isDirectory()) {
            String when = iso.format(new Date(f.lastModified()));
            o.addProperty("client_modified", when);
            o.addProperty("server_modified", when);
            o.addProperty("rev", rev(f));
            o.addProperty("size", f.length());
        }
        return o;
    }

    private String rev(File f) {
        // The rev is built from the modification time and the length, so two versions with the
        // same time and size share one rev. Dropbox gives each revision its own rev.
        return String.format("%012x", f.lastModified() ^ (f.length() << 40));
    }

    private void copyTree(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.mkdir()) throw new IOException("can't make " + dst);
            for (File c : children(src)) copyTree(c, new File(dst, c.getName()));
        } else {
            Files.copy(src.toPath(), dst.toPath());
        }
    }

    private void deleteTree(File f) {
        File[] all = f.listFiles();
        if (all != null) for (File c : all) deleteTree(c);
        f.delete();
    }

    // ---------- JSON and HTTP ----------

    private static JsonObject tag(String tag) {
        JsonObject o = new JsonObject();
        o.addProperty(".tag", tag);
        return o;
    }

    private static JsonObject nested(String tag, JsonObject value) {
        JsonObject o = tag(tag);
        o.add(tag, value);
        return o;
    }

    private static ApiError lookup(String errorTag, String reason) {
        return new ApiError(409, errorTag + "/" + reason + "/", nested(errorTag, tag(reason)));
    }

    private static String tagOf(JsonElement e) {
        return e.isJsonPrimitive() ? e.getAsString() : e.getAsJsonObject().get(".tag").getAsString();
    }

    private static JsonObject parse(String text) {
        if (text == null || text.trim().isEmpty() || text.trim().equals("null")) return new JsonObject();
        return new Gson().fromJson(text, JsonObject.class);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json", (o == null ? "null" : o.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
