/*
 * Decodes tag 0x21 frames into three single-byte fields. init sets the tag and load fills the
 * fields in one pass.
 */
package device.protocol;

import codec.tags.TaggedCodec;

/**
 * Status message (tag 0x21) with three one-byte values.
 */

public class ThreeByteStatusMessage extends TaggedCodec {
    public ThreeByteStatusMessage(byte[] raw) {
        super(raw);
    }

    @Override
    public byte[] encode() {
        return null;
    }

    @Override
    protected void init() {
        tag = 0x21;
    }

    private int byteOne;
    private int byteTwo;
    private int byteThree;

    @Override
    protected void load(byte[] raw) {
        // Consecutive bytes at offsets 2, 3 and 4 are read, so a frame needs at least five bytes.
        byteOne = readUnsigned(copyRange(raw, 2, 1));
        byteTwo = readUnsigned(copyRange(raw, 3, 1));
        byteThree = readUnsigned(copyRange(raw, 4, 1));
    }
}
