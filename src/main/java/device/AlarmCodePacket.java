/*
 * Holds one number parsed from an incoming packet with tag 3. The raw-byte constructor passes the
 * bytes to TaggedCodec, and load reads the one byte at offset 2 into value. This class encodes
 * nothing back.
 */
package device;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

/**
 * AlarmCodePacket包含 设备类型A 的相关数据
 *
 */
public class AlarmCodePacket extends TaggedCodec implements Encodable {
	/**
	 * 设备类型A的数字属性
	 */
	private int value;


	/**
	 * AlarmCodePacket构造器
	 */
	public AlarmCodePacket() {

	}

	/**
	 * AlarmCodePacket构造器
	 *
	 * @param data
	 */
	public AlarmCodePacket(byte[] data) {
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
		// Tag 3 here; B, C and D use 1, 2 and 4, so each class has its own tag.
		super.tag = 3;

	}

	@Override
	protected void load(byte[] data) {
		// Only the range at offset 2 with length 1 feeds value; B and C take length 2 there.
		this.value = readUnsigned(copyRange(data,2,1));

	}

	/**
	 * 获取设备类型A的数字属性
	 */
	public int getValue() {
		// Holds whatever readUnsigned made of the single byte at offset 2, unless setValue has
		// replaced it since.
		return value;
	}

	/**
	 * 调用setFromBytes(true)
	 */
	public void refresh() {
		setFromBytes(true);
	}

	/**
	 * 设置设备类型A的数字属性
	 */
	public void setValue(int value) {
		// Only the field changes; toBytes and encode return null.
		this.value = value;
	}





}
