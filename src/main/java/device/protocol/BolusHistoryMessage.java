/*
 * Keeps all of DeviceSettingsMessage's request and reply handling and changes only the tag, which
 * init sets to 0x11. Both constructors simply forward their arguments.
 */
package device.protocol;

/**
 * Asks the pump for its bolus history from the given time (two-digit year, month, day, hour,
 * minute, second). Replies are the records, status replies and end marker that
 * DeviceSettingsMessage reads.
 */
public class BolusHistoryMessage extends DeviceSettingsMessage {

    public BolusHistoryMessage(int year, int month, int day, int hour, int minute, int second) {
        super(year, month, day, hour, minute, second);
    }

    public BolusHistoryMessage(byte[] raw) {
        super(raw);
    }

    @Override
    protected void init() {
        tag = 0x11;
    }
}
