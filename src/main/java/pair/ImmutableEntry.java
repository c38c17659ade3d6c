/*
 * A map entry whose setValue always throws, so its value cannot be replaced through Map.Entry; the
 * base class supplies its equality and hashing.
 */
package pair;

import org.apache.commons.collections4.keyvalue.AbstractMapEntry;

public final class ImmutableEntry<K, V> extends AbstractMapEntry<K, V> {

    public ImmutableEntry(K key, V value) {
        super(key, value);
    }

    @Override
    public V setValue(V value) {
        throw new UnsupportedOperationException("setValue() is not supported");
    }
}
