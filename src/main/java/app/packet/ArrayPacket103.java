/*
 * Tag-103 packet that load decodes from a received payload into a two-byte primary value, a
 * one-byte secondary value and 24 two-byte entries. All three can also be set directly, and the
 * entries are exposed as an array or as a boxed list.
 */
package app.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

import java.util.ArrayList;

/**
 * 数组类型封包（Tag 103），定长数组与标量字段。
 */
public class ArrayPacket103 extends TaggedCodec implements ArrayPayload, Encodable {

    private int secondaryValue;

    private int primaryValue;
    private int[] entries;

    public ArrayPacket103() {
    }

    public ArrayPacket103(byte[] payloadBytes) {
        super(payloadBytes);
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    @Override
    public int[] getEntries() {
        return this.entries;
    }

    @Override
    public ArrayList<Integer> getEntryList() {
        ArrayList<Integer> boxed = new ArrayList<>();
        // Throws NullPointerException when entries were neither loaded nor set, as after the
        // no-argument constructor.
        for (int v : this.entries) {
            boxed.add(v);
        }
        if (boxed.size() == this.entries.length) {
            return boxed;
        }
        return null;
    }

    @Override
    public byte[] encode() {
        return null;
    }

    @Override
    protected void init() {
        tag = 103;
    }

    @Override
    protected void load(byte[] payloadBytes) {
        // Layout after the first two bytes: primary at offsets 2 and 3, secondary at 4, then entry
        // i at 5 + 2i, so entry 23 reads bytes 51 and 52 and the payload needs at least 53 bytes.
        this.primaryValue = readUnsigned(copyRange(payloadBytes, 2, 2));
        int pos = 4;
        this.secondaryValue = readUnsigned(copyRange(payloadBytes, pos, 1));
        pos += 1;
        this.entries = new int[24];
        for (int i = 0; i < 24; i++) {
            this.entries[i] = readUnsigned(copyRange(payloadBytes, pos, 2));
            pos += 2;
        }
    }

    public int getSecondaryValue() {
        return this.secondaryValue;
    }

    public int getPrimaryValue() {
        return this.primaryValue;
    }

    public void markDone() {
        setFromBytes(true);
    }

    public void setSecondaryValue(int secondaryValue) {
        this.secondaryValue = secondaryValue;
    }

    public void setPrimaryValue(int primaryValue) {
        this.primaryValue = primaryValue;
    }

    public void setEntries(int[] entries) {
        this.entries = entries;
    }
}
