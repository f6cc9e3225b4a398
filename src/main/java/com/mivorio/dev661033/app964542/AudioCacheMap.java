/*
 * Holds per-track cache records (state, cached flag, file name, progress) keyed by track URI, and
 * turns keys into files in the audio cache directory. Setters create a record on first use and
 * tell the StatusListener only when a value changes. Getters never create a record; they answer
 * CacheItem.empty() for unknown or null keys. toJson and fromJson define the file format the cache
 * services read and write, and merge folds another map in, deleting files whose entries it
 * replaces.
 */
package com.mivorio.dev661033.app964542;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track URI. The cached files themselves live in
 * one folder on external storage. The map is read and written by the cache services' worker
 * threads while the main thread changes it, hence the concurrent map.
 */
public class AudioCacheMap {

  public interface DeleteListener {
    void onDelete(String key, String path, boolean deleted);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  DeleteListener deleteListener;
  /**
   * changed reads this into a local first, so a listener cleared by another thread between the
   * null check and the call cannot cause a NullPointerException.
   */
  StatusListener statusListener;

  private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /**
   * Stores an empty CacheItem the first time a key is set, so every setter works on a stored
   * record.
   */
  private CacheItem getOrCreate(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  private void changed(String key, CacheItem item) {
    StatusListener listener = statusListener;
    if (listener != null) listener.onStatusChanged(key, item.state);
  }

  public boolean contains(String key) {
    return key != null && items.containsKey(key);
  }

  public CacheItem getItem(String key) {
    CacheItem item = key != null ? items.get(key) : null;
    return item != null ? item : CacheItem.empty();
  }

  public CacheItem.CacheState getState(String key) {
    return getItem(key).state;
  }

  public boolean isCached(String key) {
    return getItem(key).cached;
  }

  public void setState(String key, CacheItem.CacheState state) {
    CacheItem item = getOrCreate(key);
    // Equal values are ignored, so listeners hear only real changes; the same holds in setCached
    // and setProgress.
    if (item.state != state) {
      item.state = state;
      changed(key, item);
    }
  }

  public void setCached(String key, boolean cached) {
    CacheItem item = getOrCreate(key);
    if (item.cached != cached) {
      item.cached = cached;
      changed(key, item);
    }
  }

  public void setProgress(String key, int progress) {
    CacheItem item = getOrCreate(key);
    if (item.progress != progress) {
      item.progress = progress;
      changed(key, item);
    }
  }

  /**
   * Stores the file's name; the path is always resolved in the cache folder.
   */
  public void setPath(String key, String path) {
    // Only the last path segment is kept. For example, /x/cache/000000ff_song.mp3 is stored as
    // 000000ff_song.mp3, and getPath later resolves it against the current cache directory.
    getOrCreate(key).fileName = new File(path).getName();
  }

  /**
   * The full path of a key's cached file. A bare file name that is no key, such as a CacheItem's
   * fileName, resolves in the cache folder too. Anything else gives an empty string.
   */
  public String getPath(String key) {
    if (key == null || key.length() == 0) return "";
    CacheItem item = items.get(key);
    String name = item != null ? item.fileName : key;
    if (name == null || name.length() == 0 || name.indexOf('/') >= 0) return "";
    return new File(getDirectory(), name).getPath();
  }

  public String getDirectory() {
    return StorageUtils.getAudioCacheDirectory().getPath();
  }

  /**
   * A file name from the URI's last segment, prefixed with the URI's hash so that equal names
   * from different URIs do not collide.
   */
  public String makePath(String fromUri) {
    // For example, a URI whose hashCode is 255 and whose last segment is song.mp3 becomes
    // 000000ff_song.mp3. A negative hash prints as its eight-digit two's-complement hex.
    String name = String.format("%08x_%s", fromUri.hashCode(), URLUtil.guessFileName(fromUri, null, null));
    return new File(getDirectory(), name).getPath();
  }

  /**
   * Copies every entry of other into this map; other's entries win. When both hold a key with
   * different files, the file of the replaced entry is deleted.
   */
  public void merge(AudioCacheMap other) {
    for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
      String key = entry.getKey();
      CacheItem old = items.get(key);
      // A delete happens only when the replaced entry has a non-empty file name different from the
      // incoming one. The listener is told whether the delete succeeded.
      if (old != null && old.fileName.length() > 0 && !old.fileName.equals(entry.getValue().fileName)) {
        File file = new File(getDirectory(), old.fileName);
        if (file.exists()) {
          boolean deleted = file.delete();
          if (deleteListener != null) deleteListener.onDelete(key, file.getPath(), deleted);
        }
      }
      // The other map's CacheItem object itself is stored, so both maps share it afterwards.
      items.put(key, entry.getValue());
    }
  }

  public String toJson() throws JSONException {
    JSONObject json = new JSONObject();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      JSONObject value = new JSONObject();
      // The state is written by enum name and read back with valueOf, so renaming a CacheState
      // makes older files fail to load.
      value.put("state", item.state.name());
      value.put("cached", item.cached);
      value.put("fileName", item.fileName);
      value.put("progress", item.progress);
      json.put(entry.getKey(), value);
    }
    return json.toString();
  }

  public static AudioCacheMap fromJson(String text) throws JSONException {
    // A loaded map starts with no DeleteListener and no StatusListener.
    AudioCacheMap map = new AudioCacheMap(null);
    JSONObject json = new JSONObject(text);
    Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      // Every field is required: a missing one throws JSONException, and the whole file fails to
      // load.
      JSONObject value = json.getJSONObject(key);
      CacheItem item = new CacheItem();
      item.state = CacheItem.CacheState.valueOf(value.getString("state"));
      item.cached = value.getBoolean("cached");
      item.fileName = value.getString("fileName");
      item.progress = value.getInt("progress");
      map.items.put(key, item);
    }
    return map;
  }
}
