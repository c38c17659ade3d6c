/*
 * Builds an outgoing packet from nineteen integers passed to the constructor and turns them into a
 * nineteen-byte array in encode, one byte per value in constructor order. Built from received
 * bytes instead, the object has load fill only field2 from offset 2. The packed values are
 * assigned only by the integer constructor and have no setters, so on the byte-array path they
 * stay zero, and on the integer path field2 stays unset until setField2 runs.
 */
package app.bluetooth.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class DataPacket extends TaggedCodec implements Encodable {
    private int field2;
    private int packedValue1;
    private int packedValue10;
    private int packedValue11;
    private int packedValue12;
    private int packedValue13;
    private int packedValue14;
    private int packedValue15;
    private int packedValue16;
    private int packedValue17;
    private int packedValue18;
    private int packedValue19;
    private int packedValue2;
    private int packedValue3;
    private int packedValue4;
    private int packedValue5;
    private int packedValue6;
    private int packedValue7;
    private int packedValue8;
    private int packedValue9;

    /**
     * Stores the values exactly as given; nothing checks their range here, so anything outside 0
     * to 255 is only cut down later in encode.
     */
    public DataPacket(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11, int i12, int i13, int i14, int i15, int i16, int i17, int i18, int i19) {
        this.packedValue1 = i;
        this.packedValue2 = i2;
        this.packedValue3 = i3;
        this.packedValue4 = i4;
        this.packedValue5 = i5;
        this.packedValue6 = i6;
        this.packedValue7 = i7;
        this.packedValue8 = i8;
        this.packedValue9 = i9;
        this.packedValue10 = i10;
        this.packedValue11 = i11;
        this.packedValue12 = i12;
        this.packedValue13 = i13;
        this.packedValue14 = i14;
        this.packedValue15 = i15;
        this.packedValue16 = i16;
        this.packedValue17 = i17;
        this.packedValue18 = i18;
        this.packedValue19 = i19;
    }

    public DataPacket(byte[] bArr) {
        super(bArr);
    }

    public int getPackedValue18() {
        return this.packedValue18;
    }

    public int getPackedValue19() {
        return this.packedValue19;
    }

    public int getPackedValue16() {
        return this.packedValue16;
    }

    public int getPackedValue17() {
        return this.packedValue17;
    }

    public int getPackedValue3() {
        return this.packedValue3;
    }

    public int getField2() {
        return this.field2;
    }

    /**
     * Only passes true to the inherited setFromBytes; the packed values are not affected.
     */
    public void requestRefresh() {
        setFromBytes(true);
    }

    public void setField2(int i) {
        this.field2 = i;
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    /**
     * Each value keeps just its low eight bits through & 255: 300 becomes 44 (300 − 256), 255
     * stays 255 and −1 becomes 255. Element k of the result always holds packedValue(k+1), and
     * nothing else is added to the nineteen bytes in this method.
     */
    @Override
    public byte[] encode() {
        return new byte[]{(byte) (this.packedValue1 & 255), (byte) (this.packedValue2 & 255), (byte) (this.packedValue3 & 255), (byte) (this.packedValue4 & 255), (byte) (this.packedValue5 & 255), (byte) (this.packedValue6 & 255), (byte) (this.packedValue7 & 255), (byte) (this.packedValue8 & 255), (byte) (this.packedValue9 & 255), (byte) (this.packedValue10 & 255), (byte) (this.packedValue11 & 255), (byte) (this.packedValue12 & 255), (byte) (this.packedValue13 & 255), (byte) (this.packedValue14 & 255), (byte) (this.packedValue15 & 255), (byte) (this.packedValue16 & 255), (byte) (this.packedValue17 & 255), (byte) (this.packedValue18 & 255), (byte) (this.packedValue19 & 255)};
    }

    /**
     * Assigns this class's tag, distinct from every other packet class here.
     */
    @Override
    protected void init() {
        this.tag = 81;
    }

    /**
     * Only byte 2 is read, so an instance parsed from bytes keeps its packed values at zero.
     */
    @Override
    protected void load(byte[] bArr) {
        this.field2 = readUnsigned(copyRange(bArr, 2, 1));
    }

    public int getPackedValue2() {
        return this.packedValue2;
    }

    public int getPackedValue1() {
        return this.packedValue1;
    }

    public int getPackedValue6() {
        return this.packedValue6;
    }

    public int getPackedValue7() {
        return this.packedValue7;
    }

    public int getPackedValue4() {
        return this.packedValue4;
    }

    public int getPackedValue5() {
        return this.packedValue5;
    }

    public int getPackedValue10() {
        return this.packedValue10;
    }

    public int getPackedValue11() {
        return this.packedValue11;
    }

    public int getPackedValue8() {
        return this.packedValue8;
    }

    public int getPackedValue9() {
        return this.packedValue9;
    }

    public int getPackedValue14() {
        return this.packedValue14;
    }

    public int getPackedValue15() {
        return this.packedValue15;
    }

    public int getPackedValue12() {
        return this.packedValue12;
    }

    public int getPackedValue13() {
        return this.packedValue13;
    }
}
