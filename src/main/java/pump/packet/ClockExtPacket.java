/*
 * Holds a clock reading parsed from a message tagged 120. Six unsigned bytes from offset 2 give
 * the year, month, day, hour, minute and second, and byte 8 gives an extra value. There are no
 * setters, so only load fills these fields. toCalendar builds a Calendar from them, but only when
 * the packet counts as read from bytes.
 */
package pump.packet;

import java.util.Calendar;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class ClockExtPacket extends TaggedCodec implements Encodable {
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    /**
     * Kept as a signed byte, unlike the other fields, so raw 0xFF reads as -1 and only 0x00 to
     * 0x7F come out as 0 to 127.
     */
    private int extra;

    public ClockExtPacket() {
    }

    public ClockExtPacket(byte[] message) {
        super(message);
    }

    @Override
    public byte[] toBytes() {
        return new byte[0];
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    @Override
    protected void init() {
        this.tag = 120;
    }

    @Override
    protected void load(byte[] message) {
        this.year = readUnsigned(copyRange(message, 2, 1));
        this.month = readUnsigned(copyRange(message, 3, 1));
        this.day = readUnsigned(copyRange(message, 4, 1));
        this.hour = readUnsigned(copyRange(message, 5, 1));
        this.minute = readUnsigned(copyRange(message, 6, 1));
        this.second = readUnsigned(copyRange(message, 7, 1));
        this.extra = copyRange(message, 8, 1)[0];
    }

    public int getDay() {
        return this.day;
    }

    public int getHour() {
        return this.hour;
    }

    public int getMinute() {
        return this.minute;
    }

    public int getMonth() {
        return this.month;
    }

    public int getSecond() {
        return this.second;
    }

    public int getExtra() {
        return this.extra;
    }

    public Calendar toCalendar() {
        if (!this.isFromBytes()) {
            return null;
        }

        final Calendar calendar = Calendar.getInstance();
        // The year byte counts from 2000 and Calendar months start at 0, so bytes 24, 3, 9 become
        // 9 March 2024 (Calendar.MARCH is 2); set leaves the milliseconds of the current time in
        // place.
        calendar.set(year + 2000, month - 1, day, hour, minute, second);
        return calendar;
    }

    public int getYear() {
        return year;
    }
}
