/*
 * Parses six unsigned fields from fixed offsets of a received byte array, or has them filled
 * through setters on an instance built without bytes. Each field is named after the offset where
 * it starts, and bytes 0 and 1 are not read.
 */
package app.bluetooth.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class SchedulePacket extends TaggedCodec implements Encodable {
    private int field2;
    private int field3;
    private int field4;
    private int field5;
    private int field7;
    private int field9;

    public SchedulePacket() {
    }

    public SchedulePacket(byte[] bArr) {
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
        this.tag = 65;
    }

    /**
     * One byte each at offsets 2, 3 and 4, then two-byte values at 5, 7 and 9, so the last byte
     * read is index 10. The offsets are literal numbers, so changing one field's width means
     * shifting every later offset by hand.
     */
    @Override
    protected void load(byte[] bArr) {
        this.field2 = readUnsigned(copyRange(bArr, 2, 1));
        this.field3 = readUnsigned(copyRange(bArr, 3, 1));
        this.field4 = readUnsigned(copyRange(bArr, 4, 1));
        this.field5 = readUnsigned(copyRange(bArr, 5, 2));
        this.field7 = readUnsigned(copyRange(bArr, 7, 2));
        this.field9 = readUnsigned(copyRange(bArr, 9, 2));
    }

    public int getField9() {
        return this.field9;
    }

    public int getField4() {
        return this.field4;
    }

    public int getField2() {
        return this.field2;
    }

    public int getField3() {
        return this.field3;
    }

    public int getField5() {
        return this.field5;
    }

    public int getField7() {
        return this.field7;
    }

    /**
     * Only passes true to the inherited setFromBytes.
     */
    public void requestRefresh() {
        setFromBytes(true);
    }

    public void setField9(int i) {
        this.field9 = i;
    }

    public void setField4(int i) {
        this.field4 = i;
    }

    public void setField2(int i) {
        this.field2 = i;
    }

    public void setField3(int i) {
        this.field3 = i;
    }

    public void setField5(int i) {
        this.field5 = i;
    }

    public void setField7(int i) {
        this.field7 = i;
    }
}
