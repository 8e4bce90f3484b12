// Stand-in support for the Box Android Content SDK (not an SDK class): the Box cloud kept in a folder on
// this machine, named by the system property "box.cloud.dir" (default: <java.io.tmpdir>/box-cloud).
// Folder "0" is that folder; other item ids are numbers kept in its ".box-ids" file (through
// com.ellalor.stubserver.ItemIds).
package com.box.androidsdk.content;

import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.ellalor.stubserver.ItemIds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class BoxLocalCloud {
    private static final String INDEX = ".box-ids";

    private BoxLocalCloud() {
    }

    public static File root() {
        String dir = System.getProperty("box.cloud.dir");
        File root = new File(dir != null ? dir : new File(System.getProperty("java.io.tmpdir"), "box-cloud").getPath());
        root.mkdirs();
        return root;
    }

    private static ItemIds ids() {
        return new ItemIds(root(), INDEX, "0",
                known -> String.valueOf(known.stream().mapToLong(Long::parseLong).max().orElse(0) + 1));
    }

    static File file(String id) throws BoxException {
        File f = ids().file(id);
        if (f == null || !f.exists()) throw new BoxException("404 not_found: item " + id);
        return f;
    }

    static File folder(String id) throws BoxException {
        File f = file(id);
        if (!f.isDirectory()) throw new BoxException("404 not_found: folder " + id);
        return f;
    }

    static String id(File f) throws BoxException {
        try {
            return ids().id(f);
        } catch (UncheckedIOException e) {
            throw new BoxException(e.getMessage(), e);
        }
    }

    /** Points the ids of f and everything under it at their new place (to == null: drops them). */
    private static void relocate(String from, String to) throws IOException {
        try {
            ids().moved(from, to);
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    private static String rel(File f) {
        return ids().rel(f);
    }

    public static BoxItem item(File f) throws BoxException {
        BoxItem item = f.isDirectory() ? new BoxFolder() : new BoxFile();
        item.set(id(f), f.getName(), new Date(f.lastModified()));
        return item;
    }

    static List<BoxItem> list(String folderId) throws BoxException {
        File[] children = folder(folderId).listFiles();
        if (children == null) throw new BoxException("folder " + folderId + " can't be read");
        Arrays.sort(children);
        List<BoxItem> items = new ArrayList<>();
        for (File c : children) {
            if (!c.getName().equals(INDEX)) items.add(item(c));
        }
        return items;
    }

    private static File free(File parent, String name) throws BoxException {
        File f = new File(parent, name);
        if (f.exists()) throw new BoxException("409 item_name_in_use: " + name);
        return f;
    }

    static BoxFolder createFolder(String parentId, String name) throws BoxException {
        File f = free(folder(parentId), name);
        if (!f.mkdir()) throw new BoxException("folder " + name + " can't be made");
        return (BoxFolder) item(f);
    }

    static BoxItem copy(String id, String parentId) throws BoxException {
        File src = file(id);
        File dst = free(folder(parentId), src.getName());
        try {
            copyTree(src, dst);
        } catch (IOException e) {
            throw new BoxException(e.getMessage(), e);
        }
        return item(dst);
    }

    private static void copyTree(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.mkdir()) throw new IOException("can't make " + dst);
            String[] names = src.list();
            for (String n : names == null ? new String[0] : names) copyTree(new File(src, n), new File(dst, n));
        } else {
            copyBytes(src, dst, null);
        }
    }

    static BoxItem move(String id, String parentId, String newName) throws BoxException {
        File src = file(id);
        if (src.equals(root())) throw new BoxException("403 the root folder can't be moved");
        File parent = parentId == null ? src.getParentFile() : folder(parentId);
        File dst = free(parent, newName == null ? src.getName() : newName);
        String from = rel(src);
        if (!src.renameTo(dst)) throw new BoxException("item " + id + " can't be moved");
        try {
            relocate(from, rel(dst));
        } catch (IOException e) {
            throw new BoxException(e.getMessage(), e);
        }
        return item(dst);
    }

    static void delete(String id) throws BoxException {
        File f = file(id);
        if (f.equals(root())) throw new BoxException("403 the root folder can't be deleted");
        String from = rel(f);
        // The item and everything under it are removed from disk at once and can't be brought
        // back, whereas Box itself moves a deleted item to its trash; this local cloud keeps no
        // trash.
        if (!deleteTree(f)) throw new BoxException("item " + id + " can't be deleted");
        try {
            relocate(from, null);
        } catch (IOException e) {
            throw new BoxException(e.getMessage(), e);
        }
    }

    private static boolean deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        return f.delete();
    }

    static BoxFile upload(File local, String parentId, String name, ProgressListener listener) throws BoxException {
        File dst = free(folder(parentId), name != null ? name : local.getName());
        try {
            copyBytes(local, dst, listener);
        } catch (IOException e) {
            dst.delete();
            throw new BoxException(e.getMessage(), e);
        }
        return (BoxFile) item(dst);
    }

    static BoxFile uploadNewVersion(File local, String fileId) throws BoxException {
        File dst = file(fileId);
        if (dst.isDirectory()) throw new BoxException("404 not_found: file " + fileId);
        try {
            copyBytes(local, dst, null);
        } catch (IOException e) {
            throw new BoxException(e.getMessage(), e);
        }
        return (BoxFile) item(dst);
    }

    static long download(File target, String fileId, ProgressListener listener) throws BoxException {
        File src = file(fileId);
        if (src.isDirectory()) throw new BoxException("404 not_found: file " + fileId);
        try {
            return copyBytes(src, target, listener);
        } catch (IOException e) {
            throw new BoxException(e.getMessage(), e);
        }
    }

    private static long copyBytes(File src, File dst, ProgressListener listener) throws IOException {
        long total = src.length(), done = 0;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                if (listener != null) listener.onProgressChanged(done, total);
            }
        }
        return done;
    }
}
