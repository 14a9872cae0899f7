package com.miritix.alanjackson;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries by URL, at most maxSize of them: the one used longest ago goes
 * first, and its cached file is deleted with it. The map is saved to and loaded from an app file.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // The cache folder, shared by every map; AudioCacheService sets it when it is created.
    private static String directory = "";

    public DeleteCallback deleteCallback;
    public CacheStatusListener.StatusCallback cacheStatusCallback;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // Access order, so the eldest entry is the one used longest ago
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) return false;
                if (eldest.getValue().cached) {
                    String path = new File(directory, eldest.getValue().fileName).getAbsolutePath();
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteCallback != null)
                        AudioCacheMap.this.deleteCallback.onDeleted(eldest.getKey(), path, success);
                }
                return true;
            }
        };
    }

    /**
     * Use the app's external cache folder, or its internal one when there is no external storage
     */
    static void setDirectory(Context context) {
        File cacheDir = context.getExternalCacheDir();
        directory = new File(cacheDir != null ? cacheDir : context.getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * Read the entries saved in the app file; a missing file throws FileNotFoundException
     */
    public void load(Context context, String filename, Cancellable cancellable) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            int count = in.readInt();
            for (int i = 0; i < count && !cancellable.isCancelled(); i++) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.fileName = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.progress = in.readInt();
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Write the entries to the app file; a cancelled save leaves the file as it was
     */
    public void save(Context context, String filename, Cancellable cancellable) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (this) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (cancellable.isCancelled()) return;
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().fileName);
                out.writeUTF(entry.getValue().status.name());
                out.writeBoolean(entry.getValue().cached);
                out.writeInt(entry.getValue().progress);
            }
        }
        FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            bytes.writeTo(file);
        } finally {
            file.close();
        }
    }

    // The entry for key, made when there is none yet
    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = fileNameFor(key);
            items.put(key, item);
        }
        return item;
    }

    // The URL's last part, after a hash of the whole URL that keeps names apart
    private static String fileNameFor(String key) {
        return Integer.toHexString(key.hashCode()) + "_" +
            key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtainItem(key).status = status;
        }
        if (cacheStatusCallback != null) cacheStatusCallback.setStatus(key, status);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setProgress(String key, int progress) {
        obtainItem(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setCached(String key, boolean cached) {
        obtainItem(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return new File(directory, item != null ? item.fileName : fileNameFor(key)).getAbsolutePath();
    }

    public String createTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    public synchronized void setTempPath(String key, String path) {
        obtainItem(key).tempPath = path;
    }

    public synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    /**
     * Take in the other map's entries this map lacks, and its downloaded files this map lacks
     */
    public void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    CacheItem item = items.get(entry.getKey());
                    if (item == null || (!item.cached && entry.getValue().cached))
                        items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
