/*
 * Stores one measurement cycle, made up of its device id and MAC address, a start and end time and
 * a memo, and renders it as JSON through toString.
 */
package record;

import java.util.Calendar;

import app.theme.DateUtil;

import org.json.JSONObject;

public class CycleRecord {
    private int id;
    private int deviceId;
    private String deviceMacAddress;
    private long startTime;
    private long endTime;
    private String memo;

    public CycleRecord(int id, int deviceId, String deviceMacAddress, long startTime, long endTime, String memo) {
        this.id = id;
        this.deviceId = deviceId;
        this.deviceMacAddress = deviceMacAddress;
        this.startTime = startTime;
        this.endTime = endTime;
        this.memo = memo;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public int getId() {
        return this.id;
    }

    public long getStartTime() {
        return this.startTime;
    }

    /**
     * The start time is written under the key "starTime", so any reader of this JSON must use that
     * exact spelling. An endTime of 0 is written as an empty string rather than a formatted date.
     * If JSON building throws, toString falls back to the default Object string.
     */
    public String toString() {
        try {
            JSONObject out = new JSONObject();
            out.put("id", this.id);
            out.put("deviceId", this.deviceId);
            out.put("deviceMacAddress", this.deviceMacAddress);
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(this.startTime);
            out.put("starTime", DateUtil.formatTimestamp(this.startTime));
            out.put("endTime", this.endTime != 0 ? DateUtil.formatTimestamp(this.endTime) : "");
            out.put("memo", this.memo);
            return out.toString();
        } catch (Exception e) {
            return super.toString();
        }
    }
}
