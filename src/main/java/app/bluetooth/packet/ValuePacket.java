/*
 * Holds two integers and writes them as three bytes in two byte orders, or reads one value from
 * bytes through TaggedCodec.
 */
package app.bluetooth.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class ValuePacket extends TaggedCodec implements Encodable {
    private int value;
    private int first;
    private int second;

    public void startSession() {
        setFromBytes(true);
    }

    public void setValue(int value){
        this.value = value;
    }

    @Override
    public byte[] toBytes() {
        // first is written high byte first, followed by the low byte of second: first = 0x0102 and
        // second = 0x1FF give 01 02 FF.
        byte[] buf = new byte[3];
        buf[0] = (byte)((first >>> 8) & 0xFF);
        buf[1] = (byte)((first >>> 0) & 0xFF);
        buf[2] = (byte)((second >>> 0) & 0xFF);
        return buf;
    }

    @Override
    public byte[] encode() {
        // Same three bytes, but with first written low byte first, so the example above gives 02
        // 01 FF.
        byte[] buf = new byte[3];
        buf[0] = (byte)(first & 0xFF);         // low byte
        buf[1] = (byte)((first >>> 8) & 0xFF);    // second byte
        buf[2] = (byte)(second & 0xFF);

        return buf;
    }

    public ValuePacket(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public ValuePacket(byte bytes[]) {
        super(bytes);
    }

    @Override
    protected void init() {
        this.tag = 0x4A;
    }

    @Override
    protected void load(byte[] bytes) {
        // Only value is set, so for an instance built from bytes, getFirst and getSecond return 0.
        this.value = readUnsigned(copyRange(bytes, 2, 1));
    }

    public int getSecond() {
        return this.second;
    }

    public int getValue() {
        return this.value;
    }

    public int getFirst() {
        return this.first;
    }
}
