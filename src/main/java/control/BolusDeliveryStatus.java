/*
 * Builds a ten-byte event record from the fields given to the constructors. The raw-byte
 * constructor and load read the pump's one-byte result back. The Calendar constructor fills the
 * same numeric fields the long constructor takes, and send calls setFromBytes(true).
 */
package control;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

import java.util.Calendar;

/**
 * Writes one event record (tag 0xE0) into the pump history before a bolus: type 6 with code 71
 * ('G') for blood glucose, type 7 with code 67 ('C') for carbohydrates. The record has the
 * layout of the history records: type, two-digit year, month, day, hour, minute, second, code and
 * a two-byte value. The reply carries one result byte at offset 2; 0 means stored.
 */
public class BolusDeliveryStatus extends TaggedCodec implements Encodable {
    private int type;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private int code;
    private int value;
    private int result;

    public BolusDeliveryStatus(int type, int year, int month, int day, int hour, int minute, int second, int code, int value) {
        this.type = type;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.code = code;
        this.value = value;
    }

    public BolusDeliveryStatus(int type, Calendar date, int code, int value) {
        // Calendar months count from 0, hence the + 1, so January (0) becomes 1. YEAR % 100 keeps
        // only the last two digits of the year.
        this(type, date.get(Calendar.YEAR) % 100, date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH),
                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND), code, value);
    }

    public BolusDeliveryStatus(byte[] raw) {
        super(raw);
    }

    /**
     * value is big-endian here and little-endian in encode, as in the other packets.
     */
    @Override
    public byte[] toBytes() {
        // Every field is cut to its low byte, so a value above 255 wraps. value is split into two
        // bytes, so 300 is written here as 0x01, 0x2C.
        return new byte[]{(byte) type, (byte) year, (byte) month, (byte) day, (byte) hour, (byte) minute,
                (byte) second, (byte) code, (byte) (value >>> 8 & 0xFF), (byte) (value & 0xFF)};
    }

    @Override
    public byte[] encode() {
        // Same layout with the two value bytes swapped: 300 is written as 0x2C, 0x01.
        return new byte[]{(byte) type, (byte) year, (byte) month, (byte) day, (byte) hour, (byte) minute,
                (byte) second, (byte) code, (byte) (value & 0xFF), (byte) (value >>> 8 & 0xFF)};
    }

    @Override
    protected void init() {
        tag = 0xE0;
    }

    @Override
    protected void load(byte[] raw) {
        result = readUnsigned(copyRange(raw, 2, 1));
    }

    public int getResult() {
        return result;
    }

    public void setValue(int result) {
        this.result = result;
    }

    public void send() {
        setFromBytes(true);
    }
}
