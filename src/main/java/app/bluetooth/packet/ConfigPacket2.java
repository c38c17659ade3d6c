/*
 * Packs fourteen integer settings into byte arrays in two layouts and, on the byte-array path,
 * reads back a single value. The field constructor fills the fourteen fields. toBytes writes eight
 * of them big-endian into 16 bytes and scales four of those when mode is non-zero, while encode
 * writes all fourteen little-endian into 28 bytes. The byte-array constructor hands the bytes to
 * TaggedCodec, and load fills only value, so the fourteen fields of such an instance stay zero.
 */
package app.bluetooth.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class ConfigPacket2 extends TaggedCodec implements Encodable {
    /**
     * Filled by load or setValue and read by getValue; neither toBytes nor encode uses it.
     */
    private int value;
    private int first;
    private int second;
    private int third;
    private int fourth;
    private int fifth;
    private int sixth;
    private int seventh;
    private int eighth;

    private int ninth;
    private int tenth;
    private int eleventh;
    private int twelfth;
    private int thirteenth;
    private int fourteenth;

    /**
     * Only toBytes reads this: zero writes eighth, tenth, twelfth and fourteenth as given, and any
     * other value scales them.
     */
    private int mode;

    public void startSession() {
        setFromBytes(true);
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    public void setValue(int value){
        this.value = value;
    }

    @Override
    public byte[] toBytes() {
        // Fields first, third, fifth and seventh go to offsets 0, 4, 8 and 12, and eighth, tenth,
        // twelfth and fourteenth go to 2, 6, 10 and 14; the other six fields are not written. Each
        // value is written high byte then low byte, keeping only its low 16 bits.
        byte[] buf = new byte[16];

        buf[0] = (byte)((first >>> 8) & 0xFF);
        buf[1] = (byte)((first >>> 0) & 0xFF);

        buf[4] = (byte)((third >>> 8) & 0xFF);
        buf[5] = (byte)((third >>> 0) & 0xFF);

        buf[8] = (byte)((fifth >>> 8) & 0xFF);
        buf[9] = (byte)((fifth >>> 0) & 0xFF);

        buf[12] = (byte)((seventh >>> 8) & 0xFF);
        buf[13] = (byte)((seventh >>> 0) & 0xFF);

        if(mode == 0) {
            buf[2] = (byte)((eighth >>> 8) & 0xFF);
            buf[3] = (byte)((eighth >>> 0) & 0xFF);

            buf[6] = (byte)((tenth >>> 8) & 0xFF);
            buf[7] = (byte)((tenth >>> 0) & 0xFF);

            buf[10] = (byte)((twelfth >>> 8) & 0xFF);
            buf[11] = (byte)((twelfth >>> 0) & 0xFF);

            buf[14] = (byte)((fourteenth >>> 8) & 0xFF);
            buf[15] = (byte)((fourteenth >>> 0) & 0xFF);
        } else {
            // any non-zero mode scales these values by 0.18

            int temp;

            // The int cast truncates toward zero: eighth = 100 gives 18, written as bytes 0x00
            // 0x12, and eighth = 555 gives 99.9, written as 99.
            temp = (int)(eighth * 0.18);

            buf[2] = (byte)((temp >>> 8) & 0xFF);
            buf[3] = (byte)((temp >>> 0) & 0xFF);

            temp = (int)(tenth * 0.18);

            buf[6] = (byte)((temp >>> 8) & 0xFF);
            buf[7] = (byte)((temp >>> 0) & 0xFF);

            temp = (int)(twelfth * 0.18);

            buf[10] = (byte)((temp >>> 8) & 0xFF);
            buf[11] = (byte)((temp >>> 0) & 0xFF);

            temp = (int)(fourteenth * 0.18);

            buf[14] = (byte)((temp >>> 8) & 0xFF);
            buf[15] = (byte)((temp >>> 0) & 0xFF);
        }

        return buf;
    }

    @Override
    public byte[] encode() {
        // Fourteen 16-bit values at 2 bytes each make 28 bytes. The k-th field, counting from 0,
        // lands at offset 2k, low byte first, and mode is ignored here, so first = 0x1234 gives
        // 0x34 then 0x12.
        byte[] buf = new byte[16 + 12];
        buf[0] = (byte)(first & 0xFF);         // low byte
        buf[1] = (byte)((first >>> 8) & 0xFF);    // second byte

        buf[2] = (byte)(second & 0xFF);         // low byte
        buf[3] = (byte)((second >>> 8) & 0xFF);    // second byte

        buf[4] = (byte)(third & 0xFF);         // low byte
        buf[5] = (byte)((third >>> 8) & 0xFF);    // second byte

        buf[6] = (byte)(fourth & 0xFF);         // low byte
        buf[7] = (byte)((fourth >>> 8) & 0xFF);    // second byte

        buf[8] = (byte)(fifth & 0xFF);         // low byte
        buf[9] = (byte)((fifth >>> 8) & 0xFF);    // second byte

        buf[10] = (byte)(sixth & 0xFF);         // low byte
        buf[11] = (byte)((sixth >>> 8) & 0xFF);    // second byte

        buf[12] = (byte)(seventh & 0xFF);         // low byte
        buf[13] = (byte)((seventh >>> 8) & 0xFF);    // second byte

        buf[14] = (byte)(eighth & 0xFF);         // low byte
        buf[15] = (byte)((eighth >>> 8) & 0xFF);    // second byte

        buf[16] = (byte)(ninth & 0xFF);         // low byte
        buf[17] = (byte)((ninth >>> 8) & 0xFF);    // second byte

        buf[18] = (byte)(tenth & 0xFF);         // low byte
        buf[19] = (byte)((tenth >>> 8) & 0xFF);    // second byte

        buf[20] = (byte)(eleventh & 0xFF);         // low byte
        buf[21] = (byte)((eleventh >>> 8) & 0xFF);    // second byte

        buf[22] = (byte)(twelfth & 0xFF);         // low byte
        buf[23] = (byte)((twelfth >>> 8) & 0xFF);    // second byte

        buf[24] = (byte)(thirteenth & 0xFF);         // low byte
        buf[25] = (byte)((thirteenth >>> 8) & 0xFF);    // second byte

        buf[26] = (byte)(fourteenth & 0xFF);         // low byte
        buf[27] = (byte)((fourteenth >>> 8) & 0xFF);    // second byte

        return buf;
    }

    /**
     * Stores the values unchanged, with the parameter elfen filling eleventh; mode starts at 0, so
     * toBytes does no scaling until setMode changes it.
     */
    public ConfigPacket2(int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth, int ninth, int tenth, int elfen, int twelfth, int thirteenth, int fourteenth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
        this.seventh = seventh;
        this.eighth = eighth;
        this.ninth = ninth;
        this.tenth = tenth;
        this.eleventh = elfen;
        this.twelfth = twelfth;
        this.thirteenth = thirteenth;
        this.fourteenth = fourteenth;
    }

    public ConfigPacket2(byte bytes[]) {
        super(bytes);
    }

    @Override
    protected void init() {
        // tag is inherited from TaggedCodec and is set to 0x4F for this packet type.
        this.tag = 0x4F;
    }

    @Override
    protected void load(byte[] bytes) {
        // Only value is set from the bytes; the fourteen fields and mode keep their zero defaults.
        this.value = readUnsigned(copyRange(bytes, 2, 1));
    }

    public int getValue() {
        return this.value;
    }
}
