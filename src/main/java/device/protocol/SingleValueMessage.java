/*
 * Reads and holds one byte for tag 0x22 messages. init sets the tag, load fills value, and
 * setValue lets callers overwrite it.
 */
package device.protocol;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

/**
 * Message (tag 0x22) carrying a single one-byte value.
 */

public class SingleValueMessage extends TaggedCodec implements Encodable {
    private int value;

    public SingleValueMessage() {}

    public SingleValueMessage(byte[] raw) {
        super(raw);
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
        tag = 0x22;
    }

    @Override
    protected void load(byte[] raw) {
        // The value comes from the single byte at offset 2, so a frame needs at least three bytes.
        value = readUnsigned(copyRange(raw, 2, 1));
    }
    
    public int getValue() {
        return value;
    }
    
    public void reset() {
        setFromBytes(true);
    }

    public void setValue(int value) {
        this.value = value;
    }
}
