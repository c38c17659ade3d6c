/*
 * Sends seven values with tag 121 and reads a single result byte from offset 2 of the reply.
 * encode lays the values out in order, value1 to value7, one byte each. The result has no getter
 * and stays in the private field.
 */
package pump.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class SevenBytePacket extends TaggedCodec implements Encodable {
    private int result;
    private int value6;
    private int value2;
    private int value1;
    private int value3;
    private int value7;
    private int value5;
    private int value4;


    public SevenBytePacket(int value1, int value2, int value3, int value4, int value5, int value6, int value7) {
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.value6 = value6;
        this.value7 = value7;
    }

    public SevenBytePacket(byte[] message) {
        super(message);
    }

    @Override
    public byte[] toBytes() {
        return new byte[0];
    }

    @Override
    public byte[] encode() {
        // value7 is cast without a mask, which keeps the same low 8 bits the masked values keep;
        // 511 becomes 0xFF either way.
        return new byte[]{
                (byte) (this.value1 & 255),
                (byte) (this.value2 & 255),
                (byte) (this.value3 & 255),
                (byte) (this.value4 & 255),
                (byte) (this.value5 & 255),
                (byte) (this.value6 & 255),
                (byte) this.value7
        };
    }

    @Override
    protected void init() {
        this.tag = 121;
    }

    @Override
    protected void load(byte[] message) {
        this.result = readUnsigned(copyRange(message, 2, 1));
    }
}
