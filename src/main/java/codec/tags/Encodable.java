/*
 * Contract for objects that serialize themselves to a byte array.
 */
package codec.tags;

public interface Encodable {
    byte[] toBytes();
}
