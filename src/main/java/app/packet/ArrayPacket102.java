/*
 * Tag-102 packet built from a control code and 24 values for sending, or from a received payload
 * from which load takes only one checksum byte. toBytes and encode produce the same 49-byte layout
 * but order each value's two bytes oppositely, so the byte order the receiver expects decides
 * which one to call. getSum totals the 24 values.
 */
package app.packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

import java.util.ArrayList;

/**
 * 数组类型封包（Tag 102），控制码与 24 项数值。
 */
public class ArrayPacket102 extends TaggedCodec implements Encodable {

    private int checksum;
    private int code;
    private int[] entries;

    public ArrayPacket102(int controlCode, int[] values) {
        this.code = controlCode;
        this.entries = values;
    }

    public ArrayPacket102(byte[] payloadBytes) {
        super(payloadBytes);
    }

    @Override
    public byte[] toBytes() {
        // 载荷长度固定为 49 字节（1 字节控制码 + 24 个两字节的值）
        byte[] resp = new byte[49];

        // 1. 写入控制码
        resp[0] = (byte) (this.code & 255);

        // 2. 将 24 个数值拆解为高/低字节写入字节数组
        for (int i = 0; i < 24; i++) {
            // Entry i occupies bytes 2i+1 and 2i+2 after the code byte, so entry 23 ends at index
            // 48. Fewer than 24 entries throws ArrayIndexOutOfBoundsException, and bits above the
            // sixteenth are dropped.
            int valIdx = i * 2 + 1;
            int val = this.entries[i];
            resp[valIdx + 0] = (byte) ((val >> 8) & 255);
            resp[valIdx + 1] = (byte) (val & 255);
        }

        return resp;
    }

    public ArrayList<Integer> getEntryList() {
        ArrayList<Integer> boxed = new ArrayList<>();
        for (int v : this.entries) {
            boxed.add(v);
        }
        if (boxed.size() == this.entries.length) {
            return boxed;
        }
        return null;
    }

    @Override
    public byte[] encode() {
        // 载荷长度固定为 49 字节（1 字节控制码 + 24 个两字节的值）
        byte[] resp = new byte[49];

        // 1. 写入控制码
        resp[0] = (byte) (this.code & 255);

        // 2. 将 24 个数值拆解为低/高字节写入字节数组
        for (int i = 0; i < 24; i++) {
            int valIdx = i * 2 + 1;
            int val = this.entries[i];

            // Low byte first: value 4660 becomes 52 then 18 here, versus 18 then 52 in toBytes.
            resp[valIdx + 0x00] = (byte) (val & 255);
            resp[valIdx + 0x01] = (byte) ((val >> 8) & 255);
        }

        return resp;
    }

    @Override
    protected void init() {
        tag = 102;
    }

    @Override
    protected void load(byte[] payloadBytes) {
        // Entries stay null after loading, so for such an instance getEntryList throws and getSum
        // returns 0.
        this.checksum = readUnsigned(copyRange(payloadBytes, 2, 1));
    }

    public int getChecksum() {
        return this.checksum;
    }

    public int getCode() {
        return this.code;
    }

    //计算和
    public int getSum() {
        int sum = 0;
        // A missing array, or one whose length is not exactly 24, gives 0 rather than a partial
        // sum.
        if (this.entries != null && this.entries.length == 24) {
            for (int i = 0; i < 24; i++) {
                sum += this.entries[i];
            }
        }
        return sum;
    }

    public void markDone() {
        setFromBytes(true);
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public void setEntries(int[] entries) {
        this.entries = entries;
    }
}
