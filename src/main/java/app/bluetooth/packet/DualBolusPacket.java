/*
 * Serializes three fields into a 5-byte command and decodes a one-byte reply. An instance built
 * from first, second and third writes them big-endian through toBytes or little-endian through
 * encode. An instance built from bytes gets only value, which load reads from offset 2.
 * startSession marks the instance as decoded from bytes, and setValue overrides the decoded value.
 */
package app.bluetooth.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class DualBolusPacket extends TaggedCodec implements Encodable {
    private int value;
    private int first;
    private int second;
    private int third;

    public void startSession() {
        // Sets TaggedCodec's from-bytes flag, which QuickMenuScreen.handleResponse requires before
        // it reacts to a packet.
        setFromBytes(true);
    }

    public void setValue(int value){
        this.value = value;
    }

    /**
     * first and second are big-endian 16-bit; third keeps only its low byte. For example,
     * first=0x0A0B gives bytes 0x0A, 0x0B.
     */
    @Override
    public byte[] toBytes() {
        byte[] bufData = new byte[5];
        bufData[0] = (byte)((first >>> 8) & 0xFF);
        bufData[1] = (byte)((first >>> 0) & 0xFF);
        bufData[2] = (byte)((second >>> 8) & 0xFF);
        bufData[3] = (byte)((second >>> 0) & 0xFF);
        bufData[4] = (byte)((third >>> 0) & 0xFF);
        return bufData;
    }

    /**
     * Same 5-byte layout as toBytes, but the 16-bit fields are little-endian. third is one byte in
     * both, so values above 255 lose their upper bits.
     */
    @Override
    public byte[] encode() {
        byte[] bufData = new byte[5];
        bufData[0] = (byte)(first & 0xFF);         // low byte
        bufData[1] = (byte)((first >>> 8) & 0xFF);    // second byte

        bufData[2] = (byte)(second & 0xFF);         // low byte
        bufData[3] = (byte)((second >>> 8) & 0xFF);    // second byte
        bufData[4] = (byte)(third & 0xFF);         // low byte

        return bufData;
    }

    /**
     * Values are stored as given and are only narrowed when serialized, so first=0x12345 becomes
     * 0x23, 0x45 in toBytes.
     */
    public DualBolusPacket(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public DualBolusPacket(byte bytes[]) {
        super(bytes);
    }

    @Override
    protected void init() {
        this.tag = 0x48;
    }

    @Override
    protected void load(byte[] bytes) {
        // bytes needs at least 3 entries; second and third also stay 0 on such an instance.
        this.value = readUnsigned(copyRange(bytes, 2, 1));
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Stays 0 on instances built from bytes, since load sets only value.
     */
    public int getFirst() {
        return this.first;
    }
}
