/*
 * Parses a status report tagged 114 into sixteen fields from offset 2 onward, plus a two-byte
 * extraCode on one pump model. Fields come either from load or from the setters followed by
 * markReady. Both setSpeed and load copy the speed into the static AppResources.pendingCount. The
 * last packet to set or load a speed therefore decides that shared value for the whole app.
 */
package pump.packet;

import com.lormenix.danar.util.BleCommendUtil;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class StatusReportPacket extends TaggedCodec implements Encodable {
    private int basal;
    private int battery;
    private int firmware;
    private int remaining;
    private int speed;
    private int reservoir;
    private int duration;
    private int insulin;
    private int bolusCount;
    private int alarm;
    private int pumpTime;
    private int rate;
    private int warning;
    private int bolus;
    private int tempBasal;
    private int enabled;
    private int extraCode;

    public StatusReportPacket() {
    }

    public StatusReportPacket (byte[] message) {
        super(message);
    }

    public void setBasal(int basal) {
        this.basal = basal;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setFirmware(int firmware) {
        this.firmware = firmware;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
        // Mirrors the copy in load, so both ways of filling the packet update the shared count.
        com.lormenix.anydana.AppResources.pendingCount = this.speed;
    }

    public void setReservoir(int reservoir) {
        this.reservoir = reservoir;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setInsulin(int insulin) {
        this.insulin = insulin;
    }

    public void setBolusCount(int bolusCount) {
        this.bolusCount = bolusCount;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    public void setPumpTime(int pumpTime) {
        this.pumpTime = pumpTime;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setWarning(int warning) {
        this.warning = warning;
    }

    public void setBolus(int bolus) {
        this.bolus = bolus;
    }

    public void setTempBasal(int tempBasal) {
        this.tempBasal = tempBasal;
    }

    /**
     * Stores the raw value; isEnabled later compares it with 1.
     */
    public void setEnabledState(int enabled) {
        this.enabled = enabled;
    }

    public void setExtraCode(int extraCode) {
        this.extraCode = extraCode;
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
        this.tag = 114;
    }

    @Override
    protected void load(byte[] message) {
        // The order on the wire differs from the declaration order: the enabled state comes first
        // at offset 2, then firmware, battery, reservoir, basal, bolus and speed at offsets 3 to
        // 8.
        this.enabled = readUnsigned(copyRange(message, 2, 1));
        this.firmware = readUnsigned(copyRange(message, 3, 1));
        this.battery = readUnsigned(copyRange(message, 4, 1));
        this.reservoir = readUnsigned(copyRange(message, 5, 1));
        this.basal = readUnsigned(copyRange(message, 6, 1));
        this.bolus = readUnsigned(copyRange(message, 7, 1));
        this.speed = readUnsigned(copyRange(message, 8, 1));
        com.lormenix.anydana.AppResources.pendingCount = this.speed;
        this.tempBasal = readUnsigned(copyRange(message, 9, 1));
        this.duration = readUnsigned(copyRange(message, 10, 1));
        // remaining and insulin each take two bytes (11 to 12 and 13 to 14), so the single-byte
        // fields after them start at 15; changing either width shifts every later offset.
        this.remaining = readUnsigned(copyRange(message, 11, 2));
        this.insulin = readUnsigned(copyRange(message, 13, 2));
        this.bolusCount = readUnsigned(copyRange(message, 15, 1));
        this.alarm = readUnsigned(copyRange(message, 16, 1));
        this.pumpTime = readUnsigned(copyRange(message, 17, 1));
        this.rate = readUnsigned(copyRange(message, 18, 1));
        this.warning = readUnsigned(copyRange(message, 19, 1));

        // The model is checked when load runs. If the check returns false, bytes 20 to 21 are not
        // read and extraCode keeps whatever it held, 0 on a fresh packet.
        if (BleCommendUtil.getInstance().isPumpModelDanaI()) {
            this.extraCode = readUnsigned(copyRange(message, 20, 2));
        }
    }

    public int getBasal() {
        return this.basal;
    }

    public int getBattery() {
        return this.battery;
    }

    public int getFirmware() {
        return this.firmware;
    }

    public int getRemaining() {
        return this.remaining;
    }

    public int getSpeed() {
        return this.speed;
    }

    public int getReservoir() {
        return this.reservoir;
    }

    public int getDuration() {
        return this.duration;
    }

    public int getInsulin() {
        return this.insulin;
    }

    public int getBolus() {
        return this.bolus;
    }

    public int getTempBasal() {
        return this.tempBasal;
    }

    public int getExtraCode() {
        return this.extraCode;
    }

    public int getEnabledState() {
        return this.enabled;
    }

    /**
     * Marks a packet filled through the setters as if it had been parsed from bytes.
     */
    public void markReady() {
        this.setFromBytes(true);
    }

    /**
     * Only the exact value 1 counts; an enabled byte of 2 or 255 gives false.
     */
    public boolean isEnabled() {
        return this.enabled == 1;
    }
}
