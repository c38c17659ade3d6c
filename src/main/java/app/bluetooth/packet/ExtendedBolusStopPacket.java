/*
 * Decodes a one-byte reply tagged 0x49. load reads the byte at offset 2 into value, setValue can
 * set it directly, and startSession sets the from-bytes flag. There is nothing to encode.
 */
package app.bluetooth.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class ExtendedBolusStopPacket extends TaggedCodec implements Encodable {
    private int value;

    public void startSession() {
        setFromBytes(true);
    }

    public void setValue(int value){
        this.value = value;
    }

    /**
     * Both encoders return null rather than an empty array, so callers must check the result
     * before use.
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
    public ExtendedBolusStopPacket() {

    }

    public ExtendedBolusStopPacket(byte bytes[]) {
        super(bytes);
    }

    @Override
    protected void init() {
        this.tag = 0x49;
    }

    @Override
    protected void load(byte[] bytes) {
        // bytes needs at least 3 entries; only index 2 is read, as an unsigned value.
        this.value = readUnsigned(copyRange(bytes, 2, 1));
    }

    public int getValue() {
        return this.value;
    }
}
