/*
 * Decodes tag 0x26 frames into three two-byte values and holds them for callers. Getters cover
 * first and second, setters cover all three, and reset delegates to the inherited
 * setFromBytes(true).
 */
package device.protocol;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

/**
 * Message (tag 0x26) carrying three two-byte values.
 */

public class TripleValueMessage extends TaggedCodec implements Encodable {
    private int first;
    private int second;
    private int third;

    public TripleValueMessage() {}

    public TripleValueMessage(byte[] raw) {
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
        tag = 0x26;
    }

    @Override
    protected void load(byte[] raw) {
        // Values sit back to back at offsets 2-3, 4-5 and 6-7, so a frame needs at least eight
        // bytes; offsets 0 and 1 are not read here.
        first = readUnsigned(copyRange(raw, 2, 2));
        second = readUnsigned(copyRange(raw, 4, 2));
        third = readUnsigned(copyRange(raw, 6, 2));
    }
    
    public int getSecond() {
        return second;
    }
    
    public int getFirst() {
        return first;
    }
    
    public void reset() {
        setFromBytes(true);
    }
    
    public void setSecond(int second) {
        this.second = second;
    }

    public void setThird(int third) {
        this.third = third;
    }

    public void setFirst(int first) {
        this.first = first;
    }
}
