/*
 * Stand-in for the CGM sensor (a Bluetooth LE glucose sensor; the device can't be had), under Robolectric, the app's
 * host. Made with install(), it shows up in the app's LE scan as the app's sensor scan expects: named CGM0123456
 * (the first ten characters are its serial), advertising the flags and then manufacturer data "CGM" and one byte.
 * When the app connects it offers service fff0 with fff1 (write) and fff2 (notify), and answers each frame (command
 * byte, body, then the sum of the bytes before it) with a frame of the same command: Time (0x54), DeviceId (0x48)
 * and Ack (0x58) are confirmed as received; Setting(n) (0x55) is answered with its record n as a Status frame (0x47),
 * or with data number 0xFFFF when it has no record n; Reset (0x53) starts a new sensor, whose records count from 0
 * again. Frames with a wrong sum are ignored. It measures every five minutes of the main looper's clock (and when a
 * test calls measure()) and announces each new record with a 0x44 frame. A record: number (2 bytes), time (year -
 * 2000, month, day, hour, minute; five minutes apart, the last one taken at install; the host's wall clock does not
 * run with the looper, so a record that a test makes can lie ahead of it), working and blank current in tenths of a
 * nanoampere (2 bytes each), temperature (whole degrees, bit 7 adds half a degree), battery (%). The working
 * current follows a glucose curve (120 mg/dL, 40 up and down over three hours) at 0.15 nA per mg/dL above the blank
 * current of 5 nA, so the app's calibration against a reference turns the records back into glucose.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class CgmSensorStandIn extends BleStandIn {
    private static final long PERIOD = 300000;

    /** The records of the running sensor, without their sum byte. */
    public final List<byte[]> records = new ArrayList<>();
    /** The data numbers that the app asked for with Setting, in order. */
    public final List<Integer> requested = new ArrayList<>();
    public int battery = 90;
    /** When the running sensor took its record 0. */
    private long start;

    private final Runnable measureTask = this::measure;

    private CgmSensorStandIn(String address, int recordCount) {
        super("CGM0123456", address, new byte[]{2, 1, 6, 5, (byte) 0xFF, 'C', 'G', 'M', 0, 11, 9, 'C', 'G', 'M', '0', '1', '2',
                '3', '4', '5', '6'}, -55, "fff1", "fff2");
        newSensor(recordCount);
    }

    /** A sensor in range that has taken six records (the last 25 minutes). Needs Bluetooth on (AppDriver.launch()). */
    public static CgmSensorStandIn install() {
        return new CgmSensorStandIn("00:11:22:33:44:66", 6);
    }

    /** Takes the next record and announces it to a connected app. */
    public void measure() {
        int n = records.size();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(start + n * PERIOD);
        int glucose = (int) (120 + 40 * Math.sin(n * Math.PI / 18));
        int working = 50 + glucose * 3 / 2;
        records.add(new byte[]{0x47, (byte) (n >> 8), (byte) n, (byte) (time.get(Calendar.YEAR) - 2000),
                (byte) (time.get(Calendar.MONTH) + 1), (byte) time.get(Calendar.DAY_OF_MONTH),
                (byte) time.get(Calendar.HOUR_OF_DAY), (byte) time.get(Calendar.MINUTE), (byte) (working >> 8),
                (byte) working, 0, 50, (byte) (36 | 0x80), (byte) battery});
        byte[] announce = records.get(n).clone();
        announce[0] = 0x44;
        send(announce);
        handler.removeCallbacks(measureTask);
        handler.postDelayed(measureTask, PERIOD);
    }

    // A new sensor that has already taken the given number of records, the last one now.
    private void newSensor(int recordCount) {
        records.clear();
        start = System.currentTimeMillis() / 60000 * 60000 - Math.max(0, recordCount - 1) * PERIOD;
        for (int i = 0; i < recordCount; i++) {
            measure();
        }
    }

    // Every request fits in one write.
    @Override
    void received(byte[] frame) {
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        if (frame.length < 2 || sum != frame[frame.length - 1]) {
            return;
        }
        switch (frame[0]) {
            case 0x55: {
                int n = (frame[1] & 0xFF) << 8 | frame[2] & 0xFF;
                requested.add(n);
                send(n < records.size() ? records.get(n) : new byte[]{0x47, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                break;
            }
            case 0x53:
                newSensor(0);
                // fall through: the reset is confirmed like the others
            case 0x54: case 0x48: case 0x58:
                send(Arrays.copyOf(frame, frame.length - 1));
                break;
        }
    }

    // Each frame goes out with its sum, as one notification on fff2 (no frame is longer than 20 bytes).
    private void send(byte[] body) {
        byte[] frame = Arrays.copyOf(body, body.length + 1);
        for (byte b : body) {
            frame[body.length] += b;
        }
        notifyFrame(frame);
    }
}
