/*
 * Parses four unsigned fields from fixed offsets of a received byte array into private fields,
 * each named after the offset where it starts; bytes 0 and 1 are not read.
 */
package app.bluetooth.packet;

import codec.tags.TaggedCodec;

public class ErrorPacket extends TaggedCodec {
    private int field2;
    private int field3;
    private int field5;
    private int field7;

    public ErrorPacket(byte[] bArr) {
        super(bArr);
    }

    @Override
    public byte[] encode() {
        return null;
    }

    @Override
    protected void init() {
        this.tag = 66;
    }

    /**
     * One byte at offset 2, two bytes each at 3 and 5, and one byte at 7, so the last byte read is
     * index 7.
     */
    @Override
    protected void load(byte[] bArr) {
        this.field2 = readUnsigned(copyRange(bArr, 2, 1));
        this.field3 = readUnsigned(copyRange(bArr, 3, 2));
        this.field5 = readUnsigned(copyRange(bArr, 5, 2));
        this.field7 = readUnsigned(copyRange(bArr, 7, 1));
    }
}
