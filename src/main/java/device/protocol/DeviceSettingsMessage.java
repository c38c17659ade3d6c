/*
 * Builds outgoing tag 0x11 settings frames and decodes incoming ones. The six-int constructor
 * stores settings that encode turns into six masked bytes, and toBytes returns that same array.
 * The byte-array constructor hands raw data to TaggedCodec, and load sorts a frame by its length
 * into a status reply or a settings block. setStatus and setModeFromBytes let callers change the
 * decoded state afterwards.
 */
package device.protocol;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

/**
 * Settings message (tag 0x11). Encodes six one-byte settings and decodes
 * either a status reply or a full settings block.
 */

public abstract class DeviceSettingsMessage extends TaggedCodec implements Encodable {
    // Encoded settings
    private int settingOne;
    private int settingTwo;
    private int settingThree;
    private int settingFour;
    private int settingFive;
    private int settingSix;
    // Decoded settings
    private int mode;
    private int rate;
    private int limit;
    private int window;
    private int offset;
    private int interval;
    private int threshold;
    private int timeout;
    private int retries;
    private byte[] payload;
    // Decoded status reply
    private int status;
    private int extra;
    private boolean done;

    public DeviceSettingsMessage(
            int settingOne, int settingTwo, int settingThree,
            int settingFour, int settingFive, int settingSix) {
        super();
        this.settingOne = settingOne;
        this.settingTwo = settingTwo;
        this.settingThree = settingThree;
        this.settingFour = settingFour;
        this.settingFive = settingFive;
        this.settingSix = settingSix;
    }

    public DeviceSettingsMessage(byte[] raw) {
        super(raw);
    }
    
    @Override
    public byte[] toBytes() {
        return encode();
    }

    @Override
    public byte[] encode() {
        // Each setting keeps only its low 8 bits, so 300 is sent as 44 and -1 as 0xFF, in order
        // from settingOne to settingSix.
        return new byte[]{
            (byte)(settingOne & 0xff), (byte)(settingTwo & 0xff),
            (byte)(settingThree & 0xff), (byte)(settingFour & 0xff),
            (byte)(settingFive & 0xff), (byte)(settingSix & 0xff)};
    }

    @Override
    protected void init() {
        tag = 0x11;
    }

    @Override
    protected void load(byte[] raw) {
        // reset
        status = 0;
        done = false;
        extra = 0;
        // decode: 3 and 5 byte frames are status replies, anything else is a settings block
        if (raw.length == 3) {
            status = readUnsigned(copyRange(raw, 2, 1));
            done = status == 0;
        } else if (raw.length == 5) {
            status = readUnsigned(copyRange(raw, 2, 1));
            done = status == 0;
            // In a 5-byte reply, extra is the two bytes at offsets 3 and 4.
            extra = readUnsigned(copyRange(raw, 3, 2));
        } else {
            // payload copies the ten bytes at offsets 2 through 11, the same span the fields below
            // read one at a time; retries takes the last two, offsets 10 and 11.
            payload = copyRange(raw, 2, 10);
            mode = readUnsigned(copyRange(raw, 2, 1));
            rate = readUnsigned(copyRange(raw, 3, 1));
            limit = readUnsigned(copyRange(raw, 4, 1));
            window = readUnsigned(copyRange(raw, 5, 1));
            offset = readUnsigned(copyRange(raw, 6, 1));
            interval = readUnsigned(copyRange(raw, 7, 1));
            threshold = readUnsigned(copyRange(raw, 8, 1));
            timeout = readUnsigned(copyRange(raw, 9, 1));
            retries = readUnsigned(copyRange(raw, 10, 2));
        }
    }
    
    public int getStatus() {
        return status;
    }
    
    public byte[] getPayload() {
        return payload;
    }
    
    public void reset() {
        setFromBytes(true);
    }

    public boolean isDone() {
        return done;
    }

    public void setStatus(int status) {
        this.status = status;
        // Keeps done in step with status, as load does: it is true only for zero.
        done = status == 0;
    }
    
    // Maps the first byte to its wire code in place and stores the array as payload
    public boolean setModeFromBytes(byte[] raw){
        // The first byte is looked up in the switch, so 9 becomes 5 and 1 becomes 2. Any other
        // value returns false and leaves the array unchanged, including bytes above 127, which
        // read as negative. On a match the caller's own array is changed and kept as payload, so
        // later edits to it show through. An empty array throws ArrayIndexOutOfBoundsException.
        int mode = -1;
        switch(raw[0]) {
            case 9:
                mode = 5;
                break;
            case 13:
                mode = 8;
                break;
            case 8:
                mode = 7;
                break;
            case 6:
                mode = 6;
                break;
            case 1:
                mode = 2;
                break;
            case 3:
                mode = 4;
                break;
            case 2:
                mode = 3;
                break;
            case 11:
                mode = 9;
                break;
            case 5:
                mode = 10;
                break;
            case 12:
                mode = 11;
                break;
        }
        if(mode == -1) {
            return false;
        }
        raw[0] = (byte)mode;
        payload = raw;
        return true;
    }
}
