/*
 * Two concurrent maps acting as one cache, where primary entries win over secondary ones. Reads
 * check primary first; putPrimary also drops the key from secondary, and the optional listener
 * hears each single put.
 */
package app.video.detect.source;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DualMapCache<K, V> {

    public final ConcurrentHashMap<K, V> primary;
    public final ConcurrentHashMap<K, V> secondary;
    public CacheListener<K, V> listener;

    public DualMapCache() {
        this.primary = new ConcurrentHashMap<>();
        this.secondary = new ConcurrentHashMap<>();
    }

    public DualMapCache(CacheListener<K, V> listener) {
        this.primary = new ConcurrentHashMap<>();
        this.secondary = new ConcurrentHashMap<>();
        this.listener = listener;
    }

    public void clear() {
        primary.clear();
        secondary.clear();
    }

    public boolean contains(K key) {
        return primary.containsKey(key) || secondary.containsKey(key);
    }

    public V get(K key) {
        V result = primary.get(key);
        if (result == null) {
            result = secondary.get(key);
        }
        return result;
    }

    public Set<K> keySet() {
        // With secondary empty the live primary key view is returned; otherwise a new set of both,
        // so a key in both counts once in size.
        if (secondary.isEmpty()) {
            return primary.keySet();
        }
        Set<K> set = new HashSet<>();
        set.addAll(primary.keySet());
        set.addAll(secondary.keySet());
        return set;
    }

    /**
     * Bypasses the listener and leaves any secondary entries for these keys in place.
     */
    public void putAllPrimary(Map<K, V> map) {
        primary.putAll(map);
    }

    public V putPrimary(K key, V value) {
        V previous = primary.put(key, value);
        // The listener is told after the primary write but before the secondary entry is removed.
        if (listener != null) listener.onPut(key, value, false);
        secondary.remove(key);
        return previous;
    }

    public V putSecondary(K key, V value) {
        // Here the listener runs before the write.
        if (listener != null) listener.onPut(key, value, true);
        return secondary.put(key, value);
    }

    public int size() {
        return keySet().size();
    }

    @SuppressWarnings("unused")
    public interface CacheListener<K, V> {
        void onPut(K key, V value, boolean isSecondary);
    }

}
