package com.cydevia.lagudadali;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The downloaded files of a cache, by link URL, oldest first. Past its capacity the oldest entry
 * is dropped and its file deleted. Saved as JSON in the app's files dir by AudioCacheSaver and
 * read back by AudioCacheLoader. Used from the main thread and the cache workers, so every
 * method is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String filePath, boolean result);
    }

    /** Shared empty map; never written to. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    DeleteListener deleteListener;
    StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** True when the map has an entry for the key, whatever its state. */
    public synchronized boolean isDownloaded(String key) {
        return (key != null) && items.containsKey(key);
    }

    /** True when the entry's file is on disk. */
    public synchronized boolean isCached(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        StatusListener listener;
        synchronized (this) {
            CacheItem item = entry(key);
            if ((item == null) || (item.status == status)) return;
            item.status = status;
            listener = statusListener;
        }
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized void setFlag(String key, boolean flag) {
        CacheItem item = entry(key);
        if (item != null) item.cached = flag;
    }

    public synchronized void setSlot(String key, int slot) {
        CacheItem item = entry(key);
        if (item != null) item.slot = slot;
    }

    public synchronized void setPosition(String key, int position) {
        CacheItem item = entry(key);
        if (item != null) item.position = position;
    }

    public void setSlotStatus(String key, int slot, CacheItem.Status status) {
        setSlot(key, slot);
        setStatus(key, status);
    }

    /** Keeps only the file's name; the directory is always getDirectory(). */
    public synchronized void setFilePath(String key, String filePath) {
        CacheItem item = entry(key);
        if (item != null) item.filename = (filePath != null) ? new File(filePath).getName() : "";
    }

    /** The full path of the entry's file; a key that is no entry is taken for a file name. */
    public synchronized String getFilePath(String key) {
        if (key == null) return "";
        CacheItem item = items.get(key);
        String name = (item != null) ? item.filename : ((key.indexOf('/') < 0) ? key : "");
        if ((name == null) || (name.length() == 0)) return "";
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.filename : "";
    }

    /** A path in the cache directory named after the link's last segment and its hash. */
    public String createFilePath(String uri) {
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        name = Integer.toHexString(uri.hashCode()) + "_" + name;
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** Downloads go to the app's external music dir, or its files dir when there is none. */
    public String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) dir = new File(context.getFilesDir(), "audio");
        return dir.getAbsolutePath();
    }

    /** Copies the other map's entries into this one, replacing entries with the same key. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) copies.put(e.getKey(), e.getValue().copy());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                items.remove(e.getKey());
                items.put(e.getKey(), e.getValue());
            }
            trim();
        }
    }

    private synchronized CacheItem entry(String key) {
        if ((key == null) || (this == EMPTY)) return null;
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /** Drops the oldest entries past capacity, deleting their files and telling the listener. */
    private synchronized void trim() {
        while (items.size() > capacity) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            Map.Entry<String, CacheItem> oldest = it.next();
            String key = oldest.getKey();
            String path = getFilePath(key);
            boolean cached = oldest.getValue().cached;
            it.remove();
            if (cached && (path.length() > 0)) {
                boolean deleted = new File(path).delete();
                if (deleteListener != null) deleteListener.onDeleteResult(key, path, deleted);
            }
        }
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            array.put(new JSONObject().put("key", e.getKey()).put("filename", item.filename)
                    .put("cached", item.cached).put("status", item.status.name()).put("slot", item.slot)
                    .put("position", item.position));
        }
        return array.toString();
    }

    /** Writes the map to the file through a temporary file, so a failed write keeps the old one. */
    void save(File file) throws IOException, JSONException {
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(toJson().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(file)) throw new IOException("Cannot write " + file);
    }

    static AudioCacheMap load(File file) throws IOException, JSONException {
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) throw new IOException("Short read of " + file);
                n += r;
            }
        }
        JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.filename = o.optString("filename");
            item.cached = o.optBoolean("cached");
            item.status = CacheItem.Status.valueOf(o.optString("status", "NONE"));
            item.slot = o.optInt("slot", -1);
            item.position = o.optInt("position");
            map.items.put(o.getString("key"), item);
        }
        return map;
    }
}
