/*
 * Reads six settings for tag 116 from one unsigned byte each at offsets 2 through 7. They come in
 * the order channel, interval, threshold, limit, mode, flags. Values come only from load, except
 * channel, interval and threshold, which also have setters. On a packet made with the no-argument
 * constructor, limit, mode and flags stay 0.
 */
package pump.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class SettingsPacketA extends TaggedCodec implements Encodable {
    private int channel;
    private int interval;
    private int threshold;
    private int limit;
    private int mode;
    private int flags;

    public SettingsPacketA() {
    }

    public SettingsPacketA(byte[] message) {
        super(message);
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
        this.tag = 116;
    }

    @Override
    protected void load(byte[] message) {
        // Bytes 0 and 1 are skipped; the fields start at offset 2 and the last one comes from
        // offset 7.
        this.channel = readUnsigned(copyRange(message, 2, 1));
        this.interval = readUnsigned(copyRange(message, 3, 1));
        this.threshold = readUnsigned(copyRange(message, 4, 1));
        this.limit = readUnsigned(copyRange(message, 5, 1));
        this.mode = readUnsigned(copyRange(message, 6, 1));
        this.flags = readUnsigned(copyRange(message, 7, 1));
    }

    public int getMode() {
        return this.mode;
    }

    public int getChannel() {
        return this.channel;
    }

    public int getInterval() {
        return this.interval;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getLimit() {
        return this.limit;
    }

    public int getThreshold() {
        return this.threshold;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }
}
