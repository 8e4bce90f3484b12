// Stand-in support (not part of any SDK or server): the item ids a stand-in cloud (Box, OneDrive,
// Dropbox) gives the files in its folder, kept in a properties file in that folder (id = path under the
// folder). An item keeps its id when it is moved or renamed and loses it when it is deleted.
package com.ellalor.stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

public class ItemIds {
    private final File root;
    private final String indexName;
    private final String rootId;
    private final Function<Set<String>, String> newId;

    /**
     * @param rootId the folder's own id, or null to give the folder an id like any item
     * @param newId  makes a new id from the ids already given
     */
    public ItemIds(File root, String indexName, String rootId, Function<Set<String>, String> newId) {
        this.root = root;
        this.indexName = indexName;
        this.rootId = rootId;
        this.newId = newId;
    }

    /** The path of f under the folder ("" for the folder itself). */
    public String rel(File f) {
        String r = root.getAbsolutePath(), a = f.getAbsolutePath();
        return a.equals(r) ? "" : a.substring(r.length() + 1);
    }

    /** The file an id stands for (it may be gone since), or null for an id never given. */
    public File file(String id) {
        synchronized (ItemIds.class) {
            if (rootId != null && rootId.equals(id)) return root;
            String rel = id == null ? null : load().getProperty(id);
            return rel == null ? null : new File(root, rel);
        }
    }

    /** The id of f, given now if f has none yet. */
    public String id(File f) {
        synchronized (ItemIds.class) {
            String rel = rel(f);
            if (rootId != null && rel.isEmpty()) return rootId;
            Properties p = load();
            for (String k : p.stringPropertyNames()) if (rel.equals(p.getProperty(k))) return k;
            String id = newId.apply(p.stringPropertyNames());
            p.setProperty(id, rel);
            save(p);
            return id;
        }
    }

    /** Points the ids of the item at path from and everything under it at path to (to == null: drops them). */
    public void moved(String from, String to) {
        synchronized (ItemIds.class) {
            Properties p = load();
            for (String k : p.stringPropertyNames()) {
                String v = p.getProperty(k);
                if (v.equals(from) || v.startsWith(from + "/")) {
                    if (to == null) p.remove(k);
                    else p.setProperty(k, to + v.substring(from.length()));
                }
            }
            save(p);
        }
    }

    private Properties load() {
        Properties p = new Properties();
        File f = new File(root, indexName);
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException ignored) {
            }
        }
        return p;
    }

    private void save(Properties p) {
        try (OutputStream out = new FileOutputStream(new File(root, indexName))) {
            p.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
