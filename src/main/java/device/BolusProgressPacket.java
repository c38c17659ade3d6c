/*
 * Holds one number parsed from an incoming packet with tag 2. Its layout matches
 * BolusCompletePacket: readUnsigned turns the two bytes starting at offset 2 into value, and the
 * class produces no outgoing bytes of its own.
 */
package device;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

/**
 * BolusProgressPacket包含 设备类型C 的相关数据
 *
 */
public class BolusProgressPacket extends TaggedCodec implements Encodable {
	/**
	 * 设备类型C的数字属性
	 */
	private int value;


	/**
	 * BolusProgressPacket构造器
	 */
	public BolusProgressPacket() {

	}

	/**
	 * BolusProgressPacket构造器
	 *
	 * @param data
	 */
	public BolusProgressPacket(byte[] data) {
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
		// Tag 2 here; A, B and D use 3, 1 and 4, so each class has its own tag.
		super.tag = 2;

	}

	@Override
	protected void load(byte[] data) {
		// The range at offset 2 with length 2 feeds value, as in B; A takes length 1.
		this.value = readUnsigned(copyRange(data,2,2));

	}

	/**
	 * 获取设备类型C的数字属性
	 */
	public int getValue() {
		// Built from two bytes, so the range is wider than that of the one-byte value in
		// AlarmCodePacket.
		return value;
	}

	/**
	 * 调用setFromBytes(true)
	 */
	public void refresh() {
		setFromBytes(true);
	}

	/**
	 * 设置设备类型C的数字属性
	 */
	public void setValue(int value) {
		// Only the field changes; toBytes and encode return null.
		this.value = value;
	}





}
