/*
 * Builds the time-setting packet, which is command byte 0x54 followed by the local date and time
 * of a millisecond timestamp and a checksum. Received 0x54 frames are accepted on checksum alone.
 */
package protocol;

import java.nio.ByteBuffer;
import java.util.Calendar;

/**
 * TimePacket包 时间设置包
 */
public class TimePacket extends Packet {

	/**
	 * 时间戳（毫秒）
	 */
	private long time;

	/**
	 * 用来判断TimePacket数据包是否被初始化过，保证只初始化一次。
	 */
	public static boolean initialized = false;

	static {
		registerType();
	}

	/**
	 *在类被加载时进行TimePacket注册
	 */

	public static void registerType() {
		if (!initialized) {
			register((byte) 0x54, TimePacket.class);
			initialized= true;
		}
	}

	public TimePacket() {

	}

	/**
	 * TimePacket构造器
	 *
	 * @param time
	 *        毫秒时间戳
	 */
	public TimePacket(long time) {
		this.time = time;
	}

	/**
	 * 生成TimePacket包的byte数组</br>
	 *		命令字节0x54 + 年(2字节) + 月 + 日 + 时 + 分 + 秒 + 校验和
	 */
	@Override
	public byte[] build() {
		commCode = 0x54;
		// A time of 0, as left by the no-argument constructor, produces no frame.
		if(time==0)return null;
		try {
			// Eight bytes: the command, a two-byte year, then month, day, hour, minute and second
			// at one byte each.
			byte[] dataPacket = new byte[8];
			ByteBuffer fillBuffer = ByteBuffer.wrap(dataPacket);
			fillBuffer.put((byte)0x54);

			Calendar rtn = Calendar.getInstance();
			rtn.setTimeInMillis(time);

			// Fields come from the default time zone. The full year is sent high byte first,
			// unlike the one-byte offset year in the status and record frames.
			int year =rtn.get(Calendar.YEAR);
			fillBuffer.put((byte)((year/256)&0xFF));
			fillBuffer.put((byte)(year&0xFF));
			// Calendar months start at 0, so 1 is added to send 1-12.
			fillBuffer.put((byte)((rtn.get(Calendar.MONTH)+1)&0xFF));
			fillBuffer.put((byte)(rtn.get(Calendar.DAY_OF_MONTH)&0xFF));
			fillBuffer.put((byte)(rtn.get(Calendar.HOUR_OF_DAY)&0xFF));
			fillBuffer.put((byte)(rtn.get(Calendar.MINUTE)&0xFF));
			fillBuffer.put((byte)(rtn.get(Calendar.SECOND)&0xFF));

			return appendChecksum(dataPacket);
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * 对TimePacket数据包字节数组进行校验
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
