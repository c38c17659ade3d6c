/*
 * Decodes a tag 0x20 frame into two byte arrays. After load, dataA holds the three bytes at
 * offsets 12 to 14 and dataB holds the three at 15 to 17.
 */
package device.protocol;

import codec.tags.TaggedCodec;

/**
 * Raw binary data message (tag 0x20).
 */

public class RawDataMessage extends TaggedCodec {
    private byte[] dataA;
    private byte[] dataB;
    public RawDataMessage(byte[] raw) {
        super(raw);
    }

    @Override
    public byte[] encode() {
        return null;
    }

    @Override
    protected void init() {
        tag = 0x20;
    }

    @Override
    protected void load(byte[] raw) {
        dataA = copyRange(raw, 2, 10);
        dataA = copyRange(raw, 12, 3);
        dataB = copyRange(raw, 15, 3);
    }
}
