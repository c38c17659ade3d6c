/*
 * Parses nineteen one-byte unsigned values from offsets 2 through 20 of a received byte array into
 * fields named after their offsets, or takes them from setters, mostly in groups of four. For
 * fields 4 through 20, every write by load or a setter also updates the matching public static
 * lastFieldN, so other code can read the latest values without holding an instance. Fields 2 and 3
 * have no static copy. Because the statics are shared, an older instance's getters can disagree
 * with them once a newer instance loads or is set.
 */
package app.bluetooth.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class StatusPacket extends TaggedCodec implements Encodable {
    // Most recently set or parsed values, shared across all instances.
    public static int lastField4;
    public static int lastField5;
    public static int lastField6;
    public static int lastField7;
    public static int lastField8;
    public static int lastField9;
    public static int lastField10;
    public static int lastField11;
    public static int lastField12;
    public static int lastField13;
    public static int lastField14;
    public static int lastField15;
    public static int lastField16;
    public static int lastField17;
    public static int lastField18;
    public static int lastField19;
    public static int lastField20;
    /**
     * These instance values belong to one packet and change only through its own load and setters,
     * even when the statics have since moved on.
     */
    private int field19;
    private int field20;
    private int field2;
    private int field17;
    private int field18;
    private int field3;
    private int field4;
    private int field5;
    private int field6;
    private int field7;
    private int field8;
    private int field9;
    private int field10;
    private int field11;
    private int field12;
    private int field13;
    private int field14;
    private int field15;
    private int field16;

    public StatusPacket() {
    }

    public StatusPacket(byte[] bArr) {
        super(bArr);
    }

    public int getField19() {
        return this.field19;
    }

    public int getField20() {
        return this.field20;
    }

    public int getField17() {
        return this.field17;
    }

    public int getField18() {
        return this.field18;
    }

    public int getField4() {
        return this.field4;
    }

    /**
     * Only passes true to the inherited setFromBytes; neither the instance fields nor the statics
     * change here.
     */
    public void requestRefresh() {
        setFromBytes(true);
    }

    public void setField3(int i) {
        this.field3 = i;
    }

    public void setField2(int i) {
        this.field2 = i;
    }

    /**
     * Assigns four consecutive fields in argument order and mirrors each into its static, so
     * setFields5To8(1, 2, 3, 4) leaves field5 and lastField5 at 1 through field8 and lastField8 at
     * 4. The three grouped setters below follow the same pattern.
     */
    public void setFields5To8(int i, int i2, int i3, int i4) {
        this.field5 = i;
        int i5 = i;
        lastField5 = i5;
        this.field6 = i2;
        lastField6 = i2;
        this.field7 = i3;
        lastField7 = i3;
        this.field8 = i4;
        lastField8 = i4;
    }

    public void setFields9To12(int i, int i2, int i3, int i4) {
        this.field9 = i;
        int i5 = i;
        lastField9 = i5;
        this.field10 = i2;
        lastField10 = i2;
        this.field11 = i3;
        lastField11 = i3;
        this.field12 = i4;
        lastField12 = i4;
    }

    public void setFields13To16(int i, int i2, int i3, int i4) {
        this.field13 = i;
        int i5 = i;
        lastField13 = i5;
        this.field14 = i2;
        lastField14 = i2;
        this.field15 = i3;
        lastField15 = i3;
        this.field16 = i4;
        lastField16 = i4;
    }

    public void setFields17To20(int i, int i2, int i3, int i4) {
        this.field17 = i;
        int i5 = i;
        lastField17 = i5;
        this.field18 = i2;
        lastField18 = i2;
        this.field19 = i3;
        lastField19 = i3;
        this.field20 = i4;
        lastField20 = i4;
    }

    /**
     * Of the single-field setters, only this one mirrors into a static; setField2 and setField3
     * update the instance alone.
     */
    public void setField4(int i) {
        this.field4 = i;
        lastField4 = i;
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
        this.tag = 80;
    }

    /**
     * Every read is one byte, at an offset equal to the field number, so the last byte read is
     * index 20.
     */
    @Override
    protected void load(byte[] bArr) {
        this.field2 = readUnsigned(copyRange(bArr, 2, 1));
        this.field3 = readUnsigned(copyRange(bArr, 3, 1));
        // From here on each value goes through a local so the instance field and its static
        // receive the same number; fields 2 and 3 above stay instance-only.
        int read = readUnsigned(copyRange(bArr, 4, 1));
        this.field4 = read;
        lastField4 = read;
        int read2 = readUnsigned(copyRange(bArr, 5, 1));
        this.field5 = read2;
        lastField5 = read2;
        int read3 = readUnsigned(copyRange(bArr, 6, 1));
        this.field6 = read3;
        lastField6 = read3;
        int read4 = readUnsigned(copyRange(bArr, 7, 1));
        this.field7 = read4;
        lastField7 = read4;
        int read5 = readUnsigned(copyRange(bArr, 8, 1));
        this.field8 = read5;
        lastField8 = read5;
        int read6 = readUnsigned(copyRange(bArr, 9, 1));
        this.field9 = read6;
        lastField9 = read6;
        int read7 = readUnsigned(copyRange(bArr, 10, 1));
        this.field10 = read7;
        lastField10 = read7;
        int read8 = readUnsigned(copyRange(bArr, 11, 1));
        this.field11 = read8;
        lastField11 = read8;
        int read9 = readUnsigned(copyRange(bArr, 12, 1));
        this.field12 = read9;
        lastField12 = read9;
        int read10 = readUnsigned(copyRange(bArr, 13, 1));
        this.field13 = read10;
        lastField13 = read10;
        int read11 = readUnsigned(copyRange(bArr, 14, 1));
        this.field14 = read11;
        lastField14 = read11;
        int read12 = readUnsigned(copyRange(bArr, 15, 1));
        this.field15 = read12;
        lastField15 = read12;
        int read13 = readUnsigned(copyRange(bArr, 16, 1));
        this.field16 = read13;
        lastField16 = read13;
        int read14 = readUnsigned(copyRange(bArr, 17, 1));
        this.field17 = read14;
        lastField17 = read14;
        int read15 = readUnsigned(copyRange(bArr, 18, 1));
        this.field18 = read15;
        lastField18 = read15;
        int read16 = readUnsigned(copyRange(bArr, 19, 1));
        this.field19 = read16;
        lastField19 = read16;
        int read17 = readUnsigned(copyRange(bArr, 20, 1));
        this.field20 = read17;
        lastField20 = read17;
    }

    public int getField3() {
        return this.field3;
    }

    public int getField2() {
        return this.field2;
    }

    public int getField7() {
        return this.field7;
    }

    public int getField8() {
        return this.field8;
    }

    public int getField5() {
        return this.field5;
    }

    public int getField6() {
        return this.field6;
    }

    public int getField11() {
        return this.field11;
    }

    public int getField12() {
        return this.field12;
    }

    public int getField9() {
        return this.field9;
    }

    public int getField10() {
        return this.field10;
    }

    public int getField15() {
        return this.field15;
    }

    public int getField16() {
        return this.field16;
    }

    public int getField13() {
        return this.field13;
    }

    public int getField14() {
        return this.field14;
    }
}
