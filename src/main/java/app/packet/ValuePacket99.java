/*
 * Tag-99 packet carrying one value, which load takes from the byte at offset 2 of a received
 * payload or which callers set directly.
 */
package app.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

/**
 * 值类型封包（Tag 99），用于单字段接收。
 */
public class ValuePacket99 extends TaggedCodec implements Encodable {

    private int value;

    public ValuePacket99() {
    }

    public ValuePacket99(byte[] payloadBytes) {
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
        tag = 99;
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
