/*
 * Parses two one-byte unsigned values from offsets 2 and 3 of a received byte array into private
 * fields; bytes 0 and 1 are not read.
 */
package app.bluetooth.packet;

import codec.tags.TaggedCodec;

public class VersionPacket extends TaggedCodec {
    private int field2;
    private int field3;

    public VersionPacket(byte[] bArr) {
        super(bArr);
    }

    @Override
    public byte[] encode() {
        return null;
    }

    @Override
    protected void init() {
        this.tag = 70;
    }

    @Override
    protected void load(byte[] bArr) {
        this.field2 = readUnsigned(copyRange(bArr, 2, 1));
        this.field3 = readUnsigned(copyRange(bArr, 3, 1));
    }
}
