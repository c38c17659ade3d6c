/*
 * Turns raw message bytes into typed codec objects and fixes the lifecycle they share. create
 * reads the first two bytes as unsigned values, looks the pair up in a fixed table, and passes the
 * whole array to the chosen subclass; unknown pairs and any failure yield null. The byte
 * constructor flags the object as decoded, then calls init for defaults and load to parse, while
 * the no-argument constructor only calls init, leaving the object to be filled and serialized
 * through encode.
 */
package codec.tags;

import device.AlarmCodePacket;
import device.BolusCompletePacket;
import device.BolusProgressPacket;
import device.MissedBolusPacket;

import device.protocol.AlarmHistoryMessage;
import device.protocol.BasalHistoryMessage;
import device.protocol.BloodGlucoseHistoryMessage;
import device.protocol.BolusHistoryMessage;
import device.protocol.CarbohydrateHistoryMessage;
import device.protocol.DailyHistoryMessage;
import device.protocol.ExtendedStatusMessage;
import device.protocol.HistoryRequestMessage;
import device.protocol.OneByteCommand;
import device.protocol.PrimeHistoryMessage;
import device.protocol.RawDataMessage;
import device.protocol.RefillHistoryMessage;
import device.protocol.SingleValueMessage;
import device.protocol.StatusMessage;
import device.protocol.SuspendHistoryMessage;
import device.protocol.TemporaryHistoryMessage;
import device.protocol.ThreeByteStatusMessage;
import device.protocol.TripleValueMessage;
import device.protocol.ValueGroupMessage;

import app.packet.ArrayPacket101;
import app.packet.ArrayPacket102;
import app.packet.ArrayPacket103;
import app.packet.ArrayPacket104;
import app.packet.MultiFieldPacket97;
import app.packet.PairPacket96;
import app.packet.ValuePacket100;
import app.packet.ValuePacket105;
import app.packet.ValuePacket106;
import app.packet.ValuePacket98;
import app.packet.ValuePacket99;

public abstract class TaggedCodec {
    /**
     * Returned by getTag; nothing here assigns it, so it reads 0 unless a subclass sets it.
     */
    protected int tag;
    /**
     * True only for objects built by the byte-array constructor.
     */
    private boolean fromBytes = false;

    // Reads an unsigned little-endian value of one to four bytes; -1 for any other length.
    protected static int readUnsigned(byte[] data) {
        // Starts at -1 so lengths outside one to four, including an empty array, reach the final
        // return; a null array throws at data.length.
        int value = -1;
        switch (data.length) {
            case 1: {
                // Masking with 0xFF undoes sign extension: byte 0xC3 is -61 in Java but reads here
                // as 195, matching the 0xc3 check in create.
                value = ((0xFF & ((int)data[0])));
                return value;
            }
            case 2: {
                // Index 0 is the low byte: {0x01, 0x02} gives 1 + (2 << 8) = 513.
                value = ((0xFF & ((int)data[0]))) + ((0xFF & ((int)data[1])) << 8);
                return value;
            }
            case 3: {
                value = ((0xFF & ((int)data[0]))) + ((0xFF & ((int)data[1])) << 8) + ((0xFF & ((int)data[2])) << 16);
                return value;
            }
            case 4: {
                // Shifting the fourth byte by 24 reaches the sign bit, so a last byte of 0x80 or
                // above yields a negative int; FF FF FF FF gives -1.
                value = ((0xFF & ((int)data[0]))) + ((0xFF & ((int)data[1])) << 8) + ((0xFF & ((int)data[2])) << 16) + ((0xFF & ((int)data[3])) << 24);
                return value;
            }
        }
        return value;
    }

    /**
     * Returns a fresh array of length bytes from offset; if the range overruns the source or the
     * source is null, the caught exception is printed and null is returned, while a negative
     * length throws before the try.
     */
    protected static byte[] copyRange(byte[] data, int offset, int length) {
        byte[] new_data = new byte[length];

        try {
            System.arraycopy(data,offset,new_data,0,length);
        } catch (Exception e) {
            e.printStackTrace();
            new_data = null;
        }
        return new_data;
    }

    // The first byte selects the message family, the second the concrete type.
    public static TaggedCodec create(byte[] data) {
        // Stays null for any tag and subtype pair not matched below.
        TaggedCodec c = null;
        try {
            // With fewer than two bytes copyRange returns null and readUnsigned throws on it,
            // which the catch below turns into a null result.
            int tag = readUnsigned(copyRange(data, 0, 1));
            int subType = readUnsigned(copyRange(data, 1, 1));

            // The same packet.HexPacket class also handles tag 0xb2 subtype 0x04.
            if (tag == 0x02) {
                if (subType == 0x01) {
                    c = new packet.HexPacket(data);
                }
            } else if (tag == 0xc3) {
                switch (subType) {
                    case 1:
                        c = new BolusCompletePacket(data);
                        break;
                    case 2:
                        c = new BolusProgressPacket(data);
                        break;
                    case 3:
                        c = new AlarmCodePacket(data);
                        break;
                    case 4:
                        c = new MissedBolusPacket(data);
                        break;
                }
            } else if (tag == 0xb2) {
                // StatusPacket, ValuePacket and ConfigPacket exist in several packages, so the
                // qualified name in each case decides which class is built; subtypes absent here,
                // such as 0x1b to 0x1e or 0x76, leave c null.
                switch(subType) {
                    case 0x02: { c = new packet.StatusPacket(data); break; }
                    case 0x03: { c = new packet.ValuePacket(data); break; }
                    case 0x04: { c = new packet.HexPacket(data); break; }
                    case 0x10: { c = new ValueGroupMessage(data); break; }
                    case 0x11: { c = new BolusHistoryMessage(data); break; }
                    case 0x12: { c = new DailyHistoryMessage(data); break; }
                    case 0x13: { c = new PrimeHistoryMessage(data); break; }
                    case 0x14: { c = new RefillHistoryMessage(data); break; }
                    case 0x15: { c = new BloodGlucoseHistoryMessage(data); break; }
                    case 0x16: { c = new CarbohydrateHistoryMessage(data); break; }
                    case 0x17: { c = new TemporaryHistoryMessage(data); break; }
                    case 0x18: { c = new SuspendHistoryMessage(data); break; }
                    case 0x19: { c = new AlarmHistoryMessage(data); break; }
                    case 0x1a: { c = new BasalHistoryMessage(data); break; }
                    case 0x1f: { c = new HistoryRequestMessage(data); break; }
                    case 0x20: { c = new RawDataMessage(data); break; }
                    case 0x21: { c = new ThreeByteStatusMessage(data); break; }
                    case 0x22: { c = new SingleValueMessage(data); break; }
                    case 0x23: { c = new StatusMessage(data); break; }
                    case 0x24: { c = new ExtendedStatusMessage(data); break; }
                    case 0x25: { c = new OneByteCommand(data); break; }
                    case 0x26: { c = new TripleValueMessage(data); break; }
                    case 0xe0: { c = new control.BolusDeliveryStatus(data); break; }
                    case 0xff: { c = new control.BlePairingRequest(data); break; }

                    case 0x40: { c = new app.bluetooth.packet.ProfilePacket(data); break; }
                    case 0x41: { c = new app.bluetooth.packet.SchedulePacket(data); break; }
                    case 0x42: { c = new app.bluetooth.packet.ErrorPacket(data); break; }
                    case 0x43: { c = new app.bluetooth.packet.AlarmPacket(data); break; }
                    case 0x44: { c = new app.bluetooth.packet.BolusStopPacket(data); break; }
                    case 0x45: { c = new app.bluetooth.packet.BolusPacket(data); break; }
                    case 0x46: { c = new app.bluetooth.packet.VersionPacket(data); break; }
                    case 0x47: { c = new app.bluetooth.packet.ExtendedBolusPacket(data); break; }
                    case 0x48: { c = new app.bluetooth.packet.DualBolusPacket(data); break; }
                    case 0x49: { c = new app.bluetooth.packet.ExtendedBolusStopPacket(data); break; }
                    case 0x4a: { c = new app.bluetooth.packet.ValuePacket(data); break; }
                    case 0x4b: { c = new app.bluetooth.packet.DeliveryPacket(data); break; }
                    case 0x4c: { c = new app.bluetooth.packet.SettingsPacket(data); break; }
                    case 0x4d: { c = new app.bluetooth.packet.RatePacket(data); break; }
                    case 0x4e: { c = new app.bluetooth.packet.ConfigPacket(data); break; }
                    case 0x4f: { c = new app.bluetooth.packet.ConfigPacket2(data); break; }
                    case 0x50: { c = new app.bluetooth.packet.StatusPacket(data); break; }
                    case 0x51: { c = new app.bluetooth.packet.DataPacket(data); break; }
                    case 0x52: { c = new app.bluetooth.packet.HistoryPacket(data); break; }
                    case 0x53: { c = new app.bluetooth.packet.SensorDataPacket(data); break; }

                    case 0x60: { c = new PairPacket96(data); break; }
                    case 0x61: { c = new MultiFieldPacket97(data); break; }
                    case 0x62: { c = new ValuePacket98(data); break; }
                    case 0x63: { c = new ValuePacket99(data); break; }
                    case 0x64: { c = new ValuePacket100(data); break; }
                    case 0x65: { c = new ArrayPacket101(data); break; }
                    case 0x66: { c = new ArrayPacket102(data); break; }
                    case 0x67: { c = new ArrayPacket103(data); break; }
                    case 0x68: { c = new ArrayPacket104(data); break; }
                    case 0x69: { c = new ValuePacket105(data); break; }
                    case 0x6a: { c = new ValuePacket106(data); break; }

                    case 0x70: { c = new pump.packet.ClockPacket(data); break; }
                    case 0x71: { c = new pump.packet.PairingPacket(data); break; }
                    case 0x72: { c = new pump.packet.StatusReportPacket(data); break; }
                    case 0x73: { c = new pump.packet.ConfigPacket(data); break; }
                    case 0x74: { c = new pump.packet.SettingsPacketA(data); break; }
                    case 0x75: { c = new pump.packet.SixBytePacket(data); break; }
                    case 0x78: { c = new pump.packet.ClockExtPacket(data); break; }
                    case 0x79: { c = new pump.packet.SevenBytePacket(data); break; }
                    case 0x7a: { c = new pump.packet.StatusPacket(data); break; }
                    case 0x7b: { c = new pump.packet.SingleBytePacket(data); break; }
                }
            }
        } catch (Exception e) {
            // Exceptions from the header read or from a subclass's init or load are printed and
            // swallowed, so callers see only null and must check for it.
            e.printStackTrace();
        }
        return c;
    }

    public int getTag() {
        return this.tag;
    }

    public boolean isFromBytes() {
        return fromBytes;
    }

    protected void setFromBytes(boolean fromBytes) {
        this.fromBytes = fromBytes;
    }

    /**
     * Runs first in both constructors, so it has to set every default that load or encode depends
     * on.
     */
    protected abstract void init();
    /**
     * Called only by the byte-array constructor, after init, with the full array including the two
     * header bytes.
     */
    protected abstract void load(byte[] data);
    public abstract byte[] encode();

    /**
     * Builds an empty object: fromBytes stays false and only init runs.
     */
    public TaggedCodec() {
        init();
    }

    /**
     * fromBytes is set before init so init can already check isFromBytes, and load follows init so
     * parsed values replace defaults. Both run before the subclass's own field initializers, which
     * then overwrite any such field that init or load has set.
     */
    public TaggedCodec(byte[] data) {
        fromBytes = true;
        init();
        load(data);
    }


}
