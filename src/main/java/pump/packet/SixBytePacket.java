/*
 * Builds a six-byte message for tag 117 from value1 to value6 in order, each cut to its low 8
 * bits. It reads back a one-byte result from offset 2, which getResult returns. Unlike the other
 * packets it does not declare Encodable and has no toBytes override.
 */
package pump.packet;

import codec.tags.TaggedCodec;

public class SixBytePacket extends TaggedCodec {
    private int result;
    private int value3;
    private int value1;
    private int value2;
    private int value5;
    private int value6;
    private int value4;

    /**
     * The byte-array constructor never sets these, so on that path they stay 0.
     */
    public SixBytePacket(int value1, int value2, int value3, int value4, int value5, int value6) {
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.value6 = value6;
    }

    public SixBytePacket(byte[] message) {
        super(message);
    }

    @Override
    public byte[] encode() {
        return new byte[]{
                (byte) (this.value1 & 255),
                (byte) (this.value2 & 255),
                (byte) (this.value3 & 255),
                (byte) (this.value4 & 255),
                (byte) (this.value5 & 255),
                (byte) (this.value6 & 255)
        };
    }

    @Override
    protected void init() {
        this.tag = 117;
    }

    @Override
    protected void load(byte[] message) {
        this.result = readUnsigned(copyRange(message, 2, 1));
    }

    public int getResult() {
        return this.result;
    }
}
