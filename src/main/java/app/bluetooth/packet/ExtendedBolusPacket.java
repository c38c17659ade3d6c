/*
 * Serializes two fields into a 3-byte command and decodes a one-byte status reply. first takes two
 * bytes, big-endian in toBytes and little-endian in encode, and second takes one byte. An instance
 * built from bytes gets only status, which load reads from offset 2.
 */
package app.bluetooth.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class ExtendedBolusPacket extends TaggedCodec implements Encodable {
    private int status;
    private int first;
    private int second;

    public void startSession() {
        // Sets TaggedCodec's from-bytes flag, which QuickMenuScreen.handleResponse checks before
        // handling a packet.
        setFromBytes(true);
    }

    public void setStatus(int status){
        this.status = status;
    }

    /**
     * 3 bytes: first big-endian in 0-1, and the low byte of second in 2.
     */
    @Override
    public byte[] toBytes() {
        byte[] bufData = new byte[3];
        bufData[0] = (byte)((first >>> 8) & 0xFF);
        bufData[1] = (byte)((first >>> 0) & 0xFF);
        bufData[2] = (byte)((second >>> 0) & 0xFF);
        return bufData;
    }

    /**
     * Differs from toBytes only in byte order. first=0x0102, second=7 gives 01 02 07 there and 02
     * 01 07 here.
     */
    @Override
    public byte[] encode() {
        byte[] bufData = new byte[3];
        bufData[0] = (byte)(first & 0xFF);         // low byte
        bufData[1] = (byte)((first >>> 8) & 0xFF);    // second byte
        bufData[2] = (byte)(second & 0xFF);         // low byte

        return bufData;
    }

    /**
     * second above 255 keeps only its low byte when serialized, so 0x1FF is sent as 0xFF.
     */
    public ExtendedBolusPacket(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public ExtendedBolusPacket(byte bytes[]) {
        super(bytes);
    }

    @Override
    protected void init() {
        this.tag = 0x47;
    }

    @Override
    protected void load(byte[] bytes) {
        // bytes needs at least 3 entries, and only index 2 is read.
        this.status = readUnsigned(copyRange(bytes, 2, 1));
    }

    public int getStatus() {
        return this.status;
    }
}
