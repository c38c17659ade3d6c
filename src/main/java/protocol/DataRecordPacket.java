/*
 * Decodes the data-record packet, command byte 0x44, which is only received. Packet.parse creates
 * it through the registry entry made when the class loads. parseBody checks the checksum and then
 * unpacks a record number, a minute-resolution timestamp, two currents, a temperature and a
 * battery level from fixed offsets, and toString nests these under "data" in the base class JSON.
 */
package protocol;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * DataRecordPacket包 数据记录包
 */
public class DataRecordPacket extends Packet {

    /**
     * 用来判断DataRecordPacket数据包是否被初始化过，保证只初始化一次。
     */
    public static boolean initialized = false;
    private int dataNo;
    private long timestamp;
    private float workingCurrent;
    private float blankCurrent;
    private float temperature;
    private int battery;

    public DataRecordPacket() {

    }

    static {
        registerType();
    }

    /**
     * 在类被加载时进行DataRecordPacket注册
     */
    public static void registerType() {
        if (!initialized) {
            register((byte) 0x44, DataRecordPacket.class);
            initialized = true;
        }
    }

    /**
     * 生成DataRecordPacket包的byte数组</br>
     * 此包不生成，返回null
     *
     * @return
     */
    @Override
    public byte[] build() {
        // No frame is built for this type; build only records the command code.
        commCode = 0x44;
        return null;
    }

    /**
     * 对DataRecordPacket数据包字节数组进行校验并解析
     */
    @Override
    protected boolean parseBody(byte[] responseData) {
        try {
            if (verifyChecksum(responseData)) {

                // Fixed layout after the command byte: record number at 1-2, date and time at 3-7,
                // currents at 8-11, temperature at 12 and battery at 13. copyRange yields null
                // past the end and toInt maps null to 0, so a short frame with a valid checksum
                // parses as zeros.
                dataNo = toInt(copyRange(responseData, 1, 2));

                Calendar calendar = Calendar.getInstance();

                // The year byte is an offset from 2000, and Calendar months are zero-based, hence
                // the -1 below; fields are read in the default time zone.
                calendar.set(Calendar.YEAR, toInt(copyRange(responseData, 3, 1)) + 2000);
                calendar.set(Calendar.MONTH, toInt(copyRange(responseData, 4, 1)) - 1);
                calendar.set(Calendar.DAY_OF_MONTH, toInt(copyRange(responseData, 5, 1)));

                calendar.set(Calendar.HOUR_OF_DAY, toInt(copyRange(responseData, 6, 1)));
                calendar.set(Calendar.MINUTE, toInt(copyRange(responseData, 7, 1)));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                timestamp = calendar.getTimeInMillis();

                // Currents are sent in tenths: a raw 0x012C (300) becomes about 30.0.
                workingCurrent = toInt(copyRange(responseData, 8, 2)) * 0.1f;
                blankCurrent = toInt(copyRange(responseData, 10, 2)) * 0.1f;

                int tempInt = toInt(copyRange(responseData, 12, 1));
                // The high bit flags an extra half degree: 0x95 (149) becomes 21 + 0.5 = 21.5.
                if ((tempInt & 0x80) != 0) {
                    tempInt = tempInt - 128;
                    temperature = (float) tempInt + 0.5f;
                } else {
                    temperature = (float) tempInt;
                }

                battery = toInt(copyRange(responseData, 13, 1));
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 将数据包以Json格式输出
     */
    @Override
    public String toString() {
        try {
            JSONObject data = new JSONObject();
            data.put("dataNo", dataNo);

            Calendar rtn = Calendar.getInstance();
            rtn.setTimeInMillis(timestamp);

            data.put("time", rtn.toString());
            data.put("workingCurrent", workingCurrent);
            data.put("blankCurrent", blankCurrent);
            data.put("temperature", temperature);

            data.put("battery", battery);

            // Reparses the base JSON so the class name, command code and raw hex sit beside the
            // decoded data.
            JSONObject object = new JSONObject(super.toString());
            object.put("data", data);

            return object.toString();
        } catch (Exception e) {
            return super.toString();
        }
    }

}
