/*
 * Sends one value with tag 123 as a single byte from encode. It reads a one-byte result at offset
 * 2 of a received message into a field that has no getter.
 */
package pump.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class SingleBytePacket extends TaggedCodec implements Encodable {
    private int result;
    private int value;

    public SingleBytePacket(int value) {
        this.value = value;
    }

    public SingleBytePacket(byte[] message) {
        super(message);
    }

    @Override
    public byte[] toBytes() {
        return new byte[0];
    }

    @Override
    public byte[] encode() {
        // Only the low 8 bits go out, so 257 encodes as {1}.
        return new byte[]{(byte) (this.value & 255)};
    }

    @Override
    protected void init() {
        this.tag = 123;
    }

    @Override
    protected void load(byte[] message) {
        this.result = readUnsigned(copyRange(message, 2, 1));
    }
}
