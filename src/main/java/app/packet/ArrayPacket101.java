/*
 * Tag-101 packet whose load fills 24 two-byte entries from a received payload, while encode sends
 * only a one-byte code. Entries can also be set directly and read as an array or a boxed list; the
 * code is set only by the int constructor.
 */
package app.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

import java.util.ArrayList;

/**
 * 数组类型封包（Tag 101），24 项数字数组帧。
 */
public class ArrayPacket101 extends TaggedCodec implements ArrayPayload, Encodable {

    private int[] entries;
    private int extraValue = 0;
    private int code;

    public ArrayPacket101(int code) {
        this.code = code;
    }

    public ArrayPacket101(byte[] payloadBytes) {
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
        // Throws NullPointerException if entries were never loaded or set, as with the int
        // constructor alone.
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
        // Only the low eight bits are kept, so code 300 is sent as 44.
        return new byte[]{(byte) (this.code & 255)};
    }

    @Override
    protected void init() {
        tag = 101;
    }

    @Override
    protected void load(byte[] payloadBytes) {
        this.entries = new int[24];
        // Entries start after the first two bytes; entry i is read at offset 2 + 2i, so entry 23
        // uses bytes 48 and 49 and the payload needs at least 50 bytes.
        int offset = 2;
        for (int i = 0; i < 24; i++) {
            this.entries[i] = readUnsigned(copyRange(payloadBytes, offset, 2));
            offset += 2;
        }
    }

    public int[] getValues() {
        return this.entries;
    }

    public int getCode() {
        return this.code;
    }

    public int getExtraValue() {
        return this.extraValue;
    }

    public void markDone() {
        setFromBytes(true);
    }

    public void setEntries(int[] entries) {
        this.entries = entries;
    }

    public void setExtraValue(int extraValue) {
        this.extraValue = extraValue;
    }
}
