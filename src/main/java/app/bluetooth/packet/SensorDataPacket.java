/*
 * Serializes two arrays of 24 integers into a 96-byte little-endian block; on the byte-array path
 * it reads back one value through TaggedCodec instead.
 */
package app.bluetooth.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class SensorDataPacket extends TaggedCodec implements Encodable {
    private int value;
    private int first[];
    private int second[];

    @Override
    public byte[] toBytes() {
        return new byte[0];
    }

    @Override
    public byte[] encode() {
        // Each entry keeps only its low 16 bits, low byte first, so first[0] = 300 gives bytes
        // 0x2C then 0x01. Both arrays need at least 24 entries, and any later entries are ignored.
        byte[] change = new byte[24 * 2];

        for(int i=0;i<24;i++) {

            change[i*2] = (byte)(first[i] & 0xFF);         // low byte
            change[i*2+1] = (byte)((first[i] >>> 8) & 0xFF);    // second byte
        }

        byte[] change2 = new byte[24 * 2];

        for(int i=0;i<24;i++) {

            change2[i*2] = (byte)(second[i] & 0xFF);         // low byte
            change2[i*2+1] = (byte)((second[i] >>> 8) & 0xFF);    // second byte
        }

        byte[] data = new byte[24*4];
        System.arraycopy(change, 0, data,0, change.length);
        // The second block starts at offset 48, right after the first.
        System.arraycopy(change2, 0, data,change.length, change2.length);

        return data;
    }

    /**
     * The arrays are kept by reference, so changes the caller makes later show up in encode.
     */
    public SensorDataPacket(int o[], int o1[]) {
        this.first = o;
        this.second = o1;
    }

    public SensorDataPacket(byte bytes[]) {
        super(bytes);
    }

    @Override
    protected void init() {
        this.tag = 0x53;
    }

    @Override
    protected void load(byte[] bytes) {
        this.value = readUnsigned(copyRange(bytes, 2, 1));
    }

    public int getValue() {
        return this.value;
    }
}
