/*
 * Packs four integers passed to the constructor into eight bytes, two per value in the order A, B,
 * C, D. toBytes writes each value high byte first, while encode writes it low byte first. Built
 * from a received byte array instead, the object only parses field2 from offset 2, and the four
 * values stay zero because only the integer constructor assigns them.
 */
package app.bluetooth.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class RatePacket extends TaggedCodec implements Encodable {
    private int field2;
    private int valueA;
    private int valueB;
    private int valueC;
    private int valueD;

    /**
     * Values are stored unchecked; only their low sixteen bits survive either encoding.
     */
    public RatePacket(int i, int i2, int i3, int i4) {
        this.valueA = i;
        this.valueB = i2;
        this.valueC = i3;
        this.valueD = i4;
    }

    public RatePacket(byte[] bArr) {
        super(bArr);
    }

    @Override
    public byte[] toBytes() {
        // High byte first per value: valueA = 300 gives bytes 1 then 44, because 300 = 1 × 256 +
        // 44. 65536 gives 0, 0 and −1 gives 255, 255, since >>> and & 255 keep only bits 0 to 15.
        byte[] bArr = new byte[8];
        int i = this.valueA;
        bArr[0] = (byte) ((i >>> 8) & 255);
        bArr[1] = (byte) (i & 255);
        int i2 = this.valueB;
        bArr[2] = (byte) ((i2 >>> 8) & 255);
        bArr[3] = (byte) (i2 & 255);
        int i3 = this.valueC;
        bArr[4] = (byte) ((i3 >>> 8) & 255);
        bArr[5] = (byte) (i3 & 255);
        int i4 = this.valueD;
        bArr[6] = (byte) ((i4 >>> 8) & 255);
        bArr[7] = (byte) (i4 & 255);
        return bArr;
    }

    @Override
    public byte[] encode() {
        // Same bytes as toBytes with each pair swapped: valueA = 300 gives 44 then 1.
        byte[] bArr = new byte[8];
        int i = this.valueA;
        bArr[0] = (byte) (i & 255);
        bArr[1] = (byte) ((i >>> 8) & 255);
        int i2 = this.valueB;
        bArr[2] = (byte) (i2 & 255);
        bArr[3] = (byte) ((i2 >>> 8) & 255);
        int i3 = this.valueC;
        bArr[4] = (byte) (i3 & 255);
        bArr[5] = (byte) ((i3 >>> 8) & 255);
        int i4 = this.valueD;
        bArr[6] = (byte) (i4 & 255);
        bArr[7] = (byte) ((i4 >>> 8) & 255);
        return bArr;
    }

    @Override
    protected void init() {
        this.tag = 77;
    }

    /**
     * Only byte 2 is read; valueA through valueD are not touched.
     */
    @Override
    protected void load(byte[] bArr) {
        this.field2 = readUnsigned(copyRange(bArr, 2, 1));
    }

    public int getField2() {
        return this.field2;
    }

    public void requestRefresh() {
        setFromBytes(true);
    }

    public void setField2(int i) {
        this.field2 = i;
    }
}
