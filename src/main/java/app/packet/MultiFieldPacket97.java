/*
 * Tag-97 packet whose load splits a received payload into four one-byte fields and one two-byte
 * total. Setters let callers overwrite any of these five values after loading.
 */
package app.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

/**
 * 多字段封包（Tag 97），复合结构数据传输。
 */
public class MultiFieldPacket97 extends TaggedCodec implements Encodable {

    private int mode;
    private int level;
    private int flags;
    private int count;
    private int total;

    public MultiFieldPacket97() {
    }

    public MultiFieldPacket97(byte[] payloadBytes) {
        super(payloadBytes);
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
        tag = 97;
    }

    @Override
    protected void load(byte[] payloadBytes) {
        // Fields sit at fixed offsets after the first two bytes: mode at 2, level at 3, flags at
        // 4, count at 5 and total at 6 and 7, so the payload must hold at least 8 bytes.
        this.mode = readUnsigned(copyRange(payloadBytes, 2, 1));
        this.level = readUnsigned(copyRange(payloadBytes, 3, 1));
        this.flags = readUnsigned(copyRange(payloadBytes, 4, 1));
        this.count = readUnsigned(copyRange(payloadBytes, 5, 1));
        this.total = readUnsigned(copyRange(payloadBytes, 6, 2));
    }

    public int getCount() {
        return this.count;
    }

    public int getMode() {
        return this.mode;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getTotal() {
        return this.total;
    }

    public int getLevel() {
        return this.level;
    }

    public void markDone() {
        setFromBytes(true);
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
