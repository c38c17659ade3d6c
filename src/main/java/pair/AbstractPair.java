/*
 * Base for immutable key/value holders whose toString prints "key=value"; for example, key 3 and
 * value "a" print "3=a".
 */
package pair;

public abstract class AbstractPair<K, V> {

    private K key;
    private V value;

    protected AbstractPair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        return this.getKey() + "=" + this.getValue();
    }
}
