// Stand-in support for the OneDrive SDK (not an SDK class): the OneDrive kept in a folder on this
// machine, named by the system property "onedrive.cloud.dir" (default: <java.io.tmpdir>/onedrive-cloud).
// Item "root" is that folder; other item ids are kept in its ".onedrive-ids" file (through
// com.ellalor.stubserver.ItemIds). Holds the request builders and requests that IOneDriveClient.getDrive()
// leads to, with the members the app calls; as in the SDK, the work runs on a background thread and the
// callbacks on the main thread.
package com.onedrive.sdk.extensions;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.ellalor.stubserver.ItemIds;
import com.google.gson.JsonObject;
import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.AsyncMonitor;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalOneDrive {
    private static final String INDEX = ".onedrive-ids";
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    private LocalOneDrive() {
    }

    public interface Work<T> {
        T run() throws ClientException;
    }


    /** Runs work in the background and hands its result or failure to callback on the main thread. */
    static <T> void run(final ICallback<T> callback, final Work<T> work, final IClientConfig config) {
        final Handler main = new Handler(Looper.getMainLooper());
        BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (config != null) {
                        IAccountInfo account = config.getAuthenticator().getAccountInfo();
                        if (account == null || !MSAAuthenticator.isSignedIn(account.getAccessToken()))
                            throw new ClientException("401 unauthenticated: sign in to OneDrive again", null);
                    }
                    final T result = work.run();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success(result);
                        }
                    });
                } catch (final RuntimeException e) {
                    final ClientException ex = e instanceof ClientException ? (ClientException) e : new ClientException(e.getMessage(), e);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.failure(ex);
                        }
                    });
                }
            }
        });
    }

    public static File root() {
        String dir = System.getProperty("onedrive.cloud.dir");
        File root = new File(dir != null ? dir : new File(System.getProperty("java.io.tmpdir"), "onedrive-cloud").getPath());
        root.mkdirs();
        return root;
    }

    private static ItemIds ids() {
        return new ItemIds(root(), INDEX, "root", known -> "LOCAL!"
                + (known.stream().mapToLong(k -> Long.parseLong(k.substring(k.indexOf('!') + 1))).max().orElse(100) + 1));
    }

    private static String rel(File f) {
        return ids().rel(f);
    }

    private static File file(String id) {
        File f = ids().file(id);
        if (f == null || !f.exists()) throw new ClientException("404 itemNotFound: " + id, null);
        return f;
    }

    private static File folder(String id) {
        File f = file(id);
        if (!f.isDirectory()) throw new ClientException("400 invalidRequest: " + id + " is not a folder", null);
        return f;
    }

    private static String id(File f) {
        return ids().id(f);
    }

    private static void relocate(String from, String to) {
        ids().moved(from, to);
    }

    private static File[] children(File dir) {
        File[] all = dir.listFiles();
        if (all == null) throw new ClientException("folder " + dir.getName() + " can't be read", null);
        Arrays.sort(all);
        return Arrays.stream(all).filter(c -> !c.getName().equals(INDEX)).toArray(File[]::new);
    }

    private static JsonObject json(File f, String expand) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject o = new JsonObject();
        o.addProperty("id", id(f));
        o.addProperty("name", f.equals(root()) ? "root" : f.getName());
        o.addProperty("lastModifiedDateTime", iso.format(new Date(f.lastModified())));
        o.addProperty("size", f.length());
        if (!f.equals(root())) {
            JsonObject parent = new JsonObject();
            String parentRel = rel(f.getParentFile());
            parent.addProperty("id", id(f.getParentFile()));
            parent.addProperty("path", "/drive/root:" + (parentRel.isEmpty() ? "" : "/" + parentRel));
            o.add("parentReference", parent);
        }
        JsonArray thumbnails = new JsonArray();
        if (f.isDirectory()) {
            JsonObject folder = new JsonObject();
            folder.addProperty("childCount", children(f).length);
            o.add("folder", folder);
        } else {
            o.add("file", new JsonObject());
            String url = f.toURI().toString();
            // The download URL here is the file's own file: URI, where the service hands out a
            // short-lived HTTPS link.
            o.addProperty("@content.downloadUrl", url);
            // Only names ending in jpg, jpeg, png, gif, bmp or webp get a thumbnail set, and its
            // one large entry points at the file itself; the service makes scaled small, medium
            // and large thumbnails for many file types.
            if (f.getName().toLowerCase(Locale.US).matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
                JsonObject large = new JsonObject();
                large.addProperty("url", url);
                JsonObject set = new JsonObject();
                set.addProperty("id", "0");
                set.add("large", large);
                thumbnails.add(set);
            }
        }
        // Only "thumbnails" (anywhere in expand), "children" and "children(expand=thumbnails)" are
        // understood, and children come as one list sorted by file name; the service parses
        // general OData expand options.
        if (expand != null && expand.contains("thumbnails")) o.add("thumbnails", thumbnails);
        if (expand != null && expand.startsWith("children") && f.isDirectory()) {
            String childExpand = expand.startsWith("children(expand=thumbnails)") ? "thumbnails" : null;
            JsonArray list = new JsonArray();
            for (File c : children(f)) list.add(json(c, childExpand));
            o.add("children", list);
        }
        return o;
    }

    private static File free(File parent, String name) {
        File f = new File(parent, name);
        if (f.exists()) throw new ClientException("409 nameAlreadyExists: " + name, null);
        return f;
    }

    private static void copyTree(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.mkdir()) throw new IOException("can't make " + dst);
            for (File c : children(src)) copyTree(c, new File(dst, c.getName()));
        } else {
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
        }
    }

    private static boolean deleteTree(File f) {
        File[] all = f.listFiles();
        if (all != null) for (File c : all) deleteTree(c);
        return f.delete();
    }

    public static class DriveRequestBuilder {
        private final IClientConfig config;

        DriveRequestBuilder(IClientConfig config) {
            this.config = config;
        }

        public DriveRequest buildRequest() {
            return new DriveRequest(config);
        }

        public ItemRequestBuilder getItems(String id) {
            return new ItemRequestBuilder(config, id, null);
        }
    }

    public static class DriveRequest {
        private final IClientConfig config;

        DriveRequest(IClientConfig config) {
            this.config = config;
        }

        /**
         * The drive is fixed: id "local", type personal, an owner with id "1" and a display name
         * from "onedrive.user.name", and no quota, which the service's drive resource reports.
         */
        public void get(ICallback<Drive> callback) {
            config.getLogger().logDebug("GET /drive");
            run(callback, () -> {
                JsonObject user = new JsonObject();
                user.addProperty("id", "1");
                user.addProperty("displayName", System.getProperty("onedrive.user.name", "OneDrive User"));
                JsonObject owner = new JsonObject();
                owner.add("user", user);
                JsonObject drive = new JsonObject();
                drive.addProperty("id", "local");
                drive.addProperty("driveType", "personal");
                drive.add("owner", owner);
                return new Drive(drive);
            }, config);
        }
    }

    /** An item, named by its id, or by its parent's id and its name (children().byId(name)). */
    public static class ItemRequestBuilder {
        private final IClientConfig config;
        private final String id;
        private final String childName;

        ItemRequestBuilder(IClientConfig config, String id, String childName) {
            this.config = config;
            this.id = id;
            this.childName = childName;
        }

        File target() {
            return childName == null ? file(id) : new File(folder(id), childName);
        }

        public ItemRequest buildRequest() {
            return new ItemRequest(this);
        }

        public ItemCollectionRequestBuilder getChildren() {
            return new ItemCollectionRequestBuilder(this);
        }

        public ItemStreamRequestBuilder getContent() {
            return new ItemStreamRequestBuilder(this);
        }

        public ItemCopyRequestBuilder getCopy(String name, ItemReference parentReference) {
            return new ItemCopyRequestBuilder(this, name, parentReference);
        }
    }

    public static class ItemRequest {
        private final ItemRequestBuilder item;
        private String expand;

        ItemRequest(ItemRequestBuilder item) {
            this.item = item;
        }

        public ItemRequest expand(String expand) {
            this.expand = expand;
            return this;
        }

        public void get(ICallback<Item> callback) {
            item.config.getLogger().logDebug("GET item " + item.id + " expand=" + expand);
            run(callback, () -> Item.of(json(item.target(), expand)), item.config);
        }

        /**
         * Only the name and parentReference of changes take effect, renaming or moving the item;
         * other fields the service can update, such as description, are ignored here.
         */
        public void patch(final Item changes, ICallback<Item> callback) {
            item.config.getLogger().logDebug("PATCH item " + item.id);
            run(callback, () -> {
                File src = item.target();
                if (src.equals(root())) throw new ClientException("403 accessDenied: the root can't be changed", null);
                File parent = changes.parentReference != null ? folder(changes.parentReference.id) : src.getParentFile();
                File dst = free(parent, changes.name != null ? changes.name : src.getName());
                String from = rel(src);
                if (!src.renameTo(dst)) throw new ClientException("item " + item.id + " can't be moved", null);
                relocate(from, rel(dst));
                return Item.of(json(dst, null));
            }, item.config);
        }

        /**
         * The item and everything under it are removed from disk at once, whereas on the service a
         * deleted item goes to the recycle bin.
         */
        public void delete(ICallback<Void> callback) {
            item.config.getLogger().logDebug("DELETE item " + item.id);
            run(callback, () -> {
                File f = item.target();
                if (f.equals(root())) throw new ClientException("403 accessDenied: the root can't be deleted", null);
                String from = rel(f);
                if (!deleteTree(f)) throw new ClientException("item " + item.id + " can't be deleted", null);
                relocate(from, null);
                return null;
            }, item.config);
        }
    }

    public static class ItemCollectionRequestBuilder {
        private final ItemRequestBuilder parent;

        ItemCollectionRequestBuilder(ItemRequestBuilder parent) {
            this.parent = parent;
        }

        public ItemRequestBuilder byId(String name) {
            return new ItemRequestBuilder(parent.config, parent.id, name);
        }

        public ItemCollectionRequest buildRequest() {
            return new ItemCollectionRequest(parent);
        }
    }

    public static class ItemCollectionRequest {
        private final ItemRequestBuilder parent;

        ItemCollectionRequest(ItemRequestBuilder parent) {
            this.parent = parent;
        }

        public void post(final Item newItem, ICallback<Item> callback) {
            parent.config.getLogger().logDebug("POST children of " + parent.id);
            run(callback, () -> {
                if (newItem.folder == null) throw new ClientException("400 invalidRequest: only folders are made here", null);
                File f = free(folder(parent.id), newItem.name);
                if (!f.mkdir()) throw new ClientException("folder " + newItem.name + " can't be made", null);
                return Item.of(json(f, null));
            }, parent.config);
        }
    }

    public static class ItemStreamRequestBuilder {
        private final ItemRequestBuilder item;

        ItemStreamRequestBuilder(ItemRequestBuilder item) {
            this.item = item;
        }

        public ItemStreamRequest buildRequest() {
            return new ItemStreamRequest(item);
        }
    }

    public static class ItemStreamRequest {
        private final ItemRequestBuilder item;

        ItemStreamRequest(ItemRequestBuilder item) {
            this.item = item;
        }

        public void put(final byte[] content, final IProgressCallback<Item> callback) {
            item.config.getLogger().logDebug("PUT content of " + item.id + (item.childName != null ? "/" + item.childName : ""));
            final Handler main = new Handler(Looper.getMainLooper());
            run(callback, () -> {
                File f = item.target();
                if (f.isDirectory()) throw new ClientException("400 invalidRequest: a folder has no content", null);
                try (OutputStream out = new FileOutputStream(f)) {
                    for (int off = 0; off < content.length; off += 8192) {
                        int n = Math.min(8192, content.length - off);
                        out.write(content, off, n);
                        final long done = off + n;
                        main.post(() -> callback.progress(done, content.length));
                    }
                } catch (IOException e) {
                    throw new ClientException(e.getMessage(), e);
                }
                return Item.of(json(f, null));
            }, item.config);
        }
    }

    public static class ItemCopyRequestBuilder {
        private final ItemRequestBuilder item;
        private final String name;
        private final ItemReference parentReference;

        ItemCopyRequestBuilder(ItemRequestBuilder item, String name, ItemReference parentReference) {
            this.item = item;
            this.name = name;
            this.parentReference = parentReference;
        }

        public ItemCopyRequest buildRequest() {
            return new ItemCopyRequest(this);
        }
    }

    public static class ItemCopyRequest {
        private final ItemCopyRequestBuilder copy;

        ItemCopyRequest(ItemCopyRequestBuilder copy) {
            this.copy = copy;
        }

        /**
         * The copy is finished before the callback runs, so the monitor already holds the new
         * item; the service copies asynchronously and the SDK's monitor is polled for the result.
         */
        public void post(ICallback<AsyncMonitor<Item>> callback) {
            copy.item.config.getLogger().logDebug("POST copy of " + copy.item.id);
            run(callback, () -> {
                File src = copy.item.target();
                File dst = free(folder(copy.parentReference.id), copy.name != null ? copy.name : src.getName());
                try {
                    copyTree(src, dst);
                } catch (IOException e) {
                    throw new ClientException(e.getMessage(), e);
                }
                return new AsyncMonitor<>(Item.of(json(dst, null)));
            }, copy.item.config);
        }
    }
}
