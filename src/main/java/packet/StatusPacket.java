/*
 * Parses a tag-2 status packet into eleven integer fields read at fixed byte offsets, and exposes
 * most of them through getters and some through setters. load fills every field in one pass over a
 * single byte array. Whether the optional tail fields are read depends on the array length and on
 * a model check made through a shared singleton. requestData passes true to setFromBytes and sets
 * no fields itself.
 */
package packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

import com.lormenix.danar.util.BleCommendUtil;

public class StatusPacket extends TaggedCodec implements Encodable {
    private int flag;

    public void setCount(int count) {
        this.count = count;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    private int count;
    private int interval;
    private int duration;
    private int capacity;
    private int level;
    private int index;
    private int timeout;
    private int threshold;
    private int extra;
    private int extension;

    public StatusPacket() {

    }

    public StatusPacket(byte[] data) {
        super(data);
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
        tag = 2;
    }

    @Override
    protected void load(byte[] bytes) {
        // Fields run back to back from byte 2: flag takes 1 byte; count, interval, duration and
        // capacity take 2 bytes each at 3, 5, 7 and 9; level and index take 1 byte each at 11 and
        // 12; timeout and threshold take 2 bytes each at 13 and 15. The fixed part therefore ends
        // at byte 16.
        this.flag = readUnsigned(copyRange(bytes, 2, 1));

        this.count = readUnsigned(copyRange(bytes, 3, 2));
        this.interval = readUnsigned(copyRange(bytes, 5, 2));
        this.duration = readUnsigned(copyRange(bytes, 7, 2));

        this.capacity = readUnsigned(copyRange(bytes, 9, 2));

        this.level = readUnsigned(copyRange(bytes, 11, 1));
        this.index = readUnsigned(copyRange(bytes, 12, 1));
        this.timeout = readUnsigned(copyRange(bytes, 13, 2));
        this.threshold = readUnsigned(copyRange(bytes, 15, 2));
        // Older packets end before byte 17
        this.extra = bytes.length > 17 ? readUnsigned(copyRange(bytes, 17, 1)) : -1;
        // The model check is read at parse time, so the same bytes can load differently. When it
        // is true, byte 18 must be present. When it is false, extension keeps its earlier value,
        // which is 0 for a new packet.
        if (BleCommendUtil.getInstance().isPumpModelDanaI()) {
            this.extension = readUnsigned(copyRange(bytes, 18, 1));
        }
    }

    public int getThreshold() {
        return threshold;
    }

    public int getIndex() {
        return index;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getCount() {
        return count;
    }

    public int getInterval() {
        return interval;
    }

    public int getExtra() {
        return extra;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getDuration() {
        return duration;
    }

    public int getFlag() {
        return flag;
    }

    public int getLevel() {
        return level;
    }

    public void requestData() {
        setFromBytes(true);
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
