/*
 * Runs a one-at-a-time request and reply exchange with a device over a BluetoothService. Callers
 * queue TaggedCodec requests. queueRunner encodes the head of the queue as a framed command
 * through buildPacket, and parseResponse matches the 16-bit command of each incoming frame against
 * the head's type to fill it in. Some types need several round trips, so parseFrame writes the
 * follow-up commands itself, and only the final reply removes the head and schedules the next send
 * 100 ms later. After that queue step, frames such as 257, 514, 770, 771, 772 and 1537 to 1541
 * update the shared sequenceNumber, status, sessionId and connected fields, or return new result
 * objects.
 */
package com.lormenix.danar.util;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Calendar;

import app.packet.ArrayPacket101;
import app.packet.ArrayPacket102;
import app.packet.ArrayPacket103;
import app.packet.ArrayPacket104;
import app.packet.MultiFieldPacket97;
import app.packet.PairPacket96;
import app.packet.ValuePacket98;
import app.packet.ValuePacket99;
import app.packet.ValuePacket100;
import app.packet.ValuePacket105;
import app.packet.ValuePacket106;

import app.bluetooth.packet.BolusPacket;
import app.bluetooth.packet.ConfigPacket;
import app.bluetooth.packet.ConfigPacket2;
import app.bluetooth.packet.DualBolusPacket;
import app.bluetooth.packet.DataPacket;
import app.bluetooth.packet.DeliveryPacket;
import app.bluetooth.packet.ExtendedBolusStopPacket;
import app.bluetooth.packet.BolusStopPacket;
import app.bluetooth.packet.ProfilePacket;
import app.bluetooth.packet.RatePacket;
import app.bluetooth.packet.SchedulePacket;
import app.bluetooth.packet.SettingsPacket;
import app.bluetooth.packet.ExtendedBolusPacket;
import app.bluetooth.packet.ValuePacket;

import packet.HexPacket;
import packet.StatusPacket;

import device.AlarmCodePacket;
import device.BolusCompletePacket;
import device.BolusProgressPacket;

import pump.packet.ClockPacket;
import pump.packet.PairingPacket;
import pump.packet.StatusReportPacket;

import device.protocol.DeviceSettingsMessage;
import device.protocol.BolusHistoryMessage;
import device.protocol.DailyHistoryMessage;
import device.protocol.PrimeHistoryMessage;
import device.protocol.RefillHistoryMessage;
import device.protocol.BloodGlucoseHistoryMessage;
import device.protocol.CarbohydrateHistoryMessage;
import device.protocol.TemporaryHistoryMessage;
import device.protocol.SuspendHistoryMessage;
import device.protocol.AlarmHistoryMessage;
import device.protocol.BasalHistoryMessage;
import device.protocol.HistoryRequestMessage;
import device.protocol.ExtendedStatusMessage;
import device.protocol.OneByteCommand;
import device.protocol.SingleValueMessage;
import device.protocol.StatusMessage;
import device.protocol.TripleValueMessage;
import device.protocol.ValueGroupMessage;

import control.BlePairingRequest;
import control.BolusDeliveryStatus;

import util.Logger;
import util.PrefsHelper;

import app.storage.HistoryDbAdapter;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

import com.lormenix.anydana.AppResources;

/**
 * One instance serves the whole process, and getInstance and initialize share it. Its Handler
 * binds to the Looper of the thread that first builds it, so queueRunner, the HexPacket callback
 * and timeoutRunner all run on that thread.
 */
public class PacketManager {
    private final Context context;
    private final Logger logger;
    /**
     * Created lazily by getInstance or initialize and never cleared, so the Context of the first
     * caller is the one kept for preferences and the history database.
     */
    private static PacketManager instance;
    /**
     * Every send goes through this field, both from queueRunner and from the follow-up writes
     * inside parseFrame. It must be set by initialize or setTransport before the first packet is
     * queued, since getInstance leaves it null.
     */
    private BluetoothService transport = null;
    /**
     * May be null, and every callback site checks for that before calling it.
     */
    private PacketListener listener = null;
    /**
     * Index 0 is the request in flight. queueRunner sends it but does not remove it. parseFrame
     * removes it when a matching reply completes it, and the HexPacket path removes it by itself
     * after its delay.
     */
    private ArrayList<TaggedCodec> queue = new ArrayList();
    /**
     * Written only by a 770 frame and read by alignToInterval as its rounding step, so it stays 0
     * until the first 770 arrives.
     */
    private int status = 0;
    /**
     * Starts as "0" and is replaced by each 772 frame of at least 21 bytes. A HexPacket gets
     * whatever value this holds when its delayed callback runs, not when it was queued.
     */
    private String sessionId;
    /**
     * Taken from ValuePacket or DualBolusPacket when they are sent. The 257 result reports it as is,
     * and the 514 result reports the difference from it.
     */
    private int sequenceNumber;
    private static final String LOG_TAG;
    /**
     * Updated by every 771 frame. While it is false, each 772 frame writes 61681 and arms the 5 s
     * timeout.
     */
    private boolean connected;
    /**
     * Sends whatever is at the head of the queue. Only scheduleQueue posts it, always with a 100
     * ms delay.
     */
    private final Runnable queueRunner;
    /**
     * Posted 5000 ms after a 61681 write on a 772 frame, and cancelled when a 61681 reply arrives
     * first.
     */
    private final Runnable timeoutRunner;
    private final Handler handler;

    static {
        LOG_TAG = "b";
    }

    /**
     * Both runnables reach handler, transport and listener only when they run, which is after this
     * constructor has finished. transport and listener may arrive as null, which is what
     * getInstance passes.
     */
    private PacketManager(Context context, BluetoothService transport, PacketListener listener) {
        this.sessionId = Integer.toString(0);
        this.sequenceNumber = 0;
        this.connected = false;
        this.queueRunner = new Runnable() {
            public void run() {
                // An empty queue does nothing and posts nothing, so sending starts again only when
                // addToQueue finds the queue empty or a completion calls scheduleQueue.
                if (PacketManager.this.queue.size() > 0) {
                    // The head is read but left in place, so the matching branch in parseFrame can
                    // find and fill it when the reply comes back.
                    final TaggedCodec packet = (TaggedCodec)PacketManager.this.queue.get(0);
                    if (packet instanceof ValuePacket99) {
                        // Each branch chooses the command for the head's type. Most send no
                        // payload and only ask the device to answer, while the branches that pass
                        // toBytes() send the packet's own encoding as payload.
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(12812, (byte[])null));
                    } else if (packet instanceof StatusPacket) {
                        PacketManager.this.logger.logDebug(LOG_TAG, "send DanaR_Packet_Review_Initial_Screen_Information");
                        // StatusPacket, SchedulePacket, ProfilePacket, BolusPacket and
                        // DeliveryPacket all open with 522. parseFrame tells the replies apart by
                        // the head's type and sends a different follow-up for each.
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(522, (byte[])null));
                    } else if (packet instanceof ClockPacket) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(12810, (byte[])null));
                    } else if (packet instanceof ExtendedStatusMessage) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(523, (byte[])null));
                    } else if (packet instanceof HexPacket) {
                        // HexPacket needs no device round trip. After 100 ms it is filled from
                        // sessionId, handed to onPacketProcessed, removed, and the next head is
                        // scheduled.
                        PacketManager.this.handler.postDelayed(new Runnable() {
                            public void run() {
                                ((HexPacket)packet).requestStatus();
                                ((HexPacket)packet).setHex(PacketManager.this.sessionId);
                                if (PacketManager.this.listener != null) {
                                    PacketManager.this.listener.onPacketProcessed(packet);
                                }

                                // Removal comes after the listener call, so while
                                // onPacketProcessed runs the packet is still at the head of the
                                // queue.
                                PacketManager.this.queue.remove(0);
                                PacketManager.this.scheduleQueue();
                            }
                        }, 100L);
                    } else if (packet instanceof MultiFieldPacket97) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(517, (byte[])null));
                    } else if (packet instanceof PairPacket96) {
                        // PairPacket96 and BolusDeliveryStatus send their own bytes; their 1025
                        // and 1026 replies are read as single result bytes in parseFrame.
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(1025, ((Encodable)packet).toBytes()));
                    } else if (packet instanceof ValuePacket98) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(1027, (byte[])null));
                    } else if (packet instanceof ValuePacket105) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(1028, (byte[])null));
                    } else if (packet instanceof ValuePacket106) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(1029, (byte[])null));
                    } else if (packet instanceof SchedulePacket) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(522, (byte[])null));
                    } else if (packet instanceof ProfilePacket) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(522, (byte[])null));
                    } else if (packet instanceof app.bluetooth.packet.StatusPacket) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(12811, (byte[])null));
                    } else if (packet instanceof BolusPacket) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(522, (byte[])null));
                    } else if (packet instanceof BolusDeliveryStatus) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(1026, ((Encodable)packet).toBytes()));
                    } else if (packet instanceof DeliveryPacket) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(522, (byte[])null));
                    } else if (packet instanceof ValuePacket) {
                        // sequenceNumber is taken before the write, so any 257 or 514 frame that
                        // follows is measured against this packet's first value, whichever command
                        // is sent.
                        PacketManager.this.sequenceNumber = ((ValuePacket)packet).getFirst();
                        if (((ValuePacket)packet).getSecond() == 0) {
                            // A second value of 0 sends 258 with a 3-byte payload built here
                            // instead of the packet's own bytes: the first value's high byte, its
                            // low byte, then 0. For 300 that is 0x01, 0x2C, 0x00.
                            byte[] reset = new byte[]{(byte)(PacketManager.this.sequenceNumber >>> 8 & 255), (byte)(PacketManager.this.sequenceNumber & 255), 0};
                            PacketManager.this.transport.write(PacketManager.this.buildPacket(258, reset));
                        } else {
                            PacketManager.this.transport.write(PacketManager.this.buildPacket(260, ((Encodable)packet).toBytes()));
                        }
                    } else if (packet instanceof ExtendedBolusPacket) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(1031, ((Encodable)packet).toBytes()));
                    } else if (packet instanceof ExtendedBolusStopPacket) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(1030, (byte[])null));
                    } else if (packet instanceof DualBolusPacket) {
                        // DualBolusPacket also replaces sequenceNumber, so whichever of the two was
                        // sent last sets the base for 257 and 514.
                        PacketManager.this.sequenceNumber = ((DualBolusPacket)packet).getFirst();
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(1032, ((Encodable)packet).toBytes()));
                    } else if (packet instanceof BolusStopPacket) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(257, (byte[])null));
                    } else if (packet instanceof StatusReportPacket) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(12811, (byte[])null));
                    } else if (packet instanceof ArrayPacket101) {
                        ((ArrayPacket101)packet).setExtraValue(0);
                        // The extra value is reset to 0 before each send because parseFrame counts
                        // the 12806 replies on it to decide when the packet is complete.
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(12806, (byte[])null));
                    } else if (packet instanceof ConfigPacket) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(12811, (byte[])null));
                    } else if (packet instanceof SettingsPacket) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(518, (byte[])null));
                    } else if (packet instanceof DataPacket) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(12811, (byte[])null));
                    } else if (packet instanceof ConfigPacket2) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(12811, (byte[])null));
                    } else if (packet instanceof RatePacket) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(13057, ((Encodable)packet).toBytes()));
                    } else if (packet instanceof ArrayPacket103) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(515, (byte[])null));
                    } else if (packet instanceof ArrayPacket102) {
                        // ArrayPacket102 opens with 12289 and continues through 20738 and 12290,
                        // which parseFrame sends as each reply arrives.
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(12289, (byte[])null));
                    } else if (packet instanceof ValuePacket100) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(13068, ((Encodable)packet).toBytes()));
                    } else if (packet instanceof ArrayPacket104) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(13058, ((Encodable)packet).toBytes()));
                    } else if (packet instanceof PairingPacket) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(13066, ((Encodable)packet).toBytes()));
                    } else if (packet instanceof pump.packet.ConfigPacket) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(12811, (byte[])null));
                    } else if (packet instanceof ValueGroupMessage) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(1291, (byte[])null));
                    } else if (packet instanceof BolusHistoryMessage) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(17153, ((Encodable)packet).toBytes()));
                    } else if (packet instanceof DailyHistoryMessage) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(17154, ((Encodable)packet).toBytes()));
                    } else if (packet instanceof PrimeHistoryMessage) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(17155, ((Encodable)packet).toBytes()));
                    } else if (packet instanceof RefillHistoryMessage) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(17160, ((Encodable)packet).toBytes()));
                    } else if (packet instanceof BloodGlucoseHistoryMessage) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(17156, ((Encodable)packet).toBytes()));
                    } else if (packet instanceof CarbohydrateHistoryMessage) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(17159, ((Encodable)packet).toBytes()));
                    } else if (packet instanceof TemporaryHistoryMessage) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(17163, ((Encodable)packet).toBytes()));
                    } else if (packet instanceof SuspendHistoryMessage) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(17161, ((Encodable)packet).toBytes()));
                    } else if (packet instanceof AlarmHistoryMessage) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(17157, ((Encodable)packet).toBytes()));
                    } else if (packet instanceof BasalHistoryMessage) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(17162, ((Encodable)packet).toBytes()));
                    } else if (packet instanceof TripleValueMessage) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(1290, (byte[])null));
                    } else if (packet instanceof SingleValueMessage) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(61682, (byte[])null));
                    } else if (packet instanceof OneByteCommand) {
                        // Code 1 sends 12289 and any other code sends 12290; parseFrame accepts a
                        // reply with either command for this type.
                        if (((OneByteCommand)packet).getCode() == 1) {
                            PacketManager.this.transport.write(PacketManager.this.buildPacket(12289, (byte[])null));
                        } else {
                            PacketManager.this.transport.write(PacketManager.this.buildPacket(12290, (byte[])null));
                        }
                    } else if (packet instanceof StatusMessage) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(61683, (byte[])null));
                    } else if (packet instanceof BlePairingRequest) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(12808, (byte[])null));
                    } else if (packet instanceof HistoryRequestMessage) {
                        PacketManager.this.transport.write(PacketManager.this.buildPacket(17394, ((Encodable)packet).toBytes()));
                    } else {
                        // A type not listed here is logged and stays at the head. Nothing
                        // reschedules the runner in this case, so packets queued behind it are not
                        // sent until clearQueue empties the queue.
                        PacketManager.this.logger.logError(LOG_TAG, "Not working class = " + packet.getClass().getSimpleName());
                    }

                }
            }
        };
        this.timeoutRunner = new Runnable() {
            public void run() {
                // Reports the pair (false, true), the same pair that a failed 61681 reply gives.
                if (PacketManager.this.listener != null) {
                    PacketManager.this.listener.onStatusChanged(false, true);
                }

            }
        };
        // The no-argument Handler binds to the Looper of the constructing thread, so the first
        // caller of getInstance or initialize must be on a thread that has one.
        this.handler = new Handler();
        this.context = context;
        this.logger = Logger.getInstance(context);
        this.setTransport(transport);
        this.setListener(listener);
    }

    // one CRC-16 step over a single byte
    static int crcStep(byte oneByte, int crc) {
        // Swaps the two bytes of crc and XORs in the data byte; for crc 0x1234 the swap gives
        // 0x3412. Every step is masked back to 16 bits.
        int r1 = ((oneByte & 0xff) ^ ((crc << 8 | crc >> 8) & 0xffff)) & 0xffff;
        int r2 = (r1 ^ (r1 & 0xff) >> 4) & 0xffff;
        int r3 = (r2 ^ r2 << 8 << 4) & 0xffff;
        int r4 = (r3 ^ (r3 & 0xff) << 4 << 1) & 0xffff;
        // Worked example: byte 1 with crc 0 gives r1 = 1, r2 = 1, r3 = 1 ^ 4096 = 4097, and r4 =
        // 4097 ^ 32 = 4129 (0x1021). A zero byte on a zero crc stays 0.
        return r4;
    }

    /**
     * Folds crcStep over the first len bytes, starting from 0, so len 0 returns 0. len must not
     * exceed pcBlock.length. buildPacket passes the span from frame offset 3 to the end of the
     * payload.
     */
    public static int checksum(byte[] pcBlock, int len) {
        int r0 = 0;
        for (int i = 0; i < len; ++i) {
            r0 = crcStep(pcBlock[i], r0);
        }
        return r0;
    }

    // two bytes are read big-endian, three and four bytes little-endian
    public static int bytesToInt(byte[] bytes) {
        // Lengths 0 and above 4 return -1, and a null array throws.
        switch (bytes.length) {
            case 1:
                return bytes[0] & 0xFF;
            case 2:
                // {0x01, 0x2C} gives 1 * 256 + 44 = 300.
                return ((bytes[0] & 0xFF) << 8)
                        + (bytes[1] & 0xFF);
            case 3:
                // {0x2C, 0x01, 0x00} also gives 300, because byte 0 is the lowest.
                return ((bytes[2] & 0xFF) << 16)
                        + ((bytes[1] & 0xFF) << 8)
                        + (bytes[0] & 0xFF);
            case 4:
                // With a top byte of 0x80 or more the int overflows into a negative result.
                return ((bytes[3] & 0xFF) << 24)
                        + ((bytes[2] & 0xFF) << 16)
                        + ((bytes[1] & 0xFF) << 8)
                        + (bytes[0] & 0xFF);
            default:
                return -1;
        }
    }

    /**
     * position counts from the payload, which starts at frame index 6 after the six header bytes
     * buildPacket lays out, so byteAt(data, 0) is data[6].
     */
    public static byte byteAt(byte[] data, int position) {
        return data[position + 6];
    }

    /**
     * Copies len bytes starting at payload offset position. parseFrame passes data.length - 10 to
     * take the whole payload, because a frame adds 6 header bytes and 4 trailing bytes. A negative
     * or overlong len throws, and parseResponse catches that.
     */
    public static byte[] subBytes(byte[] data, int position, int len) {
        if (data == null) return null;
        byte[] sub = new byte[len];
        System.arraycopy(data, position + 6, sub, 0, len);
        return sub;
    }

    /**
     * Creates the instance without transport or listener if none exists yet. On later calls the
     * context argument is ignored.
     */
    public static PacketManager getInstance(Context context) {
        if (instance == null) {
            instance = new PacketManager(context, null, null);
        }

        return instance;
    }

    /**
     * On an existing instance only transport and listener are replaced. The stored Context, the
     * queue, status, sessionId and connected all carry over.
     */
    public static PacketManager initialize(Context context, BluetoothService transport, PacketListener listener) {
        if (instance == null) {
            instance = new PacketManager(context, transport, listener);
        } else {
            instance.setTransport(transport);
            instance.setListener(listener);
        }

        return instance;
    }

    /**
     * Rounds to the nearest multiple of status, and a remainder of exactly half rounds down. With
     * a step of 5, 12 gives 10 and 13 gives 15. A step of 1 returns the value unchanged, and so
     * does a step of 0, the value before any 770 frame.
     */
    public static int alignToInterval(Context context, int value) {
        // The step is read from the singleton, so this call creates the instance if it does not
        // exist yet.
        int interval = getInstance(context).getStatus();
        int fixed = value;
        if (interval != 1 && interval != 0) {
            int r = value % interval;
            if (r != 0) {
                // interval / 2 uses integer division. With step 4 a remainder of 2 is not above 2,
                // so 6 rounds down to 4, and 7 rounds up to 8.
                if (interval / 2 < r) {
                    fixed = value + interval - r;
                } else {
                    fixed = value - r;
                }
            } else {
                fixed = value;
            }
        }

        return fixed;
    }

    /**
     * Cancels any pending send before posting a new one 100 ms later, so several scheduleQueue
     * calls close together still send the head only once.
     */
    private void scheduleQueue() {
        this.handler.removeCallbacks(this.queueRunner);
        this.handler.postDelayed(this.queueRunner, 100L);
    }

    /**
     * Pending requests are dropped with no listener call, and a runner already posted then finds
     * the queue empty and does nothing. Replies to an exchange that was in flight still arrive,
     * but with no head they reach only the command switch.
     */
    public void clearQueue() {
        this.queue.clear();
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Frame layout: two 126 bytes, a length byte of len + 3, a fixed -15 byte, the type's high and
     * low bytes, the payload, the checksum and two 46 bytes, for len + 10 bytes in all. Type 522
     * with no payload gives a 10-byte frame whose bytes 4 and 5 are 2 and 10.
     */
    public byte[] buildPacket(int type, byte[] payload) {
        int len = payload == null ? 0 : payload.length;
        byte[] packet = new byte[len + 3 + 7];
        byte[] checksum = new byte[2];
        byte[] csBlock = new byte[len + 3];

        try {
            // Sleeps 200 ms on the calling thread before every frame. That includes the Handler
            // thread in queueRunner and parseFrame's follow-up writes. An interrupt is only
            // printed, and the frame is still built.
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        packet[0] = 126;
        packet[1] = 126;
        // The length byte counts the -15 byte, the two type bytes and the payload, which is the
        // same span the checksum covers.
        packet[2] = (byte)(len + 3);
        packet[3] = -15;
        packet[4] = (byte)(type >> 8 & 255);
        packet[5] = (byte)(type & 255);
        // True only for a non-empty payload, so a null or empty payload copies nothing.
        if (len + 3 > 3) {
            System.arraycopy(payload, 0, packet, 6, len + 3 - 3);
        }

        // The checksum covers offsets 3 through len + 5: the -15 byte, the type and the payload,
        // but not the 126 bytes or the length byte.
        System.arraycopy(packet, 3, csBlock, 0, len + 3);
        int cs = checksum(csBlock, len + 3) & 0xffff;
        checksum[0] = (byte)(cs & 255);
        // The checksum goes high byte first, then the low byte, then two 0x2E bytes, all after
        // the payload, which ends at offset len + 6.
        packet[len + 6 + 0] = checksum[1] = (byte)(cs >> 8 & 255);
        packet[len + 6 + 1] = checksum[0];
        packet[len + 6 + 2] = 46;
        packet[len + 6 + 3] = 46;
        return packet;
    }

    /**
     * A null frame returns null. A frame too short for the offsets a branch reads throws inside
     * parseFrame and is logged and dropped here. Fields set and follow-up writes made before the
     * throw remain, and the head stays queued.
     */
    public TaggedCodec parseResponse(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return this.parseFrame(data);
        } catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
            this.logger.logError(LOG_TAG, "Malformed packet, length = " + data.length);
            return null;
        }
    }

    /**
     * Works in two steps. First the head of the queue sees the command, then the command is
     * checked against frames the device sends without being asked. It returns the completed head,
     * a history record, a new result object, or null when nothing applies.
     */
    private TaggedCodec parseFrame(byte[] data) {
        // Bytes 4 and 5 hold the command high byte first, as buildPacket writes it, so 0x02
        // followed by 0x0A gives 522.
        int cmd = data[4] << 8 & 0xff00 | data[5] & 0xff;
        TaggedCodec record = null;
        // With an empty queue, every frame goes straight to the command switch.
        if (this.queue.size() > 0) {
            TaggedCodec packet = this.queue.get(0);
            // set when this response finishes the packet at the head of the queue
            boolean completed = false;
            // A reply whose command is not one the head's branch expects leaves the head as it is
            // and falls through to the switch below.
            if (packet instanceof ValuePacket99) {
                if (cmd == 12812) {
                    ((ValuePacket99)packet).markDone();
                    ((ValuePacket99)packet).setValue(byteAt(data, 0));
                    completed = true;
                }
            } else if (packet instanceof StatusPacket) {
                StatusPacket screen = (StatusPacket)packet;
                if (cmd == 522) {
                    byte boot = byteAt(data, 0);
                    int basal = bytesToInt(subBytes(data, 2, 3));
                    int bolus = bytesToInt(subBytes(data, 5, 2));
                    int duration = bytesToInt(subBytes(data, 7, 3));
                    byte tbrState = byteAt(data, 10);
                    int xremain = bytesToInt(subBytes(data, 11, 2));
                    int dualRemain = byteAt(data, 13) & 255;
                    byte dchgInfo = byteAt(data, 14);
                    byte suspend = byteAt(data, 15);
                    byte syntiState = byteAt(data, 17);
                    int xnumber = bytesToInt(subBytes(data, 18, 2));
                    byte backflow = byteAt(data, 20);
                    screen.requestData();
                    // Each status byte equal to 1 sets one bit: boot 1, tbrState 2, dchgInfo 4,
                    // syntiState 8 and suspend 16. boot and suspend both at 1 give 17, and any
                    // other byte values add nothing.
                    screen.setFlag((suspend == 1 ? 16 : 0) | 0 | (boot == 1 ? 1 : 0) | (tbrState == 1 ? 2 : 0) | (dchgInfo == 1 ? 4 : 0) | (syntiState == 1 ? 8 : 0));
                    // Raw values are divided by 7.5 and truncated, so 75 gives 10 and 80 also
                    // gives 10.
                    screen.setCount((int)((double)basal / 7.5d));
                    screen.setInterval(bolus);
                    screen.setDuration((int)((double)duration / 7.5d));
                    screen.setCapacity(xremain);
                    screen.setLevel(dualRemain);
                    screen.setIndex(backflow);
                    screen.setTimeout(xnumber);
                    // The packet is not complete yet. The 523 follow-up supplies the threshold,
                    // and only that reply removes the head.
                    this.transport.write(this.buildPacket(523, (byte[])null));
                } else if (cmd == 523) {
                    int threshold = bytesToInt(subBytes(data, 15, 2));
                    screen.setThreshold(threshold);
                    completed = true;
                }
            } else if (packet instanceof ClockPacket) {
                if (cmd == 12810) {
                    ClockPacket clock = (ClockPacket)packet;
                    clock.markReady();
                    clock.setSecond(byteAt(data, 0));
                    clock.setMinute(byteAt(data, 1));
                    clock.setHour(byteAt(data, 2));
                    clock.setDay(byteAt(data, 3));
                    clock.setMonth(byteAt(data, 4));
                    clock.setYear(byteAt(data, 5));
                    completed = true;
                }
            } else if (packet instanceof ExtendedStatusMessage) {
                if (cmd == 523) {
                    // ExtendedStatusMessage also answers to 523, like the StatusPacket follow-up;
                    // the head's type decides which branch reads the frame.
                    int total = bytesToInt(subBytes(data, 0, 3));
                    int third = bytesToInt(subBytes(data, 3, 1));
                    int fourth = bytesToInt(subBytes(data, 4, 2));
                    int fifth = bytesToInt(subBytes(data, 6, 2));
                    int year = bytesToInt(subBytes(data, 8, 1));
                    int month = bytesToInt(subBytes(data, 9, 1));
                    int day = bytesToInt(subBytes(data, 10, 1));
                    int hour = bytesToInt(subBytes(data, 11, 1));
                    int minute = bytesToInt(subBytes(data, 12, 1));
                    int last = bytesToInt(subBytes(data, 13, 2));
                    int remaining = bytesToInt(subBytes(data, 15, 2));
                    Calendar base = Calendar.getInstance();
                    base.set(2000, 0, 1, 0, 0, 0);
                    Calendar time = Calendar.getInstance();
                    // The month byte is 1-based and Calendar months are 0-based, hence month - 1.
                    // The year byte counts from 2000.
                    time.set(year + 2000, month - 1, day, hour, minute, 0);
                    // Minutes since 2000-01-01 00:00 local time: year 0, month 1, day 2 at 0:00
                    // gives 1440.
                    int minutes = (int)((time.getTimeInMillis() - base.getTimeInMillis()) / 60000L);
                    ExtendedStatusMessage message = (ExtendedStatusMessage)packet;
                    message.reset();
                    message.setFirstValue(remaining);
                    message.setSecondValue((int)((double)total / 7.5d));
                    message.setThirdValue(third);
                    message.setFourthValue(fourth);
                    message.setFifthValue(fifth);
                    message.setLongValue(minutes);
                    message.setLastValue(last);
                    completed = true;
                }
            } else if (packet instanceof MultiFieldPacket97) {
                if (cmd == 517) {
                    MultiFieldPacket97 fields = (MultiFieldPacket97)packet;
                    fields.markDone();
                    fields.setMode(0);
                    fields.setLevel(byteAt(data, 0) & 255);
                    fields.setFlags(byteAt(data, 1) & 255);
                    fields.setCount(byteAt(data, 2) & 255);
                    // The 3-byte little-endian total is divided by 60 with integer division, so
                    // 3600 gives 60 and 3659 also gives 60.
                    fields.setTotal(bytesToInt(subBytes(data, 3, 3)) / 60);
                    completed = true;
                }
            } else if (packet instanceof PairPacket96) {
                if (cmd == 1025) {
                    ((PairPacket96)packet).markDone();
                    ((PairPacket96)packet).setValue((byteAt(data, 0) & 255) == 1 ? 0 : 1);
                    completed = true;
                }
            } else if (packet instanceof ValuePacket98) {
                if (cmd == 1027) {
                    ((ValuePacket98)packet).markDone();
                    ((ValuePacket98)packet).setValue((byteAt(data, 0) & 255) == 1 ? 0 : 1);
                    completed = true;
                }
            } else if (packet instanceof ValuePacket105) {
                if (cmd == 1028) {
                    ((ValuePacket105)packet).markDone();
                    ((ValuePacket105)packet).setValue((byteAt(data, 0) & 255) == 1 ? 0 : 1);
                    completed = true;
                }
            } else if (packet instanceof ValuePacket106) {
                if (cmd == 1029) {
                    ((ValuePacket106)packet).markDone();
                    ((ValuePacket106)packet).setValue((byteAt(data, 0) & 255) == 1 ? 0 : 1);
                    completed = true;
                }
            } else if (packet instanceof SchedulePacket) {
                SchedulePacket schedule = (SchedulePacket)packet;
                if (cmd == 522) {
                    byte boot = byteAt(data, 0);
                    byte tbrState = byteAt(data, 10);
                    int basal = bytesToInt(subBytes(data, 2, 3));
                    int bolus = bytesToInt(subBytes(data, 5, 2));
                    schedule.requestRefresh();
                    // state is 1 when boot is 1. Otherwise it is 2 when basal / 7.5, truncated, is
                    // at least bolus, else 4 when tbrState is 1, else 0. Basal 150 and bolus 20
                    // give 20 >= 20, so 2. ProfilePacket, BolusPacket and DeliveryPacket apply the
                    // same rule.
                    int state = 1;
                    if (boot != 1) {
                        state = (int)((double)basal / 7.5d) >= bolus ? 2 : (tbrState == 1 ? 4 : 0);
                    }
                    schedule.setField2(state);
                    // Not complete yet: the 519 reply fills the remaining fields and removes the
                    // head.
                    this.transport.write(this.buildPacket(519, (byte[])null));
                } else if (cmd == 519) {
                    byte[] body = subBytes(data, 0, data.length - 10);
                    int xgroup = body[0] & 255;
                    int xduration = body[1] & 255;
                    // xstart is big-endian over payload bytes 2 and 3. xlength reads payload bytes
                    // 4 to 6 little-endian, and xnumber reads bytes 6 to 8 big-endian, so byte 6
                    // contributes to both.
                    int xstart = ((body[2] & 255) << 8) + (body[3] & 255);
                    int xlength = bytesToInt(subBytes(data, 4, 3));
                    int xnumber = ((body[6] & 255) << 16) + ((body[7] & 255) << 8) + (body[8] & 255);
                    schedule.setField3(xgroup);
                    schedule.setField4(xduration);
                    schedule.setField5(xstart);
                    // Integer division by 60 here and the truncated 7.5 division on the next
                    // field; an xlength of 125 gives 2.
                    schedule.setField7(xlength / 60);
                    schedule.setField9((int)((double)xnumber / 7.5d));
                    completed = true;
                }
            } else if (packet instanceof ProfilePacket) {
                ProfilePacket profile = (ProfilePacket)packet;
                if (cmd == 522) {
                    byte boot = byteAt(data, 0);
                    byte tbrState = byteAt(data, 10);
                    int basal = bytesToInt(subBytes(data, 2, 3));
                    int bolus = bytesToInt(subBytes(data, 5, 2));
                    profile.requestRefresh();
                    int state = 1;
                    if (boot != 1) {
                        state = (int)((double)basal / 7.5d) >= bolus ? 2 : (tbrState == 1 ? 4 : 0);
                    }
                    profile.setField2(state);
                    // ProfilePacket takes the longest path: 522, then 12803, then either 12811 and
                    // 12810 or straight to 12805, and finally 518, which completes it. Each step
                    // sends the next command from here.
                    this.transport.write(this.buildPacket(12803, (byte[])null));
                } else if (cmd == 12803) {
                    byte[] body = subBytes(data, 0, data.length - 10);
                    int field12 = body[1] & 255;
                    int flag = body[2] & 255;
                    profile.setField12(field12);
                    // Flag 1 goes through 12811 and 12810 before 12805. Any other flag sets field3
                    // to 0 and skips directly to 12805.
                    if (flag == 1) {
                        this.transport.write(this.buildPacket(12811, (byte[])null));
                    } else {
                        profile.setField3(0);
                        this.transport.write(this.buildPacket(12805, (byte[])null));
                    }
                } else if (cmd == 12811) {
                    // 12811 and 12810 are also the first replies of other types, but with a
                    // ProfilePacket at the head they only continue this chain.
                    profile.setSelectorValue(byteAt(data, 5));
                    this.transport.write(this.buildPacket(12810, (byte[])null));
                } else if (cmd == 12810) {
                    profile.deriveCategory(byteAt(data, 2));
                    this.transport.write(this.buildPacket(12805, (byte[])null));
                } else if (cmd == 12805) {
                    byte[] body = subBytes(data, 0, data.length - 10);
                    profile.setField10(((body[0] & 255) << 8) + (body[1] & 255));
                    this.transport.write(this.buildPacket(518, (byte[])null));
                } else if (cmd == 518) {
                    byte[] body = subBytes(data, 0, data.length - 10);
                    int[] vals = new int[]{((body[0] & 255) << 8) + (body[1] & 255), ((body[2] & 255) << 8) + (body[3] & 255), ((body[4] & 255) << 8) + (body[5] & 255), ((body[6] & 255) << 8) + (body[7] & 255)};
                    int field6 = body[13] & 255;
                    int field7 = body[14] & 255;
                    int field8 = ((body[15] & 255) << 8) + (body[16] & 255);
                    // field3 indexes vals, so it must be between 0 and 3 by the time this reply
                    // arrives. The non-1 flag path forces 0, and an index out of range throws and
                    // is dropped in parseResponse with the head still queued.
                    profile.setField4(vals[profile.getField3()]);
                    profile.setField6(field6);
                    profile.setField7(field7);
                    profile.setField8(field8);
                    completed = true;
                }
            } else if (packet instanceof app.bluetooth.packet.StatusPacket) {
                if (cmd == 12811) {
                    byte[] body = subBytes(data, 0, data.length - 10);
                    app.bluetooth.packet.StatusPacket options = (app.bluetooth.packet.StatusPacket)packet;
                    options.setField2(body[6]);
                    // The calculation option comes from preferences keyed by the connected device
                    // address, with 2 as the default, not from the frame. The DataPacket 13067
                    // branch writes that same key.
                    String address = PrefsHelper.getInstance(this.context).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
                    options.setField3(PrefsHelper.getInstance(this.context).getIntWithDefault("PREF_KEY_BT_CALCULATION_OPTION_" + address, 2));
                    options.setField4(body[15]);
                    // Reads payload bytes up to 31, so the payload must be at least 32 bytes long.
                    options.setFields5To8(body[16], body[17], body[18], body[19]);
                    options.setFields9To12(body[20], body[21], body[22], body[23]);
                    options.setFields13To16(body[24], body[25], body[26], body[27]);
                    options.setFields17To20(body[28], body[29], body[30], body[31]);
                    options.requestRefresh();
                    completed = true;
                }
            } else if (packet instanceof BolusPacket) {
                BolusPacket bolusPacket = (BolusPacket)packet;
                if (cmd == 522) {
                    byte boot = byteAt(data, 0);
                    byte tbrState = byteAt(data, 10);
                    int basal = bytesToInt(subBytes(data, 2, 3));
                    int bolus = bytesToInt(subBytes(data, 5, 2));
                    bolusPacket.requestRefresh();
                    int state = 1;
                    if (boot != 1) {
                        state = (int)((double)basal / 7.5d) >= bolus ? 2 : (tbrState == 1 ? 4 : 0);
                    }
                    bolusPacket.setField2(state);
                    // Not complete yet: the 524 reply supplies the two 16-bit values.
                    this.transport.write(this.buildPacket(524, (byte[])null));
                } else if (cmd == 524) {
                    byte[] body = subBytes(data, 0, data.length - 10);
                    int field3 = ((body[0] & 255) << 8) + (body[1] & 255);
                    int field4 = ((body[2] & 255) << 8) + (body[3] & 255);
                    bolusPacket.setField3(field3);
                    bolusPacket.setField5(field4);
                    completed = true;
                }
            } else if (packet instanceof BolusDeliveryStatus) {
                if (cmd == 1026) {
                    ((BolusDeliveryStatus)packet).send();
                    ((BolusDeliveryStatus)packet).setValue((byteAt(data, 0) & 255) == 1 ? 0 : 1);
                    completed = true;
                }
            } else if (packet instanceof DeliveryPacket) {
                DeliveryPacket delivery = (DeliveryPacket)packet;
                if (cmd == 522) {
                    byte boot = byteAt(data, 0);
                    byte tbrState = byteAt(data, 10);
                    int basal = bytesToInt(subBytes(data, 2, 3));
                    int bolus = bytesToInt(subBytes(data, 5, 2));
                    delivery.requestRefresh();
                    int state = 1;
                    if (boot != 1) {
                        state = (int)((double)basal / 7.5d) >= bolus ? 2 : (tbrState == 1 ? 4 : 0);
                    }
                    delivery.setField2(state);
                    this.transport.write(this.buildPacket(516, (byte[])null));
                } else if (cmd == 516) {
                    // Opens a HistoryDbAdapter on each 516 reply and takes the latest stored value
                    // for the connected address, or 220 when that value is 0 or less. Latest 0
                    // gives 220, and latest 180 gives 180.
                    int latest = new HistoryDbAdapter(this.context).getLatestValue(PrefsHelper.getInstance(this.context).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS"));
                    int max = latest <= 0 ? 220 : latest;
                    // All five fields are 2-byte big-endian values at the payload offsets shown,
                    // read out of order; payload byte 8 is the single byte field15.
                    int field3 = bytesToInt(subBytes(data, 9, 2));
                    int field7 = bytesToInt(subBytes(data, 6, 2));
                    int field9 = bytesToInt(subBytes(data, 0, 2));
                    int field11 = bytesToInt(subBytes(data, 2, 2));
                    int field5 = bytesToInt(subBytes(data, 4, 2));
                    byte field15 = byteAt(data, 8);
                    delivery.setField13(max);
                    delivery.setField3(field3);
                    delivery.setField7(field7);
                    delivery.setField9(field9);
                    delivery.setField11(field11);
                    delivery.setField5(field5);
                    delivery.setField15(field15);
                    completed = true;
                }
            } else if (packet instanceof ValuePacket) {
                // Result byte 2 maps to 0, byte 4 maps to 32, and anything else maps to 128.
                // DualBolusPacket uses the same mapping.
                if (cmd == 258 || cmd == 260) {
                    byte result = byteAt(data, 0);
                    ((ValuePacket)packet).startSession();
                    int value;
                    switch (result) {
                        case 2:
                            value = 0;
                            break;
                        case 4:
                            value = 32;
                            break;
                        default:
                            value = 128;
                    }

                    ((ValuePacket)packet).setValue(value);
                    completed = true;
                }
            } else if (packet instanceof ExtendedBolusPacket) {
                if (cmd == 1031) {
                    ((ExtendedBolusPacket)packet).startSession();
                    ((ExtendedBolusPacket)packet).setStatus((byteAt(data, 0) & 255) == 1 ? 0 : 1);
                    completed = true;
                }
            } else if (packet instanceof ExtendedBolusStopPacket) {
                if (cmd == 1030) {
                    ((ExtendedBolusStopPacket)packet).startSession();
                    ((ExtendedBolusStopPacket)packet).setValue((byteAt(data, 0) & 255) == 1 ? 0 : 1);
                    completed = true;
                }
            } else if (packet instanceof DualBolusPacket) {
                if (cmd == 1032) {
                    byte result = byteAt(data, 0);
                    ((DualBolusPacket)packet).startSession();
                    int value;
                    switch (result) {
                        case 2:
                            value = 0;
                            break;
                        case 4:
                            value = 32;
                            break;
                        default:
                            value = 128;
                    }

                    ((DualBolusPacket)packet).setValue(value);
                    completed = true;
                }
            } else if (packet instanceof BolusStopPacket) {
                // The head is removed without setting record. The 257 handling below returns a
                // BolusCompletePacket in every case.
                if (cmd == 257) {
                    this.queue.remove(0);
                    this.scheduleQueue();
                }
            } else if (packet instanceof StatusReportPacket) {
                if (cmd == 12811) {
                    byte[] body = subBytes(data, 0, data.length - 10);
                    // body[0] of 1 maps to 0 and anything else to 1. Reading body[32] needs a
                    // payload of at least 33 bytes, so a frame of 43 bytes or more.
                    int enabledState = body[0] == 1 ? 0 : 1;
                    byte basal = body[1];
                    byte battery = body[2];
                    int firmware = body[3] & 255;
                    int remaining = body[4] & 255;
                    byte reservoir = body[5];
                    byte speed = body[8];
                    int tempBasal = body[9] & 255;
                    int duration = body[32] & 255;
                    byte alarm = body[10];
                    byte pumpTime = body[11];
                    byte rate = body[12];
                    byte warning = body[13];
                    byte extraCode = body[14];
                    StatusReportPacket report = (StatusReportPacket)packet;
                    report.setEnabledState(enabledState);
                    report.setBasal(basal);
                    report.setBattery(battery);
                    report.setFirmware(firmware);
                    report.setRemaining(remaining);
                    report.setReservoir(reservoir);
                    report.setSpeed(speed);
                    report.setTempBasal(tempBasal);
                    report.setDuration(duration);
                    // Insulin and bolus are set to 0 here and are not read from the frame.
                    report.setInsulin(0);
                    report.setBolus(0);
                    report.setAlarm(alarm);
                    report.setPumpTime(pumpTime);
                    report.setRate(rate);
                    report.setWarning(warning);
                    report.setExtraCode(extraCode);
                    report.markReady();
                    completed = true;
                }
            } else if (packet instanceof ArrayPacket101) {
                if (cmd == 12806) {
                    ArrayPacket101 entries = (ArrayPacket101)packet;
                    byte code = byteAt(data, 0);
                    // Entries are taken only when the reply's first byte matches the packet's
                    // code. A reply that does not match is still counted below.
                    if (code == entries.getCode()) {
                        byte[] body = subBytes(data, 0, data.length - 10);
                        int[] vals = new int[24];

                        for (int i = 0; i < 24; ++i) {
                            // 24 big-endian pairs from payload offset 1: entry i uses bytes 1 + 2i
                            // and 2 + 2i, so the last entry uses bytes 47 and 48.
                            vals[i] = ((body[1 + i * 2] & 255) << 8) + (body[2 + i * 2] & 255);
                        }

                        entries.setEntries(vals);
                        entries.markDone();
                    }

                    int sequence = entries.getExtraValue() + 1;
                    entries.setExtraValue(sequence);
                    // Completes on the fourth 12806 reply or any later one, and only while
                    // isFromBytes() is true. Otherwise the head stays queued and further 12806
                    // replies keep incrementing the count.
                    if (sequence >= 4 && packet.isFromBytes()) {
                        completed = true;
                    }
                }
            } else if (packet instanceof ConfigPacket) {
                ConfigPacket config = (ConfigPacket)packet;
                if (cmd == 12811) {
                    byte[] body = subBytes(data, 0, data.length - 10);
                    byte selector = byteAt(data, 5);
                    byte mode = body[8];
                    config.setField2(selector);
                    config.setField3(mode);
                    // The 12811 reply gives selector and mode; the 12813 follow-up then supplies
                    // the table of values.
                    this.transport.write(this.buildPacket(12813, (byte[])null));
                } else if (cmd == 12813) {
                    byte[] body = subBytes(data, 0, data.length - 10);
                    // 16 payload bytes fill eight fields and 28 fill fourteen. Any other length
                    // fills nothing and skips requestRefresh, but the head still completes.
                    if (body.length == 16) {
                        config.setField4(((body[0] & 255) << 8) + (body[1] & 255));
                        config.setField18(((body[2] & 255) << 8) + (body[3] & 255));
                        config.setField8(((body[4] & 255) << 8) + (body[5] & 255));
                        config.setField22(((body[6] & 255) << 8) + (body[7] & 255));
                        config.setField12(((body[8] & 255) << 8) + (body[9] & 255));
                        config.setField26(((body[10] & 255) << 8) + (body[11] & 255));
                        config.setField16(((body[12] & 255) << 8) + (body[13] & 255));
                        config.setField30(((body[14] & 255) << 8) + (body[15] & 255));
                        config.requestRefresh();
                    } else if (body.length == 28) {
                        config.setField4(((body[0] & 255) << 8) + (body[1] & 255));
                        config.setField18(((body[2] & 255) << 8) + (body[3] & 255));
                        config.setField6(((body[4] & 255) << 8) + (body[5] & 255));
                        config.setField20(((body[6] & 255) << 8) + (body[7] & 255));
                        config.setField8(((body[8] & 255) << 8) + (body[9] & 255));
                        config.setField22(((body[10] & 255) << 8) + (body[11] & 255));
                        config.setField10(((body[12] & 255) << 8) + (body[13] & 255));
                        config.setField24(((body[14] & 255) << 8) + (body[15] & 255));
                        config.setField12(((body[16] & 255) << 8) + (body[17] & 255));
                        config.setField26(((body[18] & 255) << 8) + (body[19] & 255));
                        config.setField14(((body[20] & 255) << 8) + (body[21] & 255));
                        config.setField28(((body[22] & 255) << 8) + (body[23] & 255));
                        config.setField16(((body[24] & 255) << 8) + (body[25] & 255));
                        config.setField30(((body[26] & 255) << 8) + (body[27] & 255));
                        config.requestRefresh();
                    }
                    completed = true;
                }
            } else if (packet instanceof SettingsPacket) {
                if (cmd == 518) {
                    byte[] body = subBytes(data, 0, data.length - 10);
                    // Four big-endian 16-bit values from payload bytes 0 to 7.
                    int[] vals = new int[]{((body[0] & 255) << 8) + (body[1] & 255), ((body[2] & 255) << 8) + (body[3] & 255), ((body[4] & 255) << 8) + (body[5] & 255), ((body[6] & 255) << 8) + (body[7] & 255)};
                    SettingsPacket settings = (SettingsPacket)packet;
                    settings.setField2(vals[0]);
                    settings.setField4(vals[1]);
                    settings.setField6(vals[2]);
                    settings.setField8(vals[3]);
                    settings.requestRefresh();
                    completed = true;
                }
            } else if (packet instanceof DataPacket) {
                DataPacket dataPacket = (DataPacket)packet;
                if (cmd == 12811) {
                    byte[] body = subBytes(data, 0, data.length - 10);
                    // Builds a 28-byte body from payload bytes 0 to 9 and 15 to 32, skipping 10 to
                    // 14. writeBody index k holds body[k] for k below 10 and body[k + 5] from 10
                    // on.
                    byte[] writeBody = new byte[]{body[0], body[1], body[2], body[3], body[4], body[5], body[6], body[7], body[8], body[9], body[15], body[16], body[17], body[18], body[19], body[20], body[21], body[22], body[23], body[24], body[25], body[26], body[27], body[28], body[29], body[30], body[31], body[32]};
                    // Indexes 6 and 10 to 26 are overwritten with the packed values, keeping only
                    // the low byte. Indexes 0 to 5, 7 to 9 and 27 go back as the device sent them.
                    writeBody[6] = (byte)(dataPacket.getPackedValue1() & 255);
                    writeBody[10] = (byte)(dataPacket.getPackedValue3() & 255);
                    writeBody[11] = (byte)(dataPacket.getPackedValue4() & 255);
                    writeBody[12] = (byte)(dataPacket.getPackedValue5() & 255);
                    writeBody[13] = (byte)(dataPacket.getPackedValue6() & 255);
                    writeBody[14] = (byte)(dataPacket.getPackedValue7() & 255);
                    writeBody[15] = (byte)(dataPacket.getPackedValue8() & 255);
                    writeBody[16] = (byte)(dataPacket.getPackedValue9() & 255);
                    writeBody[17] = (byte)(dataPacket.getPackedValue10() & 255);
                    writeBody[18] = (byte)(dataPacket.getPackedValue11() & 255);
                    writeBody[19] = (byte)(dataPacket.getPackedValue12() & 255);
                    writeBody[20] = (byte)(dataPacket.getPackedValue13() & 255);
                    writeBody[21] = (byte)(dataPacket.getPackedValue14() & 255);
                    writeBody[22] = (byte)(dataPacket.getPackedValue15() & 255);
                    writeBody[23] = (byte)(dataPacket.getPackedValue16() & 255);
                    writeBody[24] = (byte)(dataPacket.getPackedValue17() & 255);
                    writeBody[25] = (byte)(dataPacket.getPackedValue18() & 255);
                    writeBody[26] = (byte)(dataPacket.getPackedValue19() & 255);
                    // Not complete yet: the device's 13067 answer to this write completes the
                    // head.
                    this.transport.write(this.buildPacket(13067, writeBody));
                } else if (cmd == 13067) {
                    dataPacket.setField2((byteAt(data, 0) & 255) == 1 ? 0 : 1);
                    // Only a reply byte of 1, stored as 0, saves packedValue2 under the same key
                    // the StatusPacket (tag 0x50) branch reads.
                    if (dataPacket.getField2() == 0) {
                        String address = PrefsHelper.getInstance(this.context).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
                        PrefsHelper.getInstance(this.context).put("PREF_KEY_BT_CALCULATION_OPTION_" + address, dataPacket.getPackedValue2());
                    }

                    dataPacket.requestRefresh();
                    completed = true;
                }
            } else if (packet instanceof ConfigPacket2) {
                ConfigPacket2 config = (ConfigPacket2)packet;
                if (cmd == 12811) {
                    // The 12811 reply only supplies the mode before the write; the 13069 reply to
                    // that write completes the packet.
                    config.setMode(subBytes(data, 0, data.length - 10)[8]);
                    this.transport.write(this.buildPacket(13069, config.toBytes()));
                }

                if (cmd == 13069) {
                    config.setValue((byteAt(data, 0) & 255) == 1 ? 0 : 1);
                    config.startSession();
                    completed = true;
                }
            } else if (packet instanceof RatePacket) {
                if (cmd == 13057) {
                    ((RatePacket)packet).setField2((byteAt(data, 0) & 255) == 1 ? 0 : 1);
                    ((RatePacket)packet).requestRefresh();
                    completed = true;
                }
            } else if (packet instanceof ArrayPacket103) {
                if (cmd == 515) {
                    // Reads payload byte 1, bytes 2 and 3 big-endian, then 24 big-endian pairs
                    // starting at offset 5. Bytes 0 and 4 are not read. The payload must be at
                    // least 53 bytes.
                    int secondary = byteAt(data, 1) & 255;
                    int primary = bytesToInt(subBytes(data, 2, 2));
                    int[] vals = new int[24];
                    int last = 5;

                    for (int i = 0; i < 24; ++i) {
                        vals[i] = bytesToInt(subBytes(data, last, 2));
                        last += 2;
                    }

                    ArrayPacket103 entries = (ArrayPacket103)packet;
                    entries.setSecondaryValue(secondary);
                    entries.setPrimaryValue(primary);
                    entries.setEntries(vals);
                    entries.markDone();
                    completed = true;
                }
            } else if (packet instanceof ArrayPacket102) {
                if (cmd == 12289) {
                    // Three steps: the 12289 reply triggers 20738 with the packet's bytes, the
                    // 20738 reply records the result and sends 12290, and only the 12290 reply
                    // completes. OneByteCommand also uses 12289 and 12290, and the head's type
                    // decides which branch applies.
                    this.transport.write(this.buildPacket(20738, ((Encodable)packet).toBytes()));
                } else if (cmd == 20738) {
                    ((ArrayPacket102)packet).setChecksum((byteAt(data, 0) & 255) == 1 ? 0 : 1);
                    ((ArrayPacket102)packet).markDone();
                    this.transport.write(this.buildPacket(12290, (byte[])null));
                } else if (cmd == 12290) {
                    completed = true;
                }
            } else if (packet instanceof ValuePacket100) {
                if (cmd == 13068) {
                    ((ValuePacket100)packet).setValue((byteAt(data, 0) & 255) == 1 ? 0 : 1);
                    ((ValuePacket100)packet).markDone();
                    completed = true;
                }
            } else if (packet instanceof ArrayPacket104) {
                if (cmd == 13058) {
                    ((ArrayPacket104)packet).setSequence((byteAt(data, 0) & 255) == 1 ? 0 : 1);
                    ((ArrayPacket104)packet).markDone();
                    completed = true;
                }
            } else if (packet instanceof PairingPacket) {
                if (cmd == 13066) {
                    ((PairingPacket)packet).setResult((byteAt(data, 0) & 255) == 1 ? 0 : 1);
                    ((PairingPacket)packet).markReady();
                    completed = true;
                }
            } else if (packet instanceof pump.packet.ConfigPacket) {
                pump.packet.ConfigPacket config = (pump.packet.ConfigPacket)packet;
                if (cmd == 12811) {
                    byte[] body = subBytes(data, 0, data.length - 10);
                    byte[] writeBody = new byte[]{body[0], body[1], body[2], body[3], body[4], body[5], body[6], body[7], body[8], body[9], body[15], body[16], body[17], body[18], body[19], body[20], body[21], body[22], body[23], body[24], body[25], body[26], body[27], body[28], body[29], body[30], body[31], body[32]};
                    // Index 0 is 1 when value2 is 0 and 0 otherwise. Indexes 1 to 5, 8, 9 and 27
                    // take the packet's values, and the rest keep the device's bytes, mapped as in
                    // the DataPacket branch.
                    writeBody[0] = (byte)(config.getValue2() == 0 ? 1 : 0);
                    writeBody[1] = (byte)(config.getValue3());
                    writeBody[2] = (byte)(config.getValue4());
                    writeBody[3] = (byte)(config.getValue7());
                    writeBody[4] = (byte)(config.getValue6());
                    writeBody[5] = (byte)(config.getValue8());
                    writeBody[8] = (byte)(config.getValue5());
                    writeBody[9] = (byte)(config.getValue9());
                    writeBody[27] = (byte)(config.getValue10());
                    this.transport.write(this.buildPacket(13067, writeBody));
                } else if (cmd == 13067) {
                    config.setStatus((byteAt(data, 0) & 255) == 1 ? 0 : 1);
                    config.markReady();
                    completed = true;
                }
            } else if (packet instanceof ValueGroupMessage) {
                if (cmd == 1291) {
                    ValueGroupMessage group = (ValueGroupMessage)packet;
                    group.setValueOne(bytesToInt(subBytes(data, 0, 2)));
                    group.setValueTwo(bytesToInt(subBytes(data, 2, 2)));
                    group.setValueThree(bytesToInt(subBytes(data, 4, 2)));
                    group.setValueFour(bytesToInt(subBytes(data, 6, 2)));
                    group.setValueFive(bytesToInt(subBytes(data, 8, 2)));
                    group.reset();
                    completed = true;
                }
            } else if (packet instanceof TripleValueMessage) {
                if (cmd == 1290) {
                    // Both 3-byte little-endian values are divided by 7.5 and truncated before
                    // subtracting, so 150 and 75 give 20 and 10, and the third value is 10.
                    int first = (int)((double)bytesToInt(subBytes(data, 0, 3)) / 7.5d);
                    int second = (int)((double)bytesToInt(subBytes(data, 3, 3)) / 7.5d);
                    TripleValueMessage triple = (TripleValueMessage)packet;
                    triple.setFirst(first);
                    triple.setSecond(second);
                    triple.setThird(first - second);
                    triple.reset();
                    completed = true;
                }
            } else if (packet instanceof SingleValueMessage) {
                if (cmd == 61682) {
                    ((SingleValueMessage)packet).setValue(byteAt(data, 0));
                    ((SingleValueMessage)packet).reset();
                    completed = true;
                }
            } else if (packet instanceof OneByteCommand) {
                if (cmd == 12289 || cmd == 12290) {
                    ((OneByteCommand)packet).setSecondary((byteAt(data, 0) & 255) == 1 ? 0 : 1);
                    ((OneByteCommand)packet).reset();
                    completed = true;
                }
            } else if (packet instanceof StatusMessage) {
                if (cmd == 61683) {
                    ((StatusMessage)packet).setState((byteAt(data, 0) & 255) == 1 ? 0 : 1);
                    ((StatusMessage)packet).reset();
                    completed = true;
                }
            } else if (packet instanceof BlePairingRequest) {
                // The reply's content is not read; the value is always set to 0.
                if (cmd == 12808) {
                    ((BlePairingRequest)packet).setValue(0);
                    ((BlePairingRequest)packet).startSession();
                    completed = true;
                }
            } else if (packet instanceof BolusHistoryMessage) {
                // The type's own command returns a new message whose record is the first 10 payload
                // bytes and leaves the head queued. Only 17152 completes it with status 0. The other
                // history messages below follow the same rule with their own commands.
                if (cmd == 17153) {
                    byte[] body = subBytes(data, 0, 10);
                    // The new message has the head's type but is a separate object, so each record
                    // reply returns a fresh message to the caller.
                    DeviceSettingsMessage message = new BolusHistoryMessage(0, 0, 0, 0, 0, 0);
                    message.setModeFromBytes(body);
                    message.reset();
                    record = message;
                } else if (cmd == 17152) {
                    ((DeviceSettingsMessage)packet).setStatus(0);
                    ((DeviceSettingsMessage)packet).reset();
                    completed = true;
                }
            } else if (packet instanceof DailyHistoryMessage) {
                if (cmd == 17154) {
                    byte[] body = subBytes(data, 0, 10);
                    DeviceSettingsMessage message = new DailyHistoryMessage(0, 0, 0, 0, 0, 0);
                    message.setModeFromBytes(body);
                    message.reset();
                    record = message;
                } else if (cmd == 17152) {
                    ((DeviceSettingsMessage)packet).setStatus(0);
                    ((DeviceSettingsMessage)packet).reset();
                    completed = true;
                }
            } else if (packet instanceof PrimeHistoryMessage) {
                if (cmd == 17155) {
                    byte[] body = subBytes(data, 0, 10);
                    DeviceSettingsMessage message = new PrimeHistoryMessage(0, 0, 0, 0, 0, 0);
                    message.setModeFromBytes(body);
                    message.reset();
                    record = message;
                } else if (cmd == 17152) {
                    ((DeviceSettingsMessage)packet).setStatus(0);
                    ((DeviceSettingsMessage)packet).reset();
                    completed = true;
                }
            } else if (packet instanceof RefillHistoryMessage) {
                if (cmd == 17160) {
                    byte[] body = subBytes(data, 0, 10);
                    DeviceSettingsMessage message = new RefillHistoryMessage(0, 0, 0, 0, 0, 0);
                    message.setModeFromBytes(body);
                    message.reset();
                    record = message;
                } else if (cmd == 17152) {
                    ((DeviceSettingsMessage)packet).setStatus(0);
                    ((DeviceSettingsMessage)packet).reset();
                    completed = true;
                }
            } else if (packet instanceof BloodGlucoseHistoryMessage) {
                if (cmd == 17156) {
                    byte[] body = subBytes(data, 0, 10);
                    DeviceSettingsMessage message = new BloodGlucoseHistoryMessage(0, 0, 0, 0, 0, 0);
                    message.setModeFromBytes(body);
                    message.reset();
                    record = message;
                } else if (cmd == 17152) {
                    ((DeviceSettingsMessage)packet).setStatus(0);
                    ((DeviceSettingsMessage)packet).reset();
                    completed = true;
                }
            } else if (packet instanceof CarbohydrateHistoryMessage) {
                if (cmd == 17159) {
                    byte[] body = subBytes(data, 0, 10);
                    DeviceSettingsMessage message = new CarbohydrateHistoryMessage(0, 0, 0, 0, 0, 0);
                    message.setModeFromBytes(body);
                    message.reset();
                    record = message;
                } else if (cmd == 17152) {
                    ((DeviceSettingsMessage)packet).setStatus(0);
                    ((DeviceSettingsMessage)packet).reset();
                    completed = true;
                }
            } else if (packet instanceof TemporaryHistoryMessage) {
                if (cmd == 17163) {
                    byte[] body = subBytes(data, 0, 10);
                    DeviceSettingsMessage message = new TemporaryHistoryMessage(0, 0, 0, 0, 0, 0);
                    message.setModeFromBytes(body);
                    message.reset();
                    record = message;
                } else if (cmd == 17152) {
                    ((DeviceSettingsMessage)packet).setStatus(0);
                    ((DeviceSettingsMessage)packet).reset();
                    completed = true;
                }
            } else if (packet instanceof SuspendHistoryMessage) {
                if (cmd == 17161) {
                    byte[] body = subBytes(data, 0, 10);
                    DeviceSettingsMessage message = new SuspendHistoryMessage(0, 0, 0, 0, 0, 0);
                    message.setModeFromBytes(body);
                    message.reset();
                    record = message;
                } else if (cmd == 17152) {
                    ((DeviceSettingsMessage)packet).setStatus(0);
                    ((DeviceSettingsMessage)packet).reset();
                    completed = true;
                }
            } else if (packet instanceof AlarmHistoryMessage) {
                if (cmd == 17157) {
                    byte[] body = subBytes(data, 0, 10);
                    DeviceSettingsMessage message = new AlarmHistoryMessage(0, 0, 0, 0, 0, 0);
                    message.setModeFromBytes(body);
                    message.reset();
                    record = message;
                } else if (cmd == 17152) {
                    ((DeviceSettingsMessage)packet).setStatus(0);
                    ((DeviceSettingsMessage)packet).reset();
                    completed = true;
                }
            } else if (packet instanceof BasalHistoryMessage) {
                if (cmd == 17162) {
                    byte[] body = subBytes(data, 0, 10);
                    DeviceSettingsMessage message = new BasalHistoryMessage(0, 0, 0, 0, 0, 0);
                    message.setModeFromBytes(body);
                    message.reset();
                    record = message;
                } else if (cmd == 17152) {
                    ((DeviceSettingsMessage)packet).setStatus(0);
                    ((DeviceSettingsMessage)packet).reset();
                    completed = true;
                }
            } else if (packet instanceof HistoryRequestMessage) {
                if (cmd == 17394) {
                    byte[] body = subBytes(data, 0, 10);
                    DeviceSettingsMessage message = new HistoryRequestMessage(0, 0, 0, 0, 0, 0);
                    message.setModeFromBytes(body);
                    message.reset();
                    record = message;
                } else if (cmd == 17152) {
                    ((DeviceSettingsMessage)packet).setStatus(0);
                    ((DeviceSettingsMessage)packet).reset();
                    completed = true;
                }
            }

            // Removing and rescheduling here is what moves the queue on. No later case overrides
            // the record for any command that completes a head, so the finished head is what the
            // caller gets back.
            if (completed) {
                this.queue.remove(0);
                this.scheduleQueue();
                record = packet;
            }
        }

        // Handled after the queue step, so a BolusCompletePacket carrying sequenceNumber is returned even
        // when BolusStopPacket was removed just before.
        if (cmd == 257) {
            BolusCompletePacket result = new BolusCompletePacket();
            result.refresh();
            result.setValue(this.sequenceNumber);
            return result;
        }

        // Every command that a queue branch handles is listed so that it is not logged as unknown.
        // These commands return whatever the queue step produced.
        switch (cmd) {
            case 258:
            case 260:
            case 515:
            case 516:
            case 517:
            case 518:
            case 519:
            case 522:
            case 523:
            case 524:
            case 1025:
            case 1026:
            case 1027:
            case 1028:
            case 1029:
            case 1030:
            case 1031:
            case 1032:
            case 1290:
            case 1291:
            case 12289:
            case 12290:
            case 12803:
            case 12805:
            case 12806:
            case 12808:
            case 12810:
            case 12811:
            case 12812:
            case 12813:
            case 13057:
            case 13058:
            case 13066:
            case 13067:
            case 13068:
            case 13069:
            case 17152:
            case 17153:
            case 17154:
            case 17155:
            case 17156:
            case 17157:
            case 17159:
            case 17160:
            case 17161:
            case 17162:
            case 17163:
            case 17394:
            case 20738:
            case 61682:
            case 61683:
                break;
            case 514: {
                byte[] body = subBytes(data, 0, data.length - 10);
                // Reports sequenceNumber minus the big-endian 16-bit value in payload bytes 0 and
                // 1: 300 minus 100 gives 200.
                int delivered = this.sequenceNumber - (((body[0] & 255) << 8) + (body[1] & 255));
                BolusProgressPacket result = new BolusProgressPacket();
                result.refresh();
                result.setValue(delivered);
                return result;
            }
            case 61681: {
                // A 61681 reply cancels the 5 s timeout posted on 772, so timeoutRunner does not
                // also report.
                this.handler.removeCallbacks(this.timeoutRunner);
                byte state = byteAt(data, 0);
                byte count = byteAt(data, 1);
                if (this.listener != null) {
                    // Success needs state 3 and a count above 0. count is a signed byte, so raw
                    // values 128 to 255 count as failure. The listener gets (success, !success).
                    boolean success = state == 3 && count > 0;
                    this.listener.onStatusChanged(success, !success);
                }
                break;
            }
            // Payload byte 1 is stored as a signed byte widened to int, so a raw 200 becomes -56.
            case 770:
                // This is the only place status changes. A 0 written here turns off the rounding in
                // alignToInterval.
                this.status = byteAt(data, 1);
                break;
            case 771: {
                int flags = 0;

                try {
                    // A frame shorter than 28 bytes throws here. The catch leaves flags at 0,
                    // which is read as disconnected.
                    flags = byteAt(data, 21) & 255;
                } catch (Exception e) {
                }

                // Bit 0, bit 1 or bit 4 means connected, so flags 0x10 connect and 0x04 do not.
                boolean isConnected = (flags & 1) == 1 || (flags & 2) == 2 || (flags & 16) == 16;
                this.connected = isConnected;
                if (this.listener != null) {
                    this.listener.onConnectionChanged(isConnected);
                }
                break;
            }
            case 772:
                // Only a 772 frame of at least 21 bytes updates the session value. A shorter one
                // keeps the old sessionId but still runs the connection check below.
                if (data.length >= 21) {
                    int high = byteAt(data, 9) << 8 & 0xff00;
                    // Payload bytes 9 and 10 form a big-endian 16-bit value. It is XORed with a
                    // fixed constant and stored as a decimal string, both here and in
                    // AppResources.lastMessage.
                    this.sessionId = Integer.toString((byteAt(data, 10) & 255 | high) ^ 0x3463);
                    AppResources.lastMessage = this.sessionId;
                }

                // Only while not connected: writes 61681 and arms the 5 s timeout, which a 61681
                // reply cancels.
                if (!this.connected) {
                    this.transport.write(this.buildPacket(61681, (byte[])null));
                    this.handler.postDelayed(this.timeoutRunner, 5000L);
                }
                break;
            case 1537: {
                byte code = byteAt(data, 0);
                AlarmCodePacket result = new AlarmCodePacket();
                result.refresh();
                int value;
                // Codes 1, 2, 3 and 6 give 2; 4 gives 5; 5 gives 3; 7 gives 4; 8 gives 1.
                switch (code) {
                    case 1:
                    case 2:
                    case 3:
                    case 6:
                        value = 2;
                        break;
                    case 4:
                        value = 5;
                        break;
                    case 5:
                        value = 3;
                        break;
                    case 7:
                        value = 4;
                        break;
                    case 8:
                        value = 1;
                        break;
                    // Unknown codes return the queue result, which may be null, instead of a
                    // AlarmCodePacket.
                    default:
                        return record;
                }
                result.setValue(value);
                return result;
            }
            // Commands 1538 to 1541 ignore the payload and return the fixed values 255, 254, 253
            // and 6.
            case 1538: {
                AlarmCodePacket result = new AlarmCodePacket();
                result.setValue(255);
                result.refresh();
                return result;
            }
            case 1539: {
                AlarmCodePacket result = new AlarmCodePacket();
                result.setValue(254);
                result.refresh();
                return result;
            }
            case 1540: {
                AlarmCodePacket result = new AlarmCodePacket();
                result.setValue(253);
                result.refresh();
                return result;
            }
            case 1541: {
                AlarmCodePacket result = new AlarmCodePacket();
                result.setValue(6);
                result.refresh();
                return result;
            }
            // Every command that can complete the head or yield a record is listed above, so
            // record is null on this path.
            default:
                this.logger.logInfo(LOG_TAG, "Not parsing cmd = " + String.format("%02X", cmd) + "\ndata = " + BleGattManager.bytesToHex(data, data.length));
                break;
        }

        return record;
    }

    public void setTransport(BluetoothService transport) {
        this.transport = transport;
    }

    public void setListener(PacketListener listener) {
        this.listener = listener;
    }

    /**
     * Only Encodable packets are accepted, since queueRunner may call toBytes() on them. Anything
     * else is logged and refused with false.
     */
    public boolean addToQueue(TaggedCodec packet) {
        if (!(packet instanceof Encodable)) {
            this.logger.logError(LOG_TAG, "Not add class = " + packet.getClass().getSimpleName());
            return false;
        } else {
            if (this.queue == null) {
                this.queue = new ArrayList();
            }

            // Only a queue that was empty schedules the runner. Otherwise the packet waits until
            // the packets ahead of it complete and scheduleQueue runs again.
            if (this.queue.size() > 0) {
                this.queue.add(packet);
            } else {
                this.queue.add(packet);
                this.scheduleQueue();
            }

            return true;
        }
    }

    /**
     * onConnectionChanged comes from 771 frames. onStatusChanged comes from 61681 replies and the
     * 5 s timeout. onPacketProcessed is called only from the HexPacket path.
     */
    public static interface PacketListener {
        void onConnectionChanged(boolean connected);

        /**
         * The two flags are opposite at both call sites: (false, true) from the timeout and
         * (success, !success) from a 61681 reply.
         */
        void onStatusChanged(boolean success, boolean failed);

        void onPacketProcessed(TaggedCodec packet);
    }
}
