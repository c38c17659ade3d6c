/*
 * Parses a one-byte value at offset 2 and then two runs of twenty-four two-byte values from a
 * received byte array. Each run goes into its own array, and getFirstValue and getSecondValue read
 * them by index.
 */
package app.bluetooth.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class HistoryPacket extends TaggedCodec implements Encodable {
    private int[] firstValues;
    private int field2;
    private int[] secondValues;

    public HistoryPacket() {
    }

    public HistoryPacket(byte[] bArr) {
        super(bArr);
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    @Override
    protected void init() {
        this.tag = 82;
    }

    @Override
    protected void load(byte[] bArr) {
        this.field2 = readUnsigned(copyRange(bArr, 2, 1));
        // The arrays are allocated only here, so if load has not run, getFirstValue and
        // getSecondValue throw NullPointerException.
        this.firstValues = new int[24];
        // Two-byte values follow back to back, starting at offset 3.
        int offset = 3;
        for (int i = 0; i < this.firstValues.length; i++) {
            this.firstValues[i] = readUnsigned(copyRange(bArr, offset, 2));
            offset += 2;
        }
        // The first loop leaves offset at 51 (3 + 24 × 2), so this run reads offsets 51, 53 … 97,
        // and the last byte read is index 98.
        this.secondValues = new int[24];
        for (int i = 0; i < this.secondValues.length; i++) {
            this.secondValues[i] = readUnsigned(copyRange(bArr, offset, 2));
            offset += 2;
        }
    }

    /**
     * Valid indexes are 0 to 23; any other index throws ArrayIndexOutOfBoundsException.
     */
    public int getSecondValue(int i) {
        return this.secondValues[i];
    }

    public int getFirstValue(int i) {
        return this.firstValues[i];
    }

    public int getField2() {
        return this.field2;
    }
}
