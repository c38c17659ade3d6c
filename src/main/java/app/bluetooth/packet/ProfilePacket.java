/*
 * Holds eight unsigned fields parsed from fixed offsets of a byte array or set by callers. It also
 * holds a selectorValue that no byte is parsed into and that only setSelectorValue assigns.
 * deriveCategory uses selectorValue to overwrite field3 with 1, 2 or 3, so setSelectorValue has to
 * run first. If it has not, selectorValue is still 0 and the non-20 ranges apply.
 */
package app.bluetooth.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class ProfilePacket extends TaggedCodec implements Encodable {
    private int field10;
    private int field12;
    private int field2;
    private int field3;
    private int field4;
    private int field6;
    private int field7;
    private int field8;
    private int selectorValue;

    public ProfilePacket() {
    }

    public ProfilePacket(byte[] bArr) {
        super(bArr);
    }

    public void setSelectorValue(int i) {
        this.selectorValue = i;
    }

    public void setField6(int i) {
        this.field6 = i;
    }

    public void setField7(int i) {
        this.field7 = i;
    }

    public void setField8(int i) {
        this.field8 = i;
    }

    /**
     * With selectorValue 20, i below 1 or above 17 gives 3, 1 to 11 gives 1, and 12 to 17 gives 2.
     * With any other selector, below 10 gives 1, 15 and up gives 3, and 10 to 14 gives 2. For
     * example i = 16 gives 2 under selector 20 but 3 under selector 0, and i = 11 gives 1 and 2
     * respectively.
     */
    public void deriveCategory(int i) {
        int i2 = this.selectorValue;
        if (i2 == 20) {
            if (i < 1 || i > 17) {
                this.field3 = 3;
                return;
            } else if (i < 12) {
                this.field3 = 1;
                return;
            }
        } else if (i < 10) {
            this.field3 = 1;
            return;
        } else if (i >= 15) {
            this.field3 = 3;
            return;
        }
        // Reached only by the middle range of either branch.
        this.field3 = 2;
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    @Override
    public byte[] encode() {
        return null;
    }

    /**
     * Assigns this class's tag, distinct from every other packet class here.
     */
    @Override
    protected void init() {
        this.tag = 64;
    }

    /**
     * Offsets 2, 3, 6, 7 and 12 are one byte each and 4, 8 and 10 are two bytes each, so the last
     * byte read is index 12. A field3 loaded here is replaced if deriveCategory runs afterwards.
     */
    @Override
    protected void load(byte[] bArr) {
        this.field2 = readUnsigned(copyRange(bArr, 2, 1));
        this.field3 = readUnsigned(copyRange(bArr, 3, 1));
        this.field4 = readUnsigned(copyRange(bArr, 4, 2));
        this.field6 = readUnsigned(copyRange(bArr, 6, 1));
        this.field7 = readUnsigned(copyRange(bArr, 7, 1));
        this.field8 = readUnsigned(copyRange(bArr, 8, 2));
        this.field10 = readUnsigned(copyRange(bArr, 10, 2));
        this.field12 = readUnsigned(copyRange(bArr, 12, 1));
    }

    public int getField12() {
        return this.field12;
    }

    public int getField10() {
        return this.field10;
    }

    public int getField4() {
        return this.field4;
    }

    public int getField3() {
        return this.field3;
    }

    public int getField2() {
        return this.field2;
    }

    public int getField6() {
        return this.field6;
    }

    public int getField7() {
        return this.field7;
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

    public void setField12(int i) {
        this.field12 = i;
    }

    public void setField10(int i) {
        this.field10 = i;
    }

    public void setField4(int i) {
        this.field4 = i;
    }

    public void setField3(int i) {
        this.field3 = i;
    }

    public void setField2(int i) {
        this.field2 = i;
    }
}
