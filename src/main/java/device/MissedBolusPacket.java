/*
 * Parses a tag 4 packet into four numbers, each read by readUnsigned from one byte at offsets 2,
 * 3, 4 and 5. The getters, named for start and end hour and minute, expose them. The class can be
 * built only from raw bytes, and encode returns null.
 */
package device;

import codec.tags.TaggedCodec;

/**
 * MissedBolusPacket包含 设备类型D 的相关数据
 */
public class MissedBolusPacket extends TaggedCodec {

    /**
     * 第一个数字属性
     */
    private int firstValue;

    /**
     * 第二个数字属性
     */
    private int secondValue;

    /**
     * 第三个数字属性
     */
    private int thirdValue;

    /**
     * 第四个数字属性
     */
    private int fourthValue;




    /**
     * MissedBolusPacket构造器
     *
     * @param data
     */
    public MissedBolusPacket(byte[] data) {
        super(data);
    }

    /**
     * 生成字节数据，此类不生成，返回null
     *
     * @return
     */
    @Override
    public byte[] encode() {
        return null;
    }

    @Override
    protected void init() {
        // Tag 4 here; A, B and C use 3, 1 and 2. Unlike them, this class does not implement
        // Encodable and has no setters.
        super.tag = 4;

    }

    @Override
    protected void load(byte[] data) {
        // Four consecutive one-length ranges at offsets 2 to 5, one per field, in the same order
        // as the getters' names.
        this.firstValue = readUnsigned(copyRange(data, 2, 1));
        this.secondValue = readUnsigned(copyRange(data, 3, 1));
        this.thirdValue = readUnsigned(copyRange(data, 4, 1));
        this.fourthValue = readUnsigned(copyRange(data, 5, 1));
    }

    /**
     * 获取第三个数字属性
     */
    public int getEndHour() {
        // The third field, read from offset 4.
        return thirdValue;
    }

    /**
     * 获取第四个数字属性
     */
    public int getEndMinute() {
        // The fourth field, read from offset 5.
        return fourthValue;
    }

    /**
     * 获取第一个数字属性
     */
    public int getStartHour() {
        // The first field, read from offset 2, so the byte order on the wire is start hour, start
        // minute, end hour, end minute.
        return firstValue;
    }

    /**
     * 获取第二个数字属性
     */
    public int getStartMinute() {
        // The second field, read from offset 3.
        return secondValue;
    }
}
