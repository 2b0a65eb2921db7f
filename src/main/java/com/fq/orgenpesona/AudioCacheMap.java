package com.fq.orgenpesona;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache records by URL, least recently used first. When a new key would pass the capacity,
 * the least recently used entry goes and its downloaded file is deleted, which deleteListener is
 * told. Every status given is told to statusListener. The services and tasks reach one map from
 * several threads, so every access holds the map's lock.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String fromUrl, String toPath, boolean success);
    }

    /**
     * Stands for "no cache"; the service replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    FileDeleteListener deleteListener;
    StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > capacity) {
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(final String fromUrl, final String path) {
        if (path != null && path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                @Override
                public void onResult(boolean success) {
                    FileDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(fromUrl, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The entry for key, added when there is none.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void tellStatus(String key, CacheItem.CacheState status) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The record for key, or an empty one when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            entry(key).status = status;
        }
        tellStatus(key, status);
    }

    public void setStatusWithProgress(String key, int progress, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = entry(key);
            item.progress = progress;
            item.status = status;
        }
        tellStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).pinned = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /**
     * The path stored for key. A key without an entry is taken as the name of a file in the cache
     * folder, as CacheSyncTask asks for the path of an entry's fileName.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.path;
        }
        return new File(getDirectory(), key).getPath();
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = entry(key);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    /**
     * A path in the cache folder that no file has yet, keeping the extension of the URL's file.
     */
    public String createPath(String url) {
        String extension = "";
        String name = Uri.parse(url).getLastPathSegment();
        if (name != null && name.lastIndexOf('.') >= 0) {
            extension = name.substring(name.lastIndexOf('.'));
        }
        return new File(getDirectory(), UUID.randomUUID().toString() + extension).getPath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * The folder on external storage the downloads go to.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.fq.orgenpesona/files/audio_cache").getPath();
    }

    /**
     * Adds every entry of map to this one; an entry of map replaces one this map has for the same
     * key.
     */
    public void mergeFrom(AudioCacheMap map) {
        Map<String, CacheItem> others;
        synchronized (map) {
            others = new LinkedHashMap<>(map.items);
        }
        synchronized (this) {
            items.putAll(others);
        }
    }

    /**
     * Writes the entries, least recently used first, so that reading them back keeps that order.
     */
    public void writeTo(OutputStream stream) throws IOException {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            entries = new ArrayList<>(items.entrySet());
        }
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            out.writeUTF(item.fileName);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Adds the entries that writeTo wrote. An unknown status name is an IllegalArgumentException.
     */
    public void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.status = CacheItem.CacheState.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.fileName = in.readUTF();
            item.path = in.readUTF();
            item.progress = in.readInt();
            synchronized (this) {
                items.put(key, item);
            }
        }
    }
}
