/*
 * Carries a set of configuration values sent with tag 115, plus the one-byte status that comes
 * back. encode packs value1 to value9 as single bytes. value10 and value11, and value12 on one
 * pump model, go out as two-byte pairs with the low byte first. load reads only the status at
 * offset 2. A status can also be set by hand, after which markReady flags the packet as read from
 * bytes.
 */
package pump.packet;

import com.lormenix.danar.util.BleCommendUtil;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class ConfigPacket extends TaggedCodec implements Encodable {
    /**
     * Filled only by load or setStatus; the constructors that take values leave it at 0.
     */
    private int status;
    private int value5;
    private int value3;
    private int value2;
    private int value1;
    private int value6;
    private int value7;
    private int value4;
    private int value9;
    private int value8;
    private int value11;
    private int value10;
    private int value12;

    /**
     * Leaves value12 at 0, so on the longer layout encode writes two zero bytes at the end.
     */
    public ConfigPacket(int value1, int value2, int value3, int value4, int value5, int value6, int value7, int value8, int value9, int value10, int value11) {
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.value6 = value6;
        this.value7 = value7;
        this.value8 = value8;
        this.value9 = value9;
        this.value10 = value10;
        this.value11 = value11;
    }

    public ConfigPacket(int value1, int value2, int value3, int value4, int value5, int value6, int value7, int value8, int value9, int value10, int value11, int value12) {
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.value6 = value6;
        this.value7 = value7;
        this.value8 = value8;
        this.value9 = value9;
        this.value10 = value10;
        this.value11 = value11;
        this.value12 = value12;
    }

    public ConfigPacket(byte[] message) {
        super(message);
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    @Override
    public byte[] encode() {
        // The model is checked on every call, so the same packet can encode to 13 or 15 bytes
        // depending on the current model state.
        boolean isDanaI = BleCommendUtil.getInstance().isPumpModelDanaI();
        final byte[] buff = new byte[isDanaI ? 15 : 13];
        // Each single-byte value keeps only its low 8 bits, so 260 is sent as 4.
        buff[0] = (byte) (this.value1 & 255);
        buff[1] = (byte) (this.value2 & 255);
        buff[2] = (byte) (this.value3 & 255);
        buff[3] = (byte) (this.value4 & 255);
        buff[4] = (byte) (this.value5 & 255);
        buff[5] = (byte) (this.value6 & 255);
        buff[6] = (byte) (this.value7 & 255);
        buff[7] = (byte) (this.value8 & 255);
        buff[8] = (byte) (this.value9 & 255);
        // Low byte first: value10 = 300 (0x012C) gives buff[9] = 0x2C and buff[10] = 0x01.
        buff[9] = (byte) (this.value10 & 255);
        buff[10] = (byte) (this.value10 >>> 8 & 255);
        buff[11] = (byte) (this.value11 & 255);
        buff[12] = (byte) (this.value11 >>> 8 & 255);
        // The two extra bytes exist only in the 15-byte buffer; writing them into the 13-byte one
        // would go past the end of the array.
        if (isDanaI) {
            buff[13] = (byte) (this.value12 & 255);
            buff[14] = (byte) (this.value12 >>> 8 & 255);
        }
        return buff;
    }

    @Override
    protected void init() {
        this.tag = 115;
    }

    @Override
    protected void load(byte[] message) {
        this.status = readUnsigned(copyRange(message, 2, 1));
    }

    public int getValue5() {
        return this.value5;
    }

    public int getValue3() {
        return this.value3;
    }

    public int getValue2() {
        return this.value2;
    }

    public int getStatus() {
        return this.status;
    }

    public int getValue7() {
        return this.value7;
    }

    public int getValue4() {
        return this.value4;
    }

    public int getValue9() {
        return this.value9;
    }

    public int getValue6() {
        return this.value6;
    }

    public int getValue8() {
        return this.value8;
    }

    public int getValue1() {
        return this.value1;
    }

    public int getValue10() {
        return this.value10;
    }

    /**
     * Together with setStatus, this lets a packet built without bytes pass as one that was parsed.
     */
    public void markReady() {
        this.setFromBytes(true);
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
