/*
 * Decodes a tag 0x24 frame into seven fields read at fixed offsets. init sets the tag and load
 * fills the fields. Getters expose only longValue and lastValue, while setters can overwrite every
 * field.
 */
package device.protocol;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

/**
 * Extended status message (tag 0x24).
 */

public class ExtendedStatusMessage extends TaggedCodec implements Encodable {
    private int firstValue;
    private int secondValue;
    private int thirdValue;
    private int fourthValue;
    private int fifthValue;
    private int longValue;
    private int lastValue;

    public ExtendedStatusMessage() {}

    public ExtendedStatusMessage(byte[] raw) {
        super(raw);
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    @Override
    public byte[] encode() {
        return null;
    }

    @Override
    protected void init() {
        tag = 0x24;
    }

    @Override
    protected void load(byte[] raw) {
        // Fields are packed back to back from offset 2 with widths of 2, 2, 1, 2, 2, 4 and 2
        // bytes, ending at offset 16. A full frame is therefore at least 17 bytes; offsets 0 and 1
        // are not read here.
        firstValue = readUnsigned(copyRange(raw, 2, 2));
        secondValue = readUnsigned(copyRange(raw, 4, 2));
        thirdValue = readUnsigned(copyRange(raw, 6, 1));
        fourthValue = readUnsigned(copyRange(raw, 7, 2));
        fifthValue = readUnsigned(copyRange(raw, 9, 2));
        longValue = readUnsigned(copyRange(raw, 11, 4));
        lastValue = readUnsigned(copyRange(raw, 15, 2));
    }
    
    public int getLastValue() {
        return lastValue;
    }
    
    public int getLongValue() {
        return longValue;
    }
    
    public void reset() {
        // Only delegates to the inherited setFromBytes(true); this method clears no field here.
        setFromBytes(true);
    }

    public void setFirstValue(int firstValue) {
        this.firstValue = firstValue;
    }

    public void setSecondValue(int secondValue) {
        this.secondValue = secondValue;
    }

    public void setThirdValue(int thirdValue) {
        this.thirdValue = thirdValue;
    }

    public void setLastValue(int lastValue) {
        this.lastValue = lastValue;
    }

    public void setLongValue(int longValue) {
        this.longValue = longValue;
    }
    
    public void setFourthValue(int fourthValue) {
        this.fourthValue = fourthValue;
    }
    
    public void setFifthValue(int fifthValue) {
        this.fifthValue = fifthValue;
    }
}
