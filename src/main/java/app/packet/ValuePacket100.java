/*
 * Tag-100 packet that sends a one-byte code and reads back a one-byte value from offset 2 of a
 * received payload. Code and value are separate fields, so loading never changes the code.
 */
package app.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

/**
 * 值类型封包（Tag 100）。
 */
public class ValuePacket100 extends TaggedCodec implements Encodable {

    private int value;
    private int code;

    public ValuePacket100(int code) {
        this.code = code;
    }

    public ValuePacket100(byte[] payloadBytes) {
        super(payloadBytes);
    }

    /**
     * Codes above 255 keep only their low byte, so 256 is sent as 0; encode below gives the same
     * result.
     */
    @Override
    public byte[] toBytes() {
        // 载荷长度固定为 1 字节，内容为调用方设定的代码
        return new byte[]{(byte) (this.code & 255)};
    }

    @Override
    public byte[] encode() {
        // 载荷长度固定为 1 字节，内容为调用方设定的代码
        return new byte[]{(byte) (this.code & 255)};
    }

    @Override
    protected void init() {
        tag = 100;
    }

    @Override
    protected void load(byte[] payloadBytes) {
        this.value = readUnsigned(copyRange(payloadBytes, 2, 1));
    }

    public int getValue() {
        return this.value;
    }

    public void markDone() {
        setFromBytes(true);
    }

    public void setValue(int value) {
        this.value = value;
    }
}
