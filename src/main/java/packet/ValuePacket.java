/*
 * Holds one unsigned byte, read from offset 2 of a tag-3 packet by load and returned by getValue.
 */
package packet;

import codec.tags.TaggedCodec;

public class ValuePacket extends TaggedCodec {
    private int value;

    public ValuePacket() {

    }

    public ValuePacket(byte[] data) {
        super(data);
    }

    @Override
    public byte[] encode() {
        return null;
    }

    @Override
    protected void init() {
        tag = 3;
    }

    @Override
    protected void load(byte[] bytes) {
        this.value = readUnsigned(copyRange(bytes, 2, 1));
    }

    public int getValue() {
        return value;
    }
}
