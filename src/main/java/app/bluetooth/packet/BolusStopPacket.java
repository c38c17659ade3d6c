/*
 * Decodes a one-byte reply. init sets tag 0x44, and load reads the unsigned byte at offset 2 into
 * value, which getValue returns. Both encoders give nothing back.
 */
package app.bluetooth.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class BolusStopPacket extends TaggedCodec implements Encodable {
    private int value;

    /**
     * Returns null, not an empty array, so callers must null-check.
     */
    @Override
    public byte[] toBytes() {
        return null;
    }

    @Override
    public byte[] encode() {
        return null;
    }

    /**
     * Carries no payload; only the tag and value are meaningful.
     */
    public BolusStopPacket() {

    }

    public BolusStopPacket(byte bytes[]) {
        super(bytes);
    }

    @Override
    protected void init() {
        this.tag = 0x44;
    }

    @Override
    protected void load(byte[] bytes) {
        // bytes needs at least 3 entries, and only index 2 is read, as an unsigned value.
        this.value = readUnsigned(copyRange(bytes, 2, 1));
    }

    public int getValue() {
        return this.value;
    }
}
