/*
 * Holds three unsigned fields that load reads from fixed offsets of a received byte array, or that
 * callers fill through setters on an instance built with the no-argument constructor. Each field
 * is named after the offset where it starts, and bytes 0 and 1 are not read.
 */
package app.bluetooth.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class BolusPacket extends TaggedCodec implements Encodable {
    private int field2;
    private int field3;
    private int field5;

    public BolusPacket() {
    }

    public BolusPacket(byte[] bArr) {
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
        this.tag = 69;
    }

    /**
     * One byte at offset 2, then two-byte values at 3 and 5, so the last byte read is index 6.
     */
    @Override
    protected void load(byte[] bArr) {
        this.field2 = readUnsigned(copyRange(bArr, 2, 1));
        this.field3 = readUnsigned(copyRange(bArr, 3, 2));
        this.field5 = readUnsigned(copyRange(bArr, 5, 2));
    }

    public int getField3() {
        return this.field3;
    }

    public int getField5() {
        return this.field5;
    }

    public int getField2() {
        return this.field2;
    }

    /**
     * Only passes true to the inherited setFromBytes; this class keeps no flag of its own.
     */
    public void requestRefresh() {
        setFromBytes(true);
    }

    public void setField3(int i) {
        this.field3 = i;
    }

    public void setField5(int i) {
        this.field5 = i;
    }

    public void setField2(int i) {
        this.field2 = i;
    }
}
