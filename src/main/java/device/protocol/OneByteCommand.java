/*
 * Holds a one-byte command code to send as a tag 0x25 message and reads a single secondary byte
 * from incoming frames.
 */
package device.protocol;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

/**
 * Message (tag 0x25) with a single byte command code.
 */

public class OneByteCommand extends TaggedCodec implements Encodable {
    private int code;
    private int secondary;

    public OneByteCommand(int code) {
        this.code = code;
    }

    public OneByteCommand(byte[] raw) {
        super(raw);
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    @Override
    public byte[] encode() {
        // Only the low 8 bits of code are sent, so 0x1A5 becomes 0xA5.
        return new byte[]{(byte)(code & 0xff)};
    }

    @Override
    protected void init() {
        tag = 0x25;
    }

    @Override
    protected void load(byte[] raw) {
        // Only secondary is decoded, so code stays 0 in objects built from raw bytes.
        secondary = readUnsigned(copyRange(raw, 2, 1));
    }
    
    public int getCode() {
        return code;
    }
    
    public int getSecondary() {
        return secondary;
    }
    
    public void reset() {
        setFromBytes(true);
    }

    public void setSecondary(int secondary) {
        this.secondary = secondary;
    }
}
