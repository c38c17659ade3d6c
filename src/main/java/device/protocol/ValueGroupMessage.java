/*
 * Decodes tag 0x10 frames into five two-byte values that callers can read and overwrite through
 * matching getters and setters. init sets the tag and load fills all five fields in one pass. A
 * setter changes only this object's field.
 */
package device.protocol;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

/**
 * Message (tag 0x10) carrying five two-byte values.
 */

public class ValueGroupMessage extends TaggedCodec implements Encodable {
    private int valueOne;
    private int valueTwo;
    private int valueThree;
    private int valueFour;
    private int valueFive;

    public ValueGroupMessage() {}

    public ValueGroupMessage(byte[] raw) {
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
        tag = 0x10;
    }

    @Override
    protected void load(byte[] raw) {
        // The five values occupy offsets 2 through 11 in pairs (2-3, 4-5, 6-7, 8-9, 10-11), so a
        // frame needs at least twelve bytes.
        valueOne = readUnsigned(copyRange(raw, 2, 2));
        valueTwo = readUnsigned(copyRange(raw, 4, 2));
        valueThree = readUnsigned(copyRange(raw, 6, 2));
        valueFour = readUnsigned(copyRange(raw, 8, 2));
        valueFive = readUnsigned(copyRange(raw, 10, 2));
    }
    
    public int getValueOne() {
        return valueOne;
    }
    
    public int getValueTwo() {
        return valueTwo;
    }
    
    public int getValueThree() {
        return valueThree;
    }
    public int getValueFour() {
        return valueFour;
    }
    
    public int getValueFive() {
        return valueFive;
    }
    
    public void reset() {
        // Only delegates to the inherited setFromBytes(true); the five values are not cleared
        // here.
        setFromBytes(true);
    }
    
    public void setValueOne(int value) {
        valueOne = value;
    }
    
    public void setValueTwo(int value) {
        valueTwo = value;
    }
    
    public void setValueThree(int value) {
        valueThree = value;
    }
    
    public void setValueFour(int value) {
        valueFour = value;
    }
    
    public void setValueFive(int value) {
        valueFive = value;
    }
}
