/*
 * Tag-105 packet carrying one value, which load takes from the byte at offset 2 of a received
 * payload or which callers set directly.
 */
package app.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

/**
 * 值类型封包（Tag 105）。
 */
public class ValuePacket105 extends TaggedCodec implements Encodable {

    private int value;

    public ValuePacket105() {
    }

    public ValuePacket105(byte[] payloadBytes) {
        super(payloadBytes);
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    @Override
    public byte[] encode() {
        return null;
    }

    @Override
    protected void init() {
        tag = 105;
    }

    @Override
    protected void load(byte[] payloadBytes) {
        // Offsets 0 and 1 are not read, so the payload must hold at least 3 bytes.
        this.value = readUnsigned(copyRange(payloadBytes, 2, 1));
    }

    public int getValue() {
        return this.value;
    }

    public void markDone() {
        setFromBytes(true);
    }

    public void setValue(int value) {
        this.value = value;
    }
}
