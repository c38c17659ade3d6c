/*
 * Holds six values sent with tag 113 and the one-byte result read back at offset 2. encode writes
 * the values in order, value1 to value6. toBytes writes the same six bytes in reverse order, so
 * the caller must pick the method that matches the byte order it needs.
 */
package pump.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class PairingPacket extends TaggedCodec implements Encodable {
    private int result;
    private int value1;
    private int value6;
    private int value2;
    private int value3;
    private int value4;
    private int value5;

    public PairingPacket(int value1, int value2, int value3, int value4, int value5, int value6) {
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.value6 = value6;
    }

    public PairingPacket(byte[] message) {
        super(message);
    }

    @Override
    public byte[] toBytes() {
        // With values 1 through 6 this gives {6,5,4,3,2,1}, against encode's {1,2,3,4,5,6}; each
        // value keeps only its low 8 bits.
        return new byte[]{
                (byte) (this.value6 & 255),
                (byte) (this.value5 & 255),
                (byte) (this.value4 & 255),
                (byte) (this.value3 & 255),
                (byte) (this.value2 & 255),
                (byte) (this.value1 & 255)
        };
    }

    @Override
    public byte[] encode() {
        return new byte[]{
                (byte) (this.value1 & 255),
                (byte) (this.value2 & 255),
                (byte) (this.value3 & 255),
                (byte) (this.value4 & 255),
                (byte) (this.value5 & 255),
                (byte) (this.value6 & 255)
        };
    }

    @Override
    protected void init() {
        this.tag = 113;
    }

    @Override
    protected void load(byte[] message) {
        // Only result is filled here; a packet built from bytes keeps all six values at 0, since
        // only the six-argument constructor sets them.
        this.result = readUnsigned(copyRange(message, 2, 1));
    }

    public int getResult() {
        return this.result;
    }

    public void markReady() {
        this.setFromBytes(true);
    }

    public void setResult(int result) {
        this.result = result;
    }
}
