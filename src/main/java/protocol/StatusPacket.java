/*
 * Decodes the device-status packet, command byte 0x47, which is only received. After the checksum
 * passes, parseBody unpacks the record number, a minute-resolution timestamp, working and blank
 * currents, temperature and battery from fixed offsets. The getters expose these fields, and
 * toString nests them under "data" in the base JSON.
 */
package protocol;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * StatusPacket包 设备状态数据包
 */
public class StatusPacket extends Packet {

	/**
	 * 用来判断StatusPacket数据包是否被初始化过，保证只初始化一次。
	 */
	public static boolean initialized = false;

	static {
		registerType();
	}

	/**
	 *在类被加载时进行StatusPacket注册
	 */
	public static void registerType() {
		if (!initialized) {
			register((byte) 0x47, StatusPacket.class);
			initialized= true;
		}
	}

	/**
	 * 电池电量
	 */
	private int battery;
	/**
	 * 空白电流
	 */
	private float blankCurrent;
	/**
	 * 数据号
	 */
	private int dataNo;
	/**
	 * 温度
	 */
	private float temperature;
	/**
	 * 时间戳
	 */
	private long timestamp;
	/**
	 * 工作电流
	 */
	private float workingCurrent;

	public StatusPacket() {

	}

	/**
	 * 生成StatusPacket包的byte数组</br>
	 *		此包不生成，返回null
	 */
	@Override
	public byte[] build() {
		// No frame is built for this type; build only records the command code.
		commCode = 0x47;
		return null;
	}

	/**
	 * 对StatusPacket数据包字节数组进行校验并解析
	 */
	@Override
	protected boolean parseBody(byte[] responseData) {
		try {
			if(verifyChecksum(responseData)){
				// Offsets count from the command byte at 0. A frame too short for an offset gets 0
				// there, since copyRange returns null and toInt maps null to 0.
				dataNo = toInt(copyRange(responseData,1,2));

				Calendar calendar = Calendar.getInstance();

				// The year is one byte added to 2000, and the month is stored as 1-12 and shifted
				// to Calendar's zero-based month. The local time zone of Calendar.getInstance
				// applies.
				calendar.set(Calendar.YEAR,toInt(copyRange(responseData,3,1))+2000);
				calendar.set(Calendar.MONTH,toInt(copyRange(responseData,4,1))-1);
				calendar.set(Calendar.DAY_OF_MONTH,toInt(copyRange(responseData,5,1)));

				calendar.set(Calendar.HOUR_OF_DAY,toInt(copyRange(responseData,6,1)));
				calendar.set(Calendar.MINUTE,toInt(copyRange(responseData,7,1)));
				calendar.set(Calendar.SECOND,0);
				calendar.set(Calendar.MILLISECOND,0);
				timestamp = calendar.getTimeInMillis();

				// Each current is a two-byte count of tenths; for example, 0x00FA (250) gives
				// about 25.0.
				workingCurrent  = toInt(copyRange(responseData,8,2)) *0.1f;
				blankCurrent = toInt(copyRange(responseData,10,2)) *0.1f;

				int tempInt = toInt(copyRange(responseData,12,1));
				// Bit 7 adds half a degree to the low seven bits: 0x8A (138) gives 10.5, while
				// 0x0A gives 10.0.
				if((tempInt & 0x80) != 0) {
                    tempInt = tempInt - 128;
                    temperature = tempInt + 0.5f;
                }else {
                    temperature = tempInt;
                }

				battery = toInt(copyRange(responseData,13,1));
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * 获取电池电量数字属性
	 */
	public int getBattery() {
		return battery;
	}

	/**
	 * 获取空白电流数字属性
	 */
	public float getBlankCurrent() {
		return blankCurrent;
	}

	/**
	 * 获取数据号数字属性
	 */
	public int getDataNo() {
		return dataNo;
	}

	/**
	 * 获取温度数字属性
	 */
	public float getTemperature() {
		return temperature;
	}

	/**
	 * 获取时间戳数字属性
	 */
	public long getTimestamp() {
		// Milliseconds since the epoch for the decoded local date and minute, with seconds and
		// milliseconds set to zero.
		return timestamp;
	}

	/**
	 * 获取工作电流数字属性
	 */
	public float getWorkingCurrent() {
		return workingCurrent;
	}

	/**
	 * 将数据包以Json格式输出
	 */
	@Override
	public String toString(){
		try {
			JSONObject data =new JSONObject();
			data.put("dataNo",dataNo);

			Calendar rtn = Calendar.getInstance();
			rtn.setTimeInMillis(timestamp);

			data.put("time",rtn.toString());
			data.put("workingCurrent",workingCurrent);
			data.put("blankCurrent",blankCurrent);
			data.put("temperature",temperature);

			data.put("battery",battery);

			JSONObject object =new JSONObject(super.toString());
			object.put("data",data);

			return object.toString();
		}catch (Exception e){
			return super.toString();
		}
	}

}
