/*
 * Holds one number parsed from an incoming packet with tag 1. load passes the two bytes at offsets
 * 2 and 3 to readUnsigned, which decides their byte order, and stores the result in value. toBytes
 * and encode produce no bytes.
 */
package device;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

/**
 * BolusCompletePacket包含 设备类型B 的相关数据
 *
 */
public class BolusCompletePacket extends TaggedCodec implements Encodable {
	/**
	 * 设备类型B的数字属性
	 */
	private int value;


	/**
	 * BolusCompletePacket构造器
	 */
	public BolusCompletePacket() {

	}

	/**
	 * BolusCompletePacket构造器
	 *
	 * @param data
	 */
	public BolusCompletePacket(byte[] data) {
		super(data);
	}

	/**
	 * 生成字节数据，此类不生成，返回null
	 *
	 * @return
	 */
	@Override
	public byte[] toBytes() {
		return null;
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
		// Tag 1 here; A, C and D use 3, 2 and 4, so each class has its own tag.
		super.tag = 1;

	}

	@Override
	protected void load(byte[] data) {
		// The range at offset 2 with length 2 feeds value, as in C; A takes length 1.
		this.value = readUnsigned(copyRange(data,2,2));

	}

	/**
	 * 获取设备类型B的数字属性
	 */
	public int getValue() {
		// Comes from two bytes, so it can carry more than the single byte that AlarmCodePacket
		// reads.
		return value;
	}

	/**
	 * 调用setFromBytes(true)
	 */
	public void refresh() {
		setFromBytes(true);
	}

	/**
	 * 设置设备类型B的数字属性
	 */
	public void setValue(int value) {
		// Only the field changes; toBytes and encode return null.
		this.value = value;
	}





}
