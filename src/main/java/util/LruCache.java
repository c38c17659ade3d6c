/*
 * A size-bounded cache backed by an access-ordered LinkedHashMap, which evicts the least recently
 * used entry once the entry count goes over capacity.
 */
package util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> {

    private int capacity;
    private LinkedHashMap<K, V> map;

    public LruCache(final int capacity) {
        this.capacity = capacity;
        // Sizing the table to capacity/0.75 + 1 lets it hold capacity entries without rehashing.
        // For example, 12 gives 16 + 1 = 17.
        int initialCapacity = (int) Math.ceil(capacity / 0.75f) + 1;
        this.map = new LinkedHashMap<K, V>(initialCapacity, 0.75f, true) {

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> entry) {
                // Called by put after insertion, so the map briefly holds capacity + 1 entries
                // before the eldest one, the least recently read or written, is dropped.
                return size() > LruCache.this.capacity;
            }
        };
    }

    /**
     * containsKey does not count as an access, so it leaves the eviction order unchanged, unlike
     * get.
     */
    public boolean contains(Object key) {
        return map.containsKey(key);
    }

    public V get(K key) {
        return map.get(key);
    }

    public void put(K key, V value) {
        map.put(key, value);
    }

}
