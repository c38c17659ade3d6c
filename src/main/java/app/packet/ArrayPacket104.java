/*
 * Tag-104 packet that serialises 24 values into 48 bytes with no leading code, high byte first in
 * toBytes and low byte first in encode. A received payload yields only a one-byte sequence number
 * through load.
 */
package app.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

/**
 * 数组类型封包（Tag 104），24 项数值按两字节编码。
 */
public class ArrayPacket104 extends TaggedCodec implements Encodable {

    private int sequence;
    private int[] entries;

    public ArrayPacket104(byte[] payloadBytes) {
        super(payloadBytes);
    }

    public ArrayPacket104(int[] entries) {
        this.entries = entries;
    }

    @Override
    public byte[] toBytes() {
        byte[] out = new byte[48];
        for (int i = 0; i < 24; i++) {
            // Value i fills bytes 2i and 2i+1, so 258 becomes 1, 2 here and 2, 1 in encode. Both
            // methods require at least 24 entries.
            int base = i * 2;
            int v = this.entries[i];
            out[base + 0] = (byte) ((v >>> 8) & 255);
            out[base + 1] = (byte) (v & 255);
        }
        return out;
    }

    @Override
    public byte[] encode() {
        byte[] out = new byte[48];
        for (int i = 0; i < 24; i++) {
            int base = i * 2;
            int v = this.entries[i];
            out[base + 0] = (byte) (v & 255);
            out[base + 1] = (byte) ((v >>> 8) & 255);
        }
        return out;
    }

    @Override
    protected void init() {
        tag = 104;
    }

    @Override
    protected void load(byte[] payloadBytes) {
        // Entries are not loaded, so an instance built from bytes throws in toBytes or encode.
        this.sequence = readUnsigned(copyRange(payloadBytes, 2, 1));
    }

    public int getSequence() {
        return this.sequence;
    }

    public void markDone() {
        setFromBytes(true);
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
