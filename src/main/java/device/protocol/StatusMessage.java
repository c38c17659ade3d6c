/*
 * Reads and holds a one-byte state for tag 0x23 messages. load fills state from the frame and
 * setState can replace it later.
 */
package device.protocol;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

/**
 * Status message (tag 0x23) with a one-byte state.
 */

public class StatusMessage extends TaggedCodec implements Encodable {
    private int state;

    public StatusMessage() {}

    public StatusMessage(byte[] raw) {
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
        tag = 0x23;
    }

    @Override
    protected void load(byte[] raw) {
        // state is the byte at offset 2; offsets 0 and 1 are not read here.
        state = readUnsigned(copyRange(raw, 2, 1));
    }
    
    public int getState() {
        return state;
    }
    
    public void reset() {
        setFromBytes(true);
    }

    public void setState(int state) {
        this.state = state;
    }
}
