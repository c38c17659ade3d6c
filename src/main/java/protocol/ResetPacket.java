/*
 * Builds the reset-request packet, which is command byte 0x53 followed by 0x55, 0xAA and a
 * checksum. The class is registered under 0x53 when it loads, so received frames with that code
 * are accepted once the checksum matches.
 */
package protocol;

import java.nio.ByteBuffer;

/**
 * ResetPacket包 复位请求包
 */
public class ResetPacket extends Packet {

	/**
	 * 用来判断ResetPacket数据包是否被初始化过，保证只初始化一次。
	 */
	public static boolean initialized = false;

	static {
		registerType();
	}

	/**
	 *在类被加载时进行ResetPacket注册
	 */
	public static void registerType() {
		if (!initialized) {
			register((byte) 0x53, ResetPacket.class);
			initialized= true;
		}
	}

	public ResetPacket() {

	}

	/**
	 * 生成ResetPacket包的byte数组</br>
	 *		命令字节0x53 + 0x55 + 0xAA + 校验和
	 */
	@Override
	public byte[] build() {
		commCode = 0x53;
		try {
			byte[] dataPacket = new byte[3];
			ByteBuffer fillBuffer = ByteBuffer.wrap(dataPacket);
			fillBuffer.put((byte)0x53);
			fillBuffer.put((byte)0x55);
			fillBuffer.put((byte)0xAA);
			// The byte sum 0x53 + 0x55 + 0xAA wraps to 0x52, giving the frame 53 55 AA 52.
			return appendChecksum(dataPacket);
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * 对ResetPacket数据包字节数组进行校验
	 */
	@Override
	protected boolean parseBody(byte[] responseData) {
		try {
			if(verifyChecksum(responseData)){
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}

}
