/*
 * Stores one sensor data row tied to a cycle and a device MAC address. matches compares the row
 * against a freshly received StatusPacket, which lets a caller tell whether that reading is
 * already recorded. toString renders every field as JSON, with the time formatted through
 * DateUtil.
 */
package record;

import app.theme.DateUtil;

import org.json.JSONObject;

import protocol.StatusPacket;

public class DataRecord {
    private int id;
    private int cycleId;
    private String deviceMacAddress;
    private int dataNo;
    private long time;
    private float workingCurrent;
    private float blankCurrent;
    private float temperature;
    private int battery;
    private String memo;

    public DataRecord(int id, int cycleId, String deviceMacAddress, int dataNo, long time, float workingCurrent, float blankCurrent, float temperature, int battery, String memo) {
        this.id = id;
        this.cycleId = cycleId;
        this.deviceMacAddress = deviceMacAddress;
        this.dataNo = dataNo;
        this.time = time;
        this.workingCurrent = workingCurrent;
        this.blankCurrent = blankCurrent;
        this.temperature = temperature;
        this.battery = battery;
        this.memo = memo;
    }

    /**
     * Returns false for a null reading. Otherwise every listed field must agree: dataNo, time and
     * battery must match exactly, and the three float values are compared after truncation toward
     * zero.
     */
    public boolean matches(StatusPacket sensorReading) {
        // 65535 marks a reading without a valid data number
        if (sensorReading != null && sensorReading.getDataNo() != 65535) {
            // Because of truncation, a working current of 12.9 matches 12.1, since both become 12,
            // while 12.9 does not match 13.0. Likewise -0.5 and 0.4 both truncate to 0 and so
            // match. cycleId, deviceMacAddress and memo play no part in the comparison.
            return this.dataNo == sensorReading.getDataNo() && this.time == sensorReading.getTimestamp() && ((int) this.workingCurrent) == ((int) sensorReading.getWorkingCurrent()) && ((int) this.blankCurrent) == ((int) sensorReading.getBlankCurrent()) && ((int) this.temperature) == ((int) sensorReading.getTemperature()) && this.battery == sensorReading.getBattery();
        } else {
            return false;
        }
    }

    public float getBlankCurrent() {
        return this.blankCurrent;
    }

    public int getCycleId() {
        return this.cycleId;
    }

    public int getDataNo() {
        return this.dataNo;
    }

    public int getId() {
        return this.id;
    }

    public float getTemperature() {
        return this.temperature;
    }

    public long getTime() {
        return this.time;
    }

    public float getWorkingCurrent() {
        return this.workingCurrent;
    }

    public String toString() {
        try {
            JSONObject out = new JSONObject();
            out.put("id", this.id);
            out.put("cycleId", this.cycleId);
            out.put("deviceMacAddress", this.deviceMacAddress);
            out.put("dataNo", this.dataNo);
            out.put("time", DateUtil.formatTimestamp(this.time));
            out.put("workingCurrent", this.workingCurrent);
            out.put("blankCurrent", this.blankCurrent);
            out.put("temperature", this.temperature);
            out.put("battery", this.battery);
            out.put("memo", this.memo);
            return out.toString();
        } catch (Exception e) {
            return super.toString();
        }
    }
}
