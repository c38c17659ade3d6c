/*
 * Reads a one-byte status, tag 0x7a, from offset 2 of a received message; encode and toBytes both
 * return an empty array.
 */
package pump.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class StatusPacket extends TaggedCodec implements Encodable {

    private int status;

    public StatusPacket() {
    }

    public StatusPacket(byte[] message) {
        super(message);
    }

    @Override
    public byte[] toBytes() {
        byte[] buff = new byte[0];

        return buff;
    }

    @Override
    public byte[] encode() {
        byte[] buff = new byte[0];

        return buff;
    }

    @Override
    protected void init() {
        this.tag = 0x7a;
    }

    @Override
    protected void load(byte[] message) {
        // Kept as a signed byte, so raw 0x80 to 0xFF read as -128 to -1.
        this.status = copyRange(message, 2, 1)[0];
    }

    public int getStatus() {
        return status;
    }

}
