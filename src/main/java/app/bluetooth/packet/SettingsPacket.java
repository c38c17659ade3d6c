/*
 * Parses four unsigned two-byte fields at even offsets of a received byte array, or holds values
 * that callers set; each field is named after the offset where it starts.
 */
package app.bluetooth.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class SettingsPacket extends TaggedCodec implements Encodable {
    private int field2;
    private int field4;
    private int field6;
    private int field8;

    public SettingsPacket() {
    }

    public SettingsPacket(byte[] bArr) {
        super(bArr);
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
        this.tag = 76;
    }

    /**
     * Unlike every other packet class here, this one reads field2 as two bytes, so the fields sit
     * back to back at 2, 4, 6 and 8 and the last byte read is index 9.
     */
    @Override
    protected void load(byte[] bArr) {
        this.field2 = readUnsigned(copyRange(bArr, 2, 2));
        this.field4 = readUnsigned(copyRange(bArr, 4, 2));
        this.field6 = readUnsigned(copyRange(bArr, 6, 2));
        this.field8 = readUnsigned(copyRange(bArr, 8, 2));
    }

    public int getField2() {
        return this.field2;
    }

    public int getField4() {
        return this.field4;
    }

    public int getField6() {
        return this.field6;
    }

    public int getField8() {
        return this.field8;
    }

    /**
     * Only passes true to the inherited setFromBytes.
     */
    public void requestRefresh() {
        setFromBytes(true);
    }

    public void setField2(int i) {
        this.field2 = i;
    }

    public void setField4(int i) {
        this.field4 = i;
    }

    public void setField6(int i) {
        this.field6 = i;
    }

    public void setField8(int i) {
        this.field8 = i;
    }
}
