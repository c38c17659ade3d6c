/*
 * Parses eight unsigned fields from fixed offsets of a received byte array, or has them filled
 * through setters, each field named after the offset where it starts. The one-byte value at offset
 * 15 is also copied into the static AppResources.pendingCount by both load and setField15.
 * ConfigPacket writes that same static from its offset-3 value, so whichever packet loads or sets
 * last decides its value.
 */
package app.bluetooth.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;
import com.lormenix.anydana.AppResources;

public class DeliveryPacket extends TaggedCodec implements Encodable {
    private int field11;
    private int field13;
    private int field15;
    private int field2;
    private int field3;
    private int field5;
    private int field7;
    private int field9;

    public DeliveryPacket() {
    }

    public DeliveryPacket(byte[] bArr) {
        super(bArr);
    }

    public void setField2(int i) {
        this.field2 = i;
    }

    /**
     * Keeps the shared pendingCount equal to field15 when the value is set by hand rather than
     * parsed.
     */
    public void setField15(int i) {
        this.field15 = i;
        AppResources.pendingCount = i;
    }

    public void setField7(int i) {
        this.field7 = i;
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
        this.tag = 75;
    }

    /**
     * One byte at offset 2, six two-byte values at the odd offsets 3 through 13, then one byte at
     * 15, so the last byte read is index 15.
     */
    @Override
    protected void load(byte[] bArr) {
        this.field2 = readUnsigned(copyRange(bArr, 2, 1));
        this.field3 = readUnsigned(copyRange(bArr, 3, 2));
        this.field5 = readUnsigned(copyRange(bArr, 5, 2));
        this.field7 = readUnsigned(copyRange(bArr, 7, 2));
        this.field9 = readUnsigned(copyRange(bArr, 9, 2));
        this.field11 = readUnsigned(copyRange(bArr, 11, 2));
        this.field13 = readUnsigned(copyRange(bArr, 13, 2));
        // The value goes through a local so the same parsed number reaches both field15 and
        // pendingCount.
        int read = readUnsigned(copyRange(bArr, 15, 1));
        this.field15 = read;
        AppResources.pendingCount = read;
    }

    public int getField13() {
        return this.field13;
    }

    public int getField5() {
        return this.field5;
    }

    public int getField11() {
        return this.field11;
    }

    public int getField9() {
        return this.field9;
    }

    public int getField3() {
        return this.field3;
    }

    public int getField2() {
        return this.field2;
    }

    public int getField15() {
        return this.field15;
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

    public void setField13(int i) {
        this.field13 = i;
    }

    public void setField5(int i) {
        this.field5 = i;
    }

    public void setField11(int i) {
        this.field11 = i;
    }

    public void setField9(int i) {
        this.field9 = i;
    }

    public void setField3(int i) {
        this.field3 = i;
    }
}
