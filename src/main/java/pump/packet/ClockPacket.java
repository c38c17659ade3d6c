/*
 * Carries a clock value for messages tagged 112. load parses it from bytes 2 to 7, one unsigned
 * byte each for year, month, day, hour, minute and second; the setters can also fill it field by
 * field. toCalendar only builds a Calendar once the packet counts as read from bytes. A packet
 * filled through the setters therefore needs markReady after the setters and before toCalendar, or
 * toCalendar returns null.
 */
package pump.packet;

import java.util.Calendar;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class ClockPacket extends TaggedCodec implements Encodable {
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;

    public ClockPacket() {
    }

    public ClockPacket(byte[] message) {
        super(message);
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    @Override
    public byte[] encode() {
        return null;
    }

    @Override
    protected void init() {
        this.tag = 112;
    }

    @Override
    protected void load(byte[] message) {
        this.year = readUnsigned(copyRange(message, 2, 1));
        this.month = readUnsigned(copyRange(message, 3, 1));
        this.day = readUnsigned(copyRange(message, 4, 1));
        this.hour = readUnsigned(copyRange(message, 5, 1));
        this.minute = readUnsigned(copyRange(message, 6, 1));
        this.second = readUnsigned(copyRange(message, 7, 1));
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

    public int getYear() {
        return this.year;
    }

    /**
     * Lets a setter-built packet pass the isFromBytes check in toCalendar; nothing here checks
     * that the fields hold sensible values.
     */
    public void markReady() {
        this.setFromBytes(true);
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    /**
     * Expects 1 to 12, because toCalendar subtracts one for Calendar's zero-based months.
     */
    public void setMonth(int month) {
        this.month = month;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    /**
     * Expects a year counted from 2000, because toCalendar adds 2000; passing 2024 here would give
     * the year 4024.
     */
    public void setYear(int year) {
        this.year = year;
    }

    public Calendar toCalendar() {
        if (!this.isFromBytes()) {
            return null;
        }
        final Calendar calendar = Calendar.getInstance();
        // Calendar is lenient by default, so out-of-range fields roll over; month 13 becomes
        // January of the next year, and milliseconds keep the value from getInstance.
        calendar.set(this.year + 2000, this.month - 1, this.day, this.hour, this.minute, this.second);
        return calendar;
    }
}
