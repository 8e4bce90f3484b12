// Stand-in for the Google Drive v3 REST service (www.googleapis.com/drive/v3 and /upload/drive/v3)
// and for the Google sign-in token endpoint behind the GoogleAuthUtil stand-in: a small HTTP server
// on this machine that keeps the drive in a folder (each Drive folder is a directory, each file a
// file; the stable Drive ids are kept in "<folder>.drive-ids" beside it). It serves what the Drive
// client calls: files.list (q, pageSize, pageToken), files.get (metadata, alt=media with Range),
// files.create (metadata; media as media, multipart or resumable upload), files.update (name,
// addParents/removeParents, media), files.copy and files.delete, answering errors in Drive's JSON
// error form. Every Drive call needs a token issued by POST /oauth2/v4/token (account, scope).
// The app reaches it when the "GOOGLE_DRIVE_ROOT_URL" setting (default SharedPreferences, through
// Prefs) holds the address start() returns.
package com.ellalor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    private final File root;
    private final File idFile;
    /** id -> path relative to root ("" is the root, id "root"). */
    private final Properties ids = new Properties();
    private final Map<String, String> idOfPath = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private HttpServer server;
    private boolean idsChanged;

    private static class Upload {
        String fileId;
        JsonObject metadata;
        Map<String, String> query;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    private static class DriveError extends Exception {
        final int code;
        final String reason;

        DriveError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    public DriveServer(File folder) throws IOException {
        folder.mkdirs();
        root = folder;
        idFile = new File(folder.getParentFile(), folder.getName() + ".drive-ids");
        if (idFile.exists()) {
            InputStream in = new FileInputStream(idFile);
            try {
                ids.load(in);
            } finally {
                in.close();
            }
        }
        ids.setProperty("root", "");
        for (String key : ids.stringPropertyNames()) idOfPath.put(ids.getProperty(key), key);
    }

    /** Starts on 127.0.0.1 at a free port and returns the root URL ending in "/". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** The Drive id of the item at this path relative to the folder (ids are made on first sight). */
    public synchronized String idOf(String relativePath) throws IOException {
        String id = idFor(new File(root, relativePath));
        if (idsChanged) saveIds();
        return id;
    }

    // ------------------------------------------------------------------ dispatch

    private synchronized void serve(HttpExchange ex) throws IOException {
        try {
            serveRequest(ex);
        } finally {
            if (idsChanged) saveIds();
        }
    }

    private void serveRequest(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) method = override.toUpperCase(Locale.US);
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = readBody(ex);

            if (path.equals("/oauth2/v4/token") && method.equals("POST")) {
                Map<String, String> form = parseQuery(new String(body, "UTF-8"));
                String account = form.get("account");
                // Any account name that is not empty gets a token, and nothing else in the form is
                // checked, whereas Google's token endpoint checks the client's grant before it
                // issues a token.
                if (account == null || account.isEmpty()) throw new DriveError(400, "invalid_request", "account missing");
                String token = "tok-" + UUID.randomUUID();
                tokens.put(token, account);
                JsonObject answer = new JsonObject();
                // The answer has no expires_in. Tokens live only in memory, so they last until
                // they are revoked or the server stops, whereas Google's access tokens expire.
                answer.addProperty("access_token", token);
                answer.addProperty("token_type", "Bearer");
                sendJson(ex, 200, answer);
                return;
            }
            if (path.equals("/oauth2/v4/revoke")) {
                tokens.remove(query.get("token"));
                sendJson(ex, 200, new JsonObject());
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.containsKey(auth.substring(7))) {
                throw new DriveError(401, "authError", "Invalid Credentials");
            }

            if (path.startsWith("/upload/drive/v3/files")) {
                String id = path.length() > "/upload/drive/v3/files/".length()
                        ? URLDecoder.decode(path.substring("/upload/drive/v3/files/".length()), "UTF-8") : null;
                upload(ex, method, id, query, body);
                return;
            }
            if (!path.startsWith("/drive/v3/files")) throw new DriveError(404, "notFound", "Not Found: " + path);
            String rest = path.substring("/drive/v3/files".length());
            if (rest.isEmpty() || rest.equals("/")) {
                if (method.equals("GET")) sendJson(ex, 200, list(query));
                else if (method.equals("POST")) sendJson(ex, 200, describe(create(json(body), null)));
                else throw new DriveError(405, "badRequest", "Method not allowed");
                return;
            }
            String[] parts = rest.substring(1).split("/");
            String id = URLDecoder.decode(parts[0], "UTF-8");
            if (parts.length == 2 && parts[1].equals("copy") && method.equals("POST")) {
                sendJson(ex, 200, describe(copy(id, json(body))));
            } else if (parts.length == 1 && method.equals("GET")) {
                File file = find(id);
                if ("media".equals(query.get("alt"))) sendMedia(ex, file);
                else sendJson(ex, 200, describe(file));
            } else if (parts.length == 1 && method.equals("PATCH")) {
                sendJson(ex, 200, describe(update(id, json(body), query)));
            } else if (parts.length == 1 && method.equals("DELETE")) {
                File file = find(id);
                if (file.equals(root)) throw new DriveError(403, "insufficientFilePermissions", "The root folder can't be deleted.");
                deleteTree(file);
                forget(file);
                ex.sendResponseHeaders(204, -1);
                ex.close();
            } else {
                throw new DriveError(400, "badRequest", "Unsupported request " + method + " " + path);
            }
        } catch (DriveError e) {
            JsonObject item = new JsonObject();
            item.addProperty("domain", "global");
            item.addProperty("reason", e.reason);
            item.addProperty("message", e.getMessage());
            JsonArray errors = new JsonArray();
            errors.add(item);
            JsonObject error = new JsonObject();
            error.add("errors", errors);
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            JsonObject answer = new JsonObject();
            answer.add("error", error);
            sendJson(ex, e.code, answer);
        } catch (Exception e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 500);
            error.addProperty("message", String.valueOf(e));
            JsonObject answer = new JsonObject();
            answer.add("error", error);
            sendJson(ex, 500, answer);
        }
    }

    // ------------------------------------------------------------------ files.list

    private JsonObject list(Map<String, String> query) throws Exception {
        String q = query.get("q");
        List<File> candidates = new ArrayList<>();
        String parentId = null;
        List<String[]> conditions = new ArrayList<>();
        if (q != null && !q.trim().isEmpty()) {
            for (String clause : q.split("(?i)\\s+and\\s+")) {
                clause = clause.trim();
                java.util.regex.Matcher m;
                // Only these clauses, joined by and, are understood: a parent, trashed, and
                // mimeType or name with =, != or contains. Drive's other fields and its or, not
                // and parentheses get a 400 answer here.
                if ((m = java.util.regex.Pattern.compile("^'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents$").matcher(clause)).matches()) {
                    parentId = unescape(m.group(1));
                } else if ((m = java.util.regex.Pattern.compile("^trashed\\s*=\\s*(true|false)$").matcher(clause)).matches()) {
                    // Nothing is ever trashed here, so trashed = true matches no item and trashed
                    // = false adds no condition; every answer also reports trashed as false.
                    if (m.group(1).equals("true")) conditions.add(new String[]{"none", ""});
                } else if ((m = java.util.regex.Pattern.compile("^(mimeType|name)\\s*(=|!=|contains)\\s*'((?:[^'\\\\]|\\\\.)*)'$").matcher(clause)).matches()) {
                    conditions.add(new String[]{m.group(1) + m.group(2), unescape(m.group(3))});
                } else {
                    throw new DriveError(400, "invalid", "Invalid Value: q (" + clause + ")");
                }
            }
        }
        if (parentId != null) {
            File parent = find(parentId);
            File[] children = parent.listFiles();
            if (children != null) candidates.addAll(Arrays.asList(children));
        } else {
            collect(root, candidates);
        }
        List<File> matched = new ArrayList<>();
        for (File f : candidates) {
            boolean ok = true;
            String mime = mimeOf(f);
            for (String[] c : conditions) {
                switch (c[0]) {
                    case "none": ok = false; break;
                    case "mimeType=": ok &= mime.equals(c[1]); break;
                    case "mimeType!=": ok &= !mime.equals(c[1]); break;
                    case "name=": ok &= f.getName().equals(c[1]); break;
                    case "name!=": ok &= !f.getName().equals(c[1]); break;
                    // Here contains matches any part of the name, ignoring case, whereas Drive
                    // matches a name term by its prefix.
                    case "namecontains": ok &= f.getName().toLowerCase(Locale.US).contains(c[1].toLowerCase(Locale.US)); break;
                    default: throw new DriveError(400, "invalid", "Invalid Value: q");
                }
            }
            if (ok) matched.add(f);
        }
        // The orderBy parameter is not read. Results always come folders first, then by name
        // ignoring case.
        Collections.sort(matched, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        if (pageSize < 1 || pageSize > 1000) throw new DriveError(400, "invalid", "Invalid Value: pageSize");
        int start = 0;
        String token = query.get("pageToken");
        if (token != null && !token.isEmpty()) {
            if (!token.startsWith("p")) throw new DriveError(400, "invalid", "Invalid Value: pageToken");
            start = Integer.parseInt(token.substring(1));
        }
        JsonArray files = new JsonArray();
        int end = Math.min(matched.size(), start + pageSize);
        for (int i = start; i < end; i++) files.add(describe(matched.get(i)));
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "drive#fileList");
        if (end < matched.size()) answer.addProperty("nextPageToken", "p" + end);
        answer.addProperty("incompleteSearch", false);
        answer.add("files", files);
        return answer;
    }

    private void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            out.add(child);
            if (child.isDirectory()) collect(child, out);
        }
    }

    // ------------------------------------------------------------------ create / update / copy

    private File create(JsonObject metadata, byte[] media) throws Exception {
        File parent = root;
        if (metadata.has("parents") && metadata.getAsJsonArray("parents").size() > 0) {
            parent = find(metadata.getAsJsonArray("parents").get(0).getAsString());
        }
        if (!parent.isDirectory()) throw new DriveError(400, "invalid", "The parent is not a folder.");
        String name = metadata.has("name") ? metadata.get("name").getAsString() : "Untitled";
        File target = new File(parent, name);
        // Drive lets several items in one folder share a name, but here each item is a file on
        // disk, so only one item can have a given name and a second one gets 409.
        if (target.exists()) throw new DriveError(409, "conflict", "An item named " + name + " already exists here.");
        // For anything but a folder, the mimeType that was sent is not kept; later answers guess
        // the type from the name's extension (mimeOf), falling back to application/octet-stream.
        String mime = metadata.has("mimeType") ? metadata.get("mimeType").getAsString() : "";
        if (FOLDER_MIME.equals(mime)) {
            if (!target.mkdir()) throw new IOException("mkdir failed: " + target);
        } else {
            write(target, media == null ? new byte[0] : media);
        }
        return target;
    }

    private File update(String id, JsonObject metadata, Map<String, String> query) throws Exception {
        File file = find(id);
        if (metadata.has("parents")) {
            throw new DriveError(403, "fieldNotWritable", "The parents field is not directly writable in update requests. Use the addParents and removeParents parameters instead.");
        }
        File parent = file.getParentFile();
        String add = query.get("addParents");
        String remove = query.get("removeParents");
        if (add != null && !add.isEmpty()) {
            if (remove == null || !find(remove).equals(file.getParentFile())) {
                throw new DriveError(403, "cannotAddParent", "A file here keeps exactly one parent; remove the current one.");
            }
            parent = find(add);
            if (!parent.isDirectory()) throw new DriveError(400, "invalid", "The parent is not a folder.");
            if (isInside(parent, file)) throw new DriveError(400, "invalid", "A folder can't be moved into itself.");
        }
        String name = metadata.has("name") ? metadata.get("name").getAsString() : file.getName();
        File target = new File(parent, name);
        if (!target.equals(file)) {
            // A rename or move onto a name that is already in use is refused with 409 for the same
            // reason as in create, which Drive itself would allow.
            if (target.exists()) throw new DriveError(409, "conflict", "An item named " + name + " already exists here.");
            String oldPath = relative(file);
            if (!file.renameTo(target)) throw new IOException("rename failed: " + file + " -> " + target);
            String newPath = relative(target);
            for (String key : ids.stringPropertyNames()) {
                String p = ids.getProperty(key);
                String moved = p.equals(oldPath) ? newPath
                        : p.startsWith(oldPath + "/") ? newPath + p.substring(oldPath.length()) : null;
                if (moved != null) {
                    ids.setProperty(key, moved);
                    idOfPath.remove(p);
                }
            }
            for (String key : ids.stringPropertyNames()) idOfPath.put(ids.getProperty(key), key);
            saveIds();
        }
        return target;
    }

    private File copy(String id, JsonObject metadata) throws Exception {
        File source = find(id);
        if (source.isDirectory()) throw new DriveError(403, "cannotCopyFile", "This file cannot be copied by the user.");
        String parentId = metadata.has("parents") ? metadata.getAsJsonArray("parents").get(0).getAsString() : idFor(source.getParentFile());
        // A copy into the source's own folder needs another name on disk.
        String name = metadata.has("name") ? metadata.get("name").getAsString()
                : find(parentId).equals(source.getParentFile()) ? "Copy of " + source.getName() : source.getName();
        JsonObject created = new JsonObject();
        created.addProperty("name", name);
        JsonArray parents = new JsonArray();
        parents.add(parentId);
        created.add("parents", parents);
        return create(created, read(source));
    }

    // ------------------------------------------------------------------ uploads

    private void upload(HttpExchange ex, String method, String fileId, Map<String, String> query, byte[] body) throws Exception {
        String type = query.get("uploadType");
        // Upload sessions live only in memory. They never expire and are lost when the server
        // stops, whereas a Drive upload session expires after a while.
        if ("resumable".equals(type) && query.containsKey("upload_id")) {
            Upload upload = uploads.get(query.get("upload_id"));
            if (upload == null) throw new DriveError(404, "notFound", "Upload session not found.");
            String range = ex.getRequestHeaders().getFirst("Content-Range");
            long total = -1;
            if (range != null && range.startsWith("bytes ")) {
                String[] r = range.substring(6).split("/");
                if (!r[1].equals("*")) total = Long.parseLong(r[1]);
                if (!r[0].equals("*")) {
                    long first = Long.parseLong(r[0].split("-")[0]);
                    if (first != upload.received.size()) throw new DriveError(400, "badContent", "Chunk out of order.");
                }
            }
            upload.received.write(body);
            if (total >= 0 && upload.received.size() >= total) {
                uploads.remove(query.get("upload_id"));
                sendJson(ex, 200, describe(finishUpload(upload.fileId, upload.metadata, upload.received.toByteArray(), upload.query)));
            } else {
                if (upload.received.size() > 0) {
                    ex.getResponseHeaders().add("Range", "bytes=0-" + (upload.received.size() - 1));
                }
                ex.sendResponseHeaders(308, -1);
                ex.close();
            }
        } else if ("resumable".equals(type)) {
            Upload upload = new Upload();
            upload.fileId = fileId;
            upload.metadata = json(body);
            upload.query = query;
            if (fileId != null) find(fileId);
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, upload);
            String location = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getRawPath()
                    + "?uploadType=resumable&upload_id=" + uploadId;
            ex.getResponseHeaders().add("Location", location);
            ex.sendResponseHeaders(200, -1);
            ex.close();
        } else if ("multipart".equals(type)) {
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            List<byte[]> parts = splitMultipart(body, boundary);
            if (parts.size() != 2) throw new DriveError(400, "badContent", "A multipart upload needs metadata and media.");
            sendJson(ex, 200, describe(finishUpload(fileId, json(parts.get(0)), parts.get(1), query)));
        } else if ("media".equals(type)) {
            sendJson(ex, 200, describe(finishUpload(fileId, new JsonObject(), body, query)));
        } else {
            throw new DriveError(400, "invalid", "Invalid Value: uploadType");
        }
    }

    private File finishUpload(String fileId, JsonObject metadata, byte[] media, Map<String, String> query) throws Exception {
        if (fileId == null) return create(metadata, media);
        File file = update(fileId, metadata, query);
        if (file.isDirectory()) throw new DriveError(400, "invalid", "A folder has no content.");
        write(file, media);
        return file;
    }

    private List<byte[]> splitMultipart(byte[] body, String boundary) throws IOException {
        String text = new String(body, "ISO-8859-1");
        List<byte[]> parts = new ArrayList<>();
        for (String chunk : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            if (chunk.startsWith("--") || chunk.trim().isEmpty()) continue;
            int start = chunk.indexOf("\r\n\r\n");
            if (start < 0) continue;
            String content = chunk.substring(start + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.add(content.getBytes("ISO-8859-1"));
        }
        return parts;
    }

    // ------------------------------------------------------------------ answers

    private void sendMedia(HttpExchange ex, File file) throws Exception {
        if (file.isDirectory()) throw new DriveError(403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
        long total = file.length();
        String range = ex.getRequestHeaders().getFirst("Range");
        long first = 0, last = total - 1;
        int status = 200;
        if (range != null && range.startsWith("bytes=") && total > 0) {
            String[] r = range.substring(6).split("-", -1);
            first = Long.parseLong(r[0]);
            if (r.length > 1 && !r[1].isEmpty()) last = Math.min(total - 1, Long.parseLong(r[1]));
            if (first >= total) throw new DriveError(416, "requestedRangeNotSatisfiable", "Range not satisfiable");
            status = 206;
            ex.getResponseHeaders().add("Content-Range", "bytes " + first + "-" + last + "/" + total);
        }
        ex.getResponseHeaders().add("Content-Type", mimeOf(file));
        long length = total == 0 ? 0 : last - first + 1;
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length > 0) {
            RandomAccessFile in = new RandomAccessFile(file, "r");
            OutputStream out = ex.getResponseBody();
            try {
                in.seek(first);
                byte[] buffer = new byte[8192];
                long left = length;
                while (left > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) break;
                    out.write(buffer, 0, n);
                    left -= n;
                }
            } finally {
                in.close();
                out.close();
            }
        }
        ex.close();
    }

    /**
     * The fields parameter is not read, so every answer carries the same set of properties. Drive
     * v3 returns only the fields that were asked for, or a small default set.
     */
    private JsonObject describe(File file) throws IOException {
        JsonObject item = new JsonObject();
        item.addProperty("kind", "drive#file");
        item.addProperty("id", idFor(file));
        item.addProperty("name", file.equals(root) ? "My Drive" : file.getName());
        item.addProperty("mimeType", mimeOf(file));
        if (!file.equals(root)) {
            JsonArray parents = new JsonArray();
            parents.add(idFor(file.getParentFile()));
            item.add("parents", parents);
        }
        if (file.isFile()) item.addProperty("size", String.valueOf(file.length()));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        item.addProperty("modifiedTime", format.format(new Date(file.lastModified())));
        item.addProperty("trashed", false);
        // The link points back at this server, which serves no page at that path, instead of at
        // Drive's web app.
        item.addProperty("webViewLink", "http://127.0.0.1:" + server.getAddress().getPort() + "/file/d/" + idFor(file) + "/view");
        return item;
    }

    /** Also answers for the other stand-in servers in this package. */
    static void sendJson(HttpExchange ex, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes("UTF-8");
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // ------------------------------------------------------------------ storage

    private String mimeOf(File file) {
        if (file.isDirectory()) return FOLDER_MIME;
        String guess = URLConnection.guessContentTypeFromName(file.getName());
        return guess == null ? "application/octet-stream" : guess;
    }

    private File find(String id) throws DriveError {
        String path = ids.getProperty(id);
        File file = path == null ? null : (path.isEmpty() ? root : new File(root, path));
        if (file == null || !file.exists()) throw new DriveError(404, "notFound", "File not found: " + id + ".");
        return file;
    }

    private String idFor(File file) throws IOException {
        String path = relative(file);
        String known = idOfPath.get(path);
        if (known != null) return known;
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        ids.setProperty(id, path);
        idOfPath.put(path, id);
        idsChanged = true;
        return id;
    }

    private void forget(File file) throws IOException {
        String path = relative(file);
        for (String key : ids.stringPropertyNames()) {
            String p = ids.getProperty(key);
            if (p.equals(path) || p.startsWith(path + "/")) {
                ids.remove(key);
                idOfPath.remove(p);
            }
        }
        saveIds();
    }

    private String relative(File file) {
        String base = root.getAbsolutePath();
        String full = file.getAbsolutePath();
        return full.equals(base) ? "" : full.substring(base.length() + 1).replace(File.separatorChar, '/');
    }

    private boolean isInside(File candidate, File folder) {
        for (File f = candidate; f != null; f = f.getParentFile()) {
            if (f.equals(folder)) return true;
        }
        return false;
    }

    private void saveIds() throws IOException {
        idsChanged = false;
        OutputStream out = new FileOutputStream(idFile);
        try {
            ids.store(out, "Drive ids of " + root);
        } finally {
            out.close();
        }
    }

    private void deleteTree(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        if (!file.delete()) throw new IOException("delete failed: " + file);
    }

    private static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static byte[] read(File file) throws IOException {
        return readAll(new FileInputStream(file));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        try {
            while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
        } finally {
            in.close();
        }
        return buffer.toByteArray();
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            byte[] raw = readAll(in);
            return raw.length == 0 ? raw : readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(raw)));
        }
        return readAll(in);
    }

    private static JsonObject json(byte[] body) throws IOException {
        String text = new String(body, "UTF-8").trim();
        if (text.isEmpty()) return new JsonObject();
        JsonElement element = new JsonParser().parse(text);
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static String unescape(String value) {
        return value.replace("\\'", "'").replace("\\\\", "\\");
    }

    /** Also reads the queries of the other stand-in servers in this package. */
    static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            query.put(key, value);
        }
        return query;
    }
}
