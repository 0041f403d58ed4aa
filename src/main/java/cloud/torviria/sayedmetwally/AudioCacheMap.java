package cloud.torviria.sayedmetwally;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Least recently used map from uri to CacheItem. When an entry is added beyond the capacity, the
 * least recently used one is dropped, its downloaded file is deleted and deleteListener is told.
 * All access is synchronized on the map, because AsyncTasks and worker services touch it too.
 * statusListener is called outside the lock; deleteListener is called from within the put that
 * evicts, so it must not wait on another thread that uses this map.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        /** file is the full path of the deleted file. */
        void onDeleted(String key, String file, boolean success);
    }

    /**
     * Placeholder map. Its capacity is 0, so anything put into it is dropped again at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheControl.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    /** Access order: every get or put moves the entry to the end, so the eldest is the LRU one. */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.capacity) {
                    evict(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Deletes the file of an evicted entry if it was downloaded. A file that is already gone
     * counts as deleted.
     */
    private void evict(String key, CacheItem item) {
        if (item.downloaded && item.localFile.length() > 0) {
            String path = getDirectory() + "/" + item.localFile;
            File file = new File(path);
            boolean success = !file.exists() || file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(key, path, success);
            }
        }
    }

    /** The entry for the uri, created (and possibly evicting another) when absent. */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void statusChanged(String uri, CacheItem.CacheState newStatus) {
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, newStatus);
        }
    }

    /** The public Podcasts directory on external storage. It is not created here. */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /**
     * A name-based UUID of the uri followed by its last path segment, e.g.
     * "0f3c..._episode1.mp3". Characters that are not safe in a file name become '_', and the
     * extension is kept.
     */
    public String makeFileName(String uri) {
        String hash = UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString().replace("-", "");
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment == null || segment.length() == 0) {
            return hash;
        }
        return hash + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /** CacheItem.empty() when the uri has no entry. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    public synchronized int getPosition(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.position : -1;
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.localFile : "";
    }

    /** The directory plus the entry's file name, or "" when there is no entry or no file name. */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        if (item == null || item.localFile.length() == 0) {
            return "";
        }
        return getDirectory() + "/" + item.localFile;
    }

    public synchronized void setFileName(String uri, String fileName) {
        obtain(uri).localFile = fileName;
    }

    public synchronized void setPosition(String uri, int position) {
        obtain(uri).position = position;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    /** statusListener is only called when the status really changes. */
    public void setStatus(String uri, CacheItem.CacheState newStatus) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            changed = item.status != newStatus;
            item.status = newStatus;
        }
        if (changed) {
            statusChanged(uri, newStatus);
        }
    }

    public void setPositionAndStatus(String uri, int position, CacheItem.CacheState newStatus) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.position = position;
            changed = item.status != newStatus;
            item.status = newStatus;
        }
        if (changed) {
            statusChanged(uri, newStatus);
        }
    }

    /**
     * Takes in the entries of other that this map lacks. For a uri both have, this map's entry is
     * kept if it is downloaded, otherwise other's entry replaces it. The items are shared, not
     * copied, since callers drop other afterwards.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem own = items.get(entry.getKey());
                if (own == null || !own.downloaded) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * A JSON array of {"uri", "downloaded", "status", "file", "position"} objects, least recently
     * used first, so fromJson restores the same order. An entry with a null uri is left out,
     * because JSON names cannot be null.
     */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("downloaded", item.downloaded);
            object.put("status", item.status.name());
            object.put("file", item.localFile);
            object.put("position", item.position);
            array.put(object);
        }
        return array.toString();
    }

    /**
     * Parses the output of toJson into a map without listeners. An unknown status name throws
     * IllegalArgumentException.
     */
    static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
        JSONArray array = new JSONArray(json);
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.downloaded = object.getBoolean("downloaded");
            item.status = CacheItem.CacheState.valueOf(object.getString("status"));
            item.localFile = object.getString("file");
            item.position = object.getInt("position");
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }
}
