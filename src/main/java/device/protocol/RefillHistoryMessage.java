/*
 * Adds nothing to DeviceSettingsMessage but tag 0x14, set in init. Both constructors pass their
 * input directly to the base class, which does all building and parsing.
 */
package device.protocol;

/**
 * Asks the pump for its refill history from the given time (two-digit year, month, day, hour,
 * minute, second). Replies are the records, status replies and end marker that
 * DeviceSettingsMessage reads.
 */
public class RefillHistoryMessage extends DeviceSettingsMessage {

    public RefillHistoryMessage(int year, int month, int day, int hour, int minute, int second) {
        super(year, month, day, hour, minute, second);
    }

    public RefillHistoryMessage(byte[] raw) {
        super(raw);
    }

    @Override
    protected void init() {
        tag = 0x14;
    }
}
