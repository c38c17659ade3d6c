/*
 * Tag-96 packet that sends two one-byte fields and, when received, reads back a single one-byte
 * value. The sent pair and the received value are separate fields.
 */
package app.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

/**
 * 双字段封包（Tag 96），用于携带两个单字节字段的请求/响应。
 */
public class PairPacket96 extends TaggedCodec implements Encodable {

    private int value;
    private int first;
    private int second;

    public PairPacket96(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public PairPacket96(byte[] payloadBytes) {
        super(payloadBytes);
    }

    @Override
    public byte[] toBytes() {
        // Delegating means both serialisation methods always give the same two bytes.
        return encode();
    }

    @Override
    public byte[] encode() {
        // 载荷长度固定为 2 字节：[0]=first & 0xff，[1]=second & 0xff
        return new byte[]{(byte) (this.first & 255), (byte) (this.second & 255)};
    }

    @Override
    protected void init() {
        tag = 96;
    }

    @Override
    protected void load(byte[] payloadBytes) {
        // First and second are not read back; only the byte at offset 2 becomes the value.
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
