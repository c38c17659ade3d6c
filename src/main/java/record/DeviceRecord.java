/*
 * Stores one known device, with its MAC address, serial number, last connection time and a memo.
 * Getters expose only the id and the serial number.
 */
package record;

import app.theme.DateUtil;

import org.json.JSONObject;

public class DeviceRecord {
    private int id;
    private String macAddress;
    private long lastConnectedTime;
    private String memo;
    private String serialNumber;

    public DeviceRecord(int id, String macAddress, String serialNumber, long lastConnectedTime, String memo) {
        this.id = id;
        this.macAddress = macAddress;
        this.serialNumber = serialNumber;
        this.lastConnectedTime = lastConnectedTime;
        this.memo = memo;
    }

    public int getId() {
        return this.id;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * lastConnectedTime is passed through DateUtil rather than written as raw millis. Any
     * exception while building the JSON makes toString return the default Object string instead of
     * throwing.
     */
    public String toString() {
        try {
            JSONObject out = new JSONObject();
            out.put("id", this.id);
            out.put("macAddress", this.macAddress);
            out.put("serialNumber", this.serialNumber);
            out.put("lastConnectedTime", DateUtil.formatTimestamp(this.lastConnectedTime));
            out.put("memo", this.memo);
            return out.toString();
        } catch (Exception e) {
            return super.toString();
        }
    }
}
