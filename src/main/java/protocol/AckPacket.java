/*
 * Defines the acknowledgement packet for command byte 0x58. Loading the class registers it in
 * Packet's shared registry so that Packet.parse can create it; build emits a fixed frame, and
 * parseBody accepts a received frame only when its trailing checksum matches.
 */
package protocol;

import java.nio.ByteBuffer;

/**
 * AckPacket包 应答包
 */
public class AckPacket extends Packet {

	/**
	 * 用来判断AckPacket数据包是否被初始化过，保证只初始化一次。
	 */
	public static boolean initialized = false;

	static {
		registerType();
	}

	/**
	 *在类被加载时进行AckPacket注册
	 */
	public static void registerType() {
		if (!initialized) {
			register((byte) 0x58, AckPacket.class);
			initialized = true;
		}
	}

	public AckPacket() {

	}

	/**
	 * 生成AckPacket包的byte数组</br>
	 *		命令字节0x58 + 0x55 + 0xAA + 校验和
	 */
	@Override
	public byte[] build() {
		commCode = 0x58;
		try {
			byte[] dataPacket = new byte[3];
			ByteBuffer fillBuffer = ByteBuffer.wrap(dataPacket);
			fillBuffer.put((byte) 0x58);
			fillBuffer.put((byte) 0x55);
			fillBuffer.put((byte) 0xAA);
			// The wrapped byte sum 0x58 + 0x55 + 0xAA gives checksum 0x57, so the frame is 58 55
			// AA 57.
			return appendChecksum(dataPacket);
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * 对AckPacket数据包字节数组进行校验
	 */
	@Override
	protected boolean parseBody(byte[] responseData) {
		try {
			if (verifyChecksum(responseData)) {
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}

}
