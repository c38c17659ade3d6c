/*
 * A thin subclass of DeviceSettingsMessage whose only change is tag 0x15 in init. The time
 * constructor and the raw-byte constructor each pass their input straight to the base class.
 */
package device.protocol;

/**
 * Asks the pump for its blood glucose history from the given time (two-digit year, month, day, hour,
 * minute, second). Replies are the records, status replies and end marker that
 * DeviceSettingsMessage reads.
 */
public class BloodGlucoseHistoryMessage extends DeviceSettingsMessage {

    public BloodGlucoseHistoryMessage(int year, int month, int day, int hour, int minute, int second) {
        super(year, month, day, hour, minute, second);
    }

    public BloodGlucoseHistoryMessage(byte[] raw) {
        super(raw);
    }

    @Override
    protected void init() {
        tag = 0x15;
    }
}
