/*
 * Parses and holds sixteen unsigned values read from fixed offsets of a byte array, each field
 * named after the offset where it starts, with a setter and getter for each. Besides its own
 * field, the value at offset 3 is copied into the static AppResources.pendingCount, both when load
 * parses it and when setField3 stores it. DeliveryPacket writes the same static from its offset-15
 * value, so the packet that loads or sets last decides what any reader of pendingCount sees.
 */
package app.bluetooth.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;
import com.lormenix.anydana.AppResources;

public class ConfigPacket extends TaggedCodec implements Encodable {
    private int field10;
    private int field12;
    private int field14;
    private int field16;
    private int field18;
    private int field2;
    private int field20;
    private int field22;
    private int field24;
    private int field26;
    private int field28;
    private int field3;
    private int field30;
    private int field4;
    private int field6;
    private int field8;

    public ConfigPacket() {
    }

    public ConfigPacket(byte[] bArr) {
        super(bArr);
    }

    public int getField3() {
        return this.field3;
    }

    /**
     * Only passes true to the inherited setFromBytes; no state of this class changes.
     */
    public void requestRefresh() {
        setFromBytes(true);
    }

    public void setField18(int i) {
        this.field18 = i;
    }

    public void setField20(int i) {
        this.field20 = i;
    }

    public void setField22(int i) {
        this.field22 = i;
    }

    public void setField24(int i) {
        this.field24 = i;
    }

    public void setField26(int i) {
        this.field26 = i;
    }

    public void setField28(int i) {
        this.field28 = i;
    }

    public void setField30(int i) {
        this.field30 = i;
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

    public void setField10(int i) {
        this.field10 = i;
    }

    public void setField12(int i) {
        this.field12 = i;
    }

    public void setField14(int i) {
        this.field14 = i;
    }

    public void setField16(int i) {
        this.field16 = i;
    }

    /**
     * Writing pendingCount here keeps the shared static equal to field3 when the value is set by
     * hand rather than parsed; DeliveryPacket.load and DeliveryPacket.setField15 overwrite the
     * same static, so the latest write wins.
     */
    public void setField3(int i) {
        this.field3 = i;
        AppResources.pendingCount = i;
    }

    public void setField2(int i) {
        this.field2 = i;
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
     * Assigns this class's tag; every packet class here uses a different value, so reusing one
     * would make two classes share a tag.
     */
    @Override
    protected void init() {
        this.tag = 78;
    }

    /**
     * One byte each at offsets 2 and 3, then fourteen two-byte values at the even offsets 4
     * through 30, so the last byte read is index 31. The offsets are literal numbers, so widening
     * any field means shifting every later offset by hand.
     */
    @Override
    protected void load(byte[] bArr) {
        this.field2 = readUnsigned(copyRange(bArr, 2, 1));
        // The value goes through a local so the same parsed number reaches both field3 and the
        // shared pendingCount.
        int read = readUnsigned(copyRange(bArr, 3, 1));
        this.field3 = read;
        AppResources.pendingCount = read;
        this.field4 = readUnsigned(copyRange(bArr, 4, 2));
        this.field6 = readUnsigned(copyRange(bArr, 6, 2));
        this.field8 = readUnsigned(copyRange(bArr, 8, 2));
        this.field10 = readUnsigned(copyRange(bArr, 10, 2));
        this.field12 = readUnsigned(copyRange(bArr, 12, 2));
        this.field14 = readUnsigned(copyRange(bArr, 14, 2));
        this.field16 = readUnsigned(copyRange(bArr, 16, 2));
        this.field18 = readUnsigned(copyRange(bArr, 18, 2));
        this.field20 = readUnsigned(copyRange(bArr, 20, 2));
        this.field22 = readUnsigned(copyRange(bArr, 22, 2));
        this.field24 = readUnsigned(copyRange(bArr, 24, 2));
        this.field26 = readUnsigned(copyRange(bArr, 26, 2));
        this.field28 = readUnsigned(copyRange(bArr, 28, 2));
        this.field30 = readUnsigned(copyRange(bArr, 30, 2));
    }

    public int getField18() {
        return this.field18;
    }

    public int getField20() {
        return this.field20;
    }

    public int getField22() {
        return this.field22;
    }

    public int getField24() {
        return this.field24;
    }

    public int getField26() {
        return this.field26;
    }

    public int getField28() {
        return this.field28;
    }

    public int getField30() {
        return this.field30;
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

    public int getField10() {
        return this.field10;
    }

    public int getField12() {
        return this.field12;
    }

    public int getField14() {
        return this.field14;
    }

    public int getField16() {
        return this.field16;
    }
}
