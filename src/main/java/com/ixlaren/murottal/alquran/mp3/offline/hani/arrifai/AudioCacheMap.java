package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, by audio uri. Savers and updaters use it on their worker
 * threads, so every change is made under the map's lock; listeners are told outside it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile AudioCacheListener.CacheEventListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * An unknown uri gives an empty item that is not added to the map.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        return item == null ? CacheItem.empty() : item;
    }

    public boolean isCached(String uri) {
        return hasItem(uri) && items.get(uri).downloaded;
    }

    public String getPath(String uri) {
        return getItem(uri).path;
    }

    // The setters below add an item for a uri that is not in the map yet.
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * An earlier path whose file is still on disk has that file deleted, and the outcome goes to
     * the delete listener.
     */
    public void setPath(String uri, String path) {
        String oldPath;
        synchronized (this) {
            CacheItem item = obtain(uri);
            oldPath = item.path;
            item.path = path;
        }
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            boolean deleted = new File(oldPath).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(uri, oldPath, deleted);
            }
        }
    }

    /**
     * The status listener hears of a status only when it differs from the item's earlier one.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheListener.CacheEventListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    /**
     * Adds the other map's items; for a uri in both, the other map's item wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /**
     * The folder on external storage that downloads go to.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "q").getPath();
    }

    /**
     * A path in the download folder named after the uri's file name, numbered ("001-1.mp3") when a
     * file already stands there.
     */
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    public synchronized void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = obtain(in.readUTF());
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
        }
    }

    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
        }
    }
}
