/*
 * Stand-in for the insulin pump (the BLE pump; the device can't be had), under Robolectric, the app's host. Made
 * with install(), it shows up in the app's LE scan under a pump name; when the app connects it offers the pump's
 * GATT service (fff1 notify with its 0x2902 descriptor, fff2 write), puts the app's 20-byte chunk writes back
 * together into frames A5 A5 | length | type | opcode | data | CRC | 5A 5A (the framing of ShadowBleCommendUtil)
 * and answers each one: the handshake (plain, or the encrypted session with the shadow's identity cipher when
 * encrypted is set), then every command with a reply of the request's
 * own opcode (family B2), and notices of family C3 (bolus progress, bolus done). Every reply is computed from the
 * pump's state below and the request: set commands change the state that get commands read back, deliveries take
 * insulin from the reservoir, and deliveries, suspend, temporary basal, the app's own records and what a test makes
 * happen (prime, refill, alarm, hours and days that run) add history records (type, yy, mm, dd, hh, mi, ss, code,
 * value high, value low) that the history download sends back, newest first.
 * Amounts are hundredths of a unit; times are the pump clock's (the host clock plus the offset that setting the time
 * leaves). The fields are public so that tests can read and set the pump's state. Made with installClassic(), the
 * same pump is a classic (SPP) one instead, whose link (ClassicLink) answers with this reply logic.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import com.lormenix.danar.util.ShadowBleCommendUtil;

public class PumpStandIn extends BleStandIn {
    /** Protocol byte of the 0xF3 reply; 7 to 10 is the "model I" whose replies carry extra bytes. */
    public int model = 4;
    /** The app's Easy mode, byte 2 of the 0xF4 reply. */
    public boolean easyMode;
    /** The pump password (four hex digits), sent with the pairing result. */
    public int password = 0x1234;
    /** The passkey the pump gives on pairing and checks on reconnect; -1 until paired. */
    public int passkey = -1;
    public int battery = 80;
    public int reservoir = 30000;
    public int maxDaily = 8000, maxBolus = 2000, bolusStep = 5, maxBasal = 300, basalStep = 1;
    public boolean suspended;
    /** Temporary basal: ratio in percent, hours, start on the pump clock; running while hours have not passed. */
    public int tempRatio, tempHours;
    public long tempStart;
    public int activeProfile;
    public final int[][] profiles = new int[4][24];
    /** User options (0x72 read, 0x73 write): time display, scroll, beep and alarm, LCD s, backlight s, bolus,
     * glucose unit (0 mg/dL, 1 mmol/L), auto-off h, low reservoir U, two words, five bytes, target BG word. */
    public final byte[] options = {1, 0, 5, 15, 15, 0, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 110, 0};
    /** Easy options (0x74 / 0x75): alarm, easy mode number, glucose level, sleep, basal mode, lock. */
    public final byte[] easyOptions = {1, 2, 5, 0, 0, 0};
    /** Bolus options (0x50 / 0x51): extended on, calculator mode, missed-bolus slots, 4 x start h:m end h:m. */
    public final byte[] bolusOptions = {0, 0, 0, 7, 0, 9, 0, 12, 0, 14, 0, 18, 0, 20, 0, 22, 0, 23, 59};
    /** Meal boluses (0x4C / 0x4D): a word, then breakfast, lunch and dinner. */
    public final byte[] mealBolus = words(0, 400, 500, 600);
    /** CIR and CF (0x4E / 0x4F): 7 CIR words then 7 CF words; words 0, 2, 4, 6 are morning to night. */
    public final byte[] cirCf = words(10, 10, 12, 12, 15, 15, 15, 50, 50, 45, 45, 40, 40, 40);
    /** CIR and CF per hour for the model I (0x52 / 0x53): 24 CIR words, then 24 CF words. */
    public final byte[] cirCf24 = new byte[96];
    public long clockOffset;
    public int zone;
    /** Set when the clock is set, cleared by 0x23; read by the history download (0x22). */
    public boolean timeChanged;
    public final List<byte[]> history = new ArrayList<>();
    /** A running step bolus {amount, delivered, ms per unit, kind} and its start (uptime). */
    public int[] bolus;
    private long bolusStart;
    /** A running extended bolus {amount, half hours, kind} and its start on the pump clock. */
    public int[] extended;
    private long extendedStart;
    /** Sends the next reply with a wrong CRC, as a disturbed link would. */
    public boolean garbleNextReply;
    /** An encrypted session: the pump shows its keys (shownKeys()) for the user to type in the app. The cipher is
     * the shadow's identity one, so once the keys are set the frames only change their start and end bytes. */
    public boolean encrypted;
    public final byte[] pairingKey = {1, 2, 3, 4, 5, 6}, randomKey = {10, 11, 12};
    private boolean keyed;

    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final Runnable deliverTask = this::deliver;

    /** The classic link of a classic pump (installClassic()); null for the BLE pump. */
    public ClassicLink classic;

    private PumpStandIn(String name, String address, byte[] advertising) {
        super(name, address, advertising, -60, "fff2", "fff1");
        for (int[] profile : profiles) {
            Arrays.fill(profile, 80);
        }
        for (int hour = 0; hour < 24; hour++) {
            System.arraycopy(cirCf, 4 * slot(hour), cirCf24, 2 * hour, 2);
            System.arraycopy(cirCf, 14 + 4 * slot(hour), cirCf24, 48 + 2 * hour, 2);
        }
        record(5, 0, reservoir);
    }

    /** A pump in range: its LE scan result is there when the app scans. Needs Bluetooth on (AppDriver.launch()). */
    public static PumpStandIn install() {
        // It advertises the flags (the CGM and xDrip scans read the advertising of every device they see).
        return new PumpStandIn("ABC12345DE", "00:11:22:33:44:55", new byte[]{2, 1, 6});
    }

    /** A classic (SPP) pump in range, bonded or found by classic discovery; its link is ClassicLink. */
    public static PumpStandIn installClassic(boolean bonded) {
        PumpStandIn pump = new PumpStandIn("XYZ54321AB", "00:11:22:33:44:66", null);
        pump.classic = new ClassicLink(pump, bonded);
        return pump;
    }

    /** What the display shows in the encrypted session: the pairing key, then the random key and its check byte. */
    public String[] shownKeys() {
        byte check = 0;
        StringBuilder key = new StringBuilder(), random = new StringBuilder();
        for (byte b : pairingKey) {
            key.append(String.format("%02X", b));
            check ^= b;
        }
        for (byte b : randomKey) {
            random.append(String.format("%02X", b));
            check ^= b;
        }
        return new String[]{key.toString(), random.append(String.format("%02X", check)).toString()};
    }

    /** The link drops, as when the pump goes out of range. */
    public void loseLink() {
        if (classic != null) {
            classic.close();
            return;
        }
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** The history records of one type. */
    public List<byte[]> records(int type) {
        List<byte[]> found = new ArrayList<>();
        for (byte[] record : history) {
            if (record[0] == type) {
                found.add(record);
            }
        }
        return found;
    }

    public Calendar clock() {
        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        return clock;
    }

    /** Sets the pump clock to the given time of today. */
    public void setClock(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        clockOffset = time.getTimeInMillis() - System.currentTimeMillis();
    }

    @Override
    void connected(BluetoothGatt newGatt) {
        written.reset();
        keyed = false;
        super.connected(newGatt);
    }

    // A frame is complete once its length byte's count of bytes has come: 2 start, 1 length, 2 CRC, 2 end.
    @Override
    void received(byte[] chunk) {
        written.write(chunk, 0, chunk.length);
        byte[] frame = written.toByteArray();
        if (frame.length > 2 && frame.length >= (frame[2] & 0xFF) + 7) {
            written.reset();
            answer(frame[4] & 0xFF, Arrays.copyOfRange(frame, 5, (frame[2] & 0xFF) + 3));
        }
    }

    void answer(int op, byte[] data) {
        Msg reply = new Msg(0xB2, op);
        // Nothing is scheduled for an extended bolus, so it ends only here, when the next request
        // comes in, where a pump ends it on time by itself; until then extendedDelivered still
        // never passes the amount.
        if (extended != null && extendedMinutes() >= extended[1] * 30) {
            endExtended();
        }
        boolean modelI = model >= 7 && model <= 10;
        switch (op) {
            // The handshake (family 02): device name, passkey check, pairing, protocol, flags, password.
            case 0x00: send(encrypted ? new Msg(0x02, op).b('O', 'K', 0, model, 0, 0, 0) : new Msg(0x02, op).b('O', 'K')); return;
            case 0xD0: send(new Msg(0x02, op).b(passkey == word(data, 0, true) ? 0 : 1)); return;
            case 0xD1:
                passkey = new Random().nextInt(0x10000);
                send(new Msg(0x02, op).b(0));
                send(new Msg(0x02, 0xD2).b(passkey >> 8, passkey));
                return;
            case 0xF3: send(new Msg(0x02, op).b(model)); return;
            case 0xF4: send(new Msg(0x02, op).b(easyMode ? 1 : 0, 0)); return;
            case 0x01:
                // In the encrypted session this is the app's pairing result: 1 asks for the keys, 0 says they are set.
                send(encrypted ? new Msg(0x02, op).b(0) : new Msg(0x02, op).w(password ^ 0x0D87));
                keyed = encrypted && data[0] == 0;
                return;
            case 0xFF: reply.b(0); break;
            // Status and totals.
            case 0x02:
                reply.b((suspended ? 1 : 0) | (bolus != null ? 2 : 0) | (extended == null ? 0 : extended[2] == 0xC0 ? 4 : 8)
                        | (tempRunning() ? 16 : 0));
                reply.w(dailyTotal(), maxDaily, reservoir, profiles[activeProfile][clock().get(Calendar.HOUR_OF_DAY)]);
                reply.b(tempRunning() ? tempRatio : 100, battery).w(extended == null ? 0 : extended[0], iob());
                reply.b(dailyTotal() >= maxDaily ? 2 : 0);
                if (modelI) {
                    reply.b(0);
                }
                break;
            case 0x24: {
                // The first five values are not read by the app; then the last bolus, minutes since 2000 and amount.
                byte[] last = last(2);
                long minutes = last == null ? 0 : (time(last).getTimeInMillis() - since2000()) / 60000;
                reply.w(0, 0).b(0).w(0, 0).w((int) minutes, (int) (minutes >> 16)).w(last == null ? 0 : word(last, 8, true));
                break;
            }
            case 0x10:
                for (int days : new int[]{3, 7, 14, 21, 28}) {
                    reply.w(bolusSince(days) / days);
                }
                break;
            case 0x26: reply.w(dailyTotal(), dailyTotal() - bolusSince(1), bolusSince(1)); break;
            // Options and settings: each read sends what the matching write stored.
            case 0x72: reply.bytes(options, modelI ? 20 : 18); break;
            case 0x73:
                System.arraycopy(data, 0, options, 0, 13);
                if (data.length == 15) {
                    System.arraycopy(data, 13, options, 18, 2);
                }
                reply.b(0);
                break;
            case 0x74: reply.bytes(easyOptions, 6); break;
            case 0x75: System.arraycopy(data, 0, easyOptions, 0, 6); reply.b(0); break;
            case 0x50: reply.bytes(bolusOptions, 19); break;
            case 0x51: System.arraycopy(data, 0, bolusOptions, 0, 19); reply.b(0); break;
            case 0x4C: reply.bytes(mealBolus, 8); break;
            case 0x4D: System.arraycopy(data, 0, mealBolus, 0, 8); reply.b(0); break;
            case 0x4E: reply.b(0, options[6]).bytes(cirCf, 28); break;
            case 0x4F: System.arraycopy(data, 0, cirCf, 0, 28); reply.b(0); break;
            case 0x52: reply.b(options[6]).bytes(cirCf24, 96); break;
            case 0x53: System.arraycopy(data, 0, cirCf24, 0, 96); reply.b(0); break;
            // Basal: the profiles, the one in use and its limits.
            case 0x63: reply.b(activeProfile); break;
            case 0x64: activeProfile = data[0]; reply.b(0); break;
            case 0x65: reply.w(profiles[data[0]]); break;
            case 0x66: setRates(profiles[data[0]], data, 1); reply.b(0); break;
            case 0x67: reply.w(maxBasal).b(basalStep).w(profiles[activeProfile]); break;
            case 0x68: setRates(profiles[activeProfile], data, 0); reply.b(0); break;
            // Clock and time zone.
            case 0x70: reply.bytes(date(clock()), 6); break;
            case 0x78: reply.bytes(date(clock()), 6).b(zone); break;
            case 0x7A: reply.b(zone); break;
            case 0x71: case 0x79:
                Calendar set = Calendar.getInstance();
                set.set(2000 + data[0], data[1] - 1, data[2], data[3], data[4], data[5]);
                clockOffset = set.getTimeInMillis() - System.currentTimeMillis();
                zone = op == 0x79 ? data[6] : zone;
                timeChanged = true;
                reply.b(0);
                break;
            case 0x7B: zone = data[0]; reply.b(0); break;
            // Bolus: the checks, the calculator's inputs, the app's records, start and stop.
            case 0x41:
                reply.b(bolusCheck(), extended == null ? 0 : 1, extended == null ? 0 : extended[1]);
                reply.w(extended == null ? 0 : extended[0], extendedMinutes(), extendedDelivered());
                break;
            case 0x40: {
                byte[] last = last(2);
                int meal = clock().get(Calendar.HOUR_OF_DAY) < 11 ? 1 : clock().get(Calendar.HOUR_OF_DAY) < 17 ? 2 : 3;
                reply.b(bolusCheck(), meal).w(word(mealBolus, 2 * meal, false));
                reply.b(last == null ? 0 : last[4], last == null ? 0 : last[5]).w(last == null ? 0 : word(last, 8, true));
                reply.w(maxBolus).b(bolusStep);
                break;
            }
            case 0x45: reply.b(bolusCheck()).w(lastValue(7), ratio(0)); break;
            case 0x4B:
                reply.b(bolusCheck()).w(lastValue(6), lastValue(7), word(options, 18, false), ratio(0), ratio(1), iob());
                reply.b(options[6]);
                break;
            case 0xE0:
                // The app sends the value little-endian; the history keeps it big-endian.
                history.add(new Msg(0, 0).bytes(data, 8).b(data[9], data[8]).body());
                reply.b(0);
                break;
            case 0x4A: {
                int amount = word(data, 0, false);
                int result = amount > maxBolus ? 16 : data[2] < 0 || data[2] > 2 ? 64 : bolusCheck() != 0 || amount > reservoir ? 32 : 0;
                if (result == 0) {
                    startBolus(amount, new int[]{12, 30, 60}[data[2]], 0x80);
                }
                reply.b(result);
                break;
            }
            case 0x44:
                reply.b(bolus == null ? 1 : 0);
                send(reply);
                if (bolus != null) {
                    endBolus();
                }
                return;
            case 0x47: case 0x48: {
                int step = op == 0x48 ? word(data, 0, false) : 0;
                int amount = word(data, op == 0x48 ? 2 : 0, false);
                int result = step + amount > maxBolus ? 16 : bolusCheck() != 0 || extended != null || step + amount > reservoir ? 32 : 0;
                if (result == 0) {
                    extended = new int[]{amount, data[data.length - 1], op == 0x48 ? 0x90 : 0xC0};
                    extendedStart = clock().getTimeInMillis();
                    if (step > 0) {
                        startBolus(step, 12, 0xA0);
                    }
                }
                reply.b(result);
                break;
            }
            case 0x49:
                reply.b(extended == null ? 1 : 0);
                if (extended != null) {
                    endExtended();
                }
                break;
            // Temporary basal and suspend.
            case 0x61: reply.b(suspended ? 1 : 0, tempRunning() ? 1 : 0, tempRatio, tempHours).w(tempRunning() ? tempMinutes() : 0); break;
            case 0x60:
                reply.b(suspended || tempRunning() ? 1 : 0);
                if (!suspended && !tempRunning()) {
                    tempRatio = data[0] & 0xFF;
                    tempHours = data[1];
                    tempStart = clock().getTimeInMillis();
                    record(8, 'O', tempRatio);
                }
                break;
            case 0x62:
                reply.b(tempRunning() ? 0 : 1);
                if (tempRunning()) {
                    record(8, 'F', tempRatio);
                    tempHours = 0;
                }
                break;
            case 0x69: case 0x6A:
                reply.b(suspended == (op == 0x69) ? 1 : 0);
                if (suspended != (op == 0x69)) {
                    suspended = op == 0x69;
                    record(9, suspended ? 'O' : 'F', 0);
                }
                break;
            // The history download: the records from the given date on, then "done".
            case 0x22: reply.b(timeChanged ? 1 : 0); break;
            case 0x23: timeChanged = false; reply.b(0); break;
            case 0x25: reply.b(0); break;
            case 0x1F:
                // Newest first, as the app's store expects (it reverses the received order).
                for (int i = history.size() - 1; i >= 0; i--) {
                    if (Arrays.compareUnsigned(history.get(i), 1, 7, data, 0, 6) >= 0) {
                        send(new Msg(0xB2, op).bytes(history.get(i), 10));
                    }
                }
                reply.b(0);
                break;
            default:
                return;
        }
        send(reply);
    }

    private void startBolus(int amount, int secondsPerUnit, int kind) {
        bolus = new int[]{amount, 0, secondsPerUnit * 1000, kind};
        bolusStart = SystemClock.uptimeMillis();
        handler.postDelayed(deliverTask, 1000);
    }

    // Once a second while it delivers: the amount so far, then the end.
    private void deliver() {
        if (bolus == null) {
            return;
        }
        bolus[1] = (int) Math.min(bolus[0], (SystemClock.uptimeMillis() - bolusStart) * 100 / bolus[2]);
        if (bolus[1] < bolus[0]) {
            send(new Msg(0xC3, 0x02).w(bolus[1]));
            handler.postDelayed(deliverTask, 1000);
        } else {
            endBolus();
        }
    }

    private void endBolus() {
        handler.removeCallbacks(deliverTask);
        bolus[1] = (int) Math.min(bolus[0], (SystemClock.uptimeMillis() - bolusStart) * 100 / bolus[2]);
        reservoir -= bolus[1];
        byte[] record = record(2, bolus[3], bolus[1]);
        record[6] = 0;
        send(new Msg(0xC3, 0x01).w(bolus[1]));
        bolus = null;
    }

    private void endExtended() {
        int delivered = extendedDelivered();
        reservoir -= delivered;
        byte[] record = record(2, extended[2] | extended[1] / 2, delivered);
        record[6] = (byte) (extended[1] % 2 * 30);
        extended = null;
    }

    private int extendedMinutes() {
        return extended == null ? 0 : (int) ((clock().getTimeInMillis() - extendedStart) / 60000);
    }

    private int extendedDelivered() {
        return extended == null ? 0 : Math.min(extended[0], extended[0] * extendedMinutes() / (extended[1] * 30));
    }

    private boolean tempRunning() {
        return tempHours > 0 && tempMinutes() < tempHours * 60;
    }

    private int tempMinutes() {
        return (int) ((clock().getTimeInMillis() - tempStart) / 60000);
    }

    // 0 can start a bolus; 1 suspended, 2 a bolus runs, 4 the daily maximum is reached, 16 the reservoir is empty.
    private int bolusCheck() {
        return suspended ? 1 : bolus != null ? 2 : dailyTotal() >= maxDaily ? 4 : reservoir <= 0 ? 16 : 0;
    }

    /** Today's total: the basal of the hours gone by at the profile's rates, and today's boluses. */
    public int dailyTotal() {
        Calendar now = clock();
        int basal = 0;
        for (int hour = 0; hour < now.get(Calendar.HOUR_OF_DAY); hour++) {
            basal += profiles[activeProfile][hour];
        }
        // A suspension or a temporary basal's ratio changes nothing here: the hours are counted at
        // the profile's rates even while suspended, when a pump delivers no basal.
        return basal + profiles[activeProfile][now.get(Calendar.HOUR_OF_DAY)] * now.get(Calendar.MINUTE) / 60 + bolusSince(1);
    }

    // The boluses of the last given days, today included.
    private int bolusSince(int days) {
        Calendar from = clock();
        from.add(Calendar.DAY_OF_MONTH, 1 - days);
        byte[] start = date(from);
        int sum = 0;
        for (byte[] record : records(2)) {
            sum += Arrays.compareUnsigned(record, 1, 4, start, 0, 3) >= 0 ? word(record, 8, true) : 0;
        }
        return sum;
    }

    /** Insulin on board: each bolus of the last 4 hours, falling linearly to nothing, by whole minutes. */
    public int iob() {
        long now = clock().getTimeInMillis();
        int sum = 0;
        for (byte[] record : records(2)) {
            long minutes = (now - time(record).getTimeInMillis()) / 60000;
            sum += minutes < 240 ? (int) (word(record, 8, true) * (240 - minutes) / 240) : 0;
        }
        return sum;
    }

    // The CIR (0) or CF (1) of the hour on the pump clock.
    private int ratio(int kind) {
        int hour = clock().get(Calendar.HOUR_OF_DAY);
        return model >= 7 && model <= 10 ? word(cirCf24, 48 * kind + 2 * hour, false) : word(cirCf, 14 * kind + 4 * slot(hour), false);
    }

    // Morning, afternoon, evening, night.
    private static int slot(int hour) {
        return hour >= 6 && hour < 11 ? 0 : hour >= 11 && hour < 17 ? 1 : hour >= 17 && hour < 22 ? 2 : 3;
    }

    // The value of today's last record of a type (carbohydrate 7, glucose 6), or 0.
    private int lastValue(int type) {
        byte[] last = last(type);
        return last != null && Arrays.equals(last, 1, 4, date(clock()), 0, 3) ? word(last, 8, true) : 0;
    }

    private byte[] last(int type) {
        List<byte[]> found = records(type);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** The user primes: the amount leaves the reservoir; a cannula fill has the code 'C'. */
    public void prime(int amount, boolean cannula) {
        reservoir -= amount;
        record(4, cannula ? 'C' : 0, amount);
    }

    /** The user fills the reservoir with the amount. */
    public void refill(int amount) {
        reservoir = amount;
        record(5, 0, amount);
    }

    /** The pump raises an alarm (its letter, such as 'O' occlusion); the record keeps the reservoir then. */
    public void alarm(char code) {
        record(10, code, reservoir);
    }

    /** The pump clock runs on by whole hours. Each hour that ends records its basal rate (type 11, at the hour's
     * start), each day that ends its daily total (type 3, at the day: basal in bytes 4 and 5, total in 8 and 9). */
    public void runHours(int hours) {
        for (int i = 0; i < hours; i++) {
            Calendar start = clock();
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            int hour = start.get(Calendar.HOUR_OF_DAY);
            // The hours move only the clock and the history: unlike a pump delivering basal, the
            // reservoir keeps its value, and the type 11 rates and type 3 total take no account of
            // suspension or a temporary basal.
            System.arraycopy(date(start), 0, record(11, 0, profiles[activeProfile][hour]), 1, 6);
            if (hour == 23) {
                int basal = Arrays.stream(profiles[activeProfile]).sum();
                byte[] day = record(3, 0, basal + bolusSince(1));
                day[4] = (byte) (basal >> 8);
                day[5] = (byte) basal;
                day[6] = 0;
            }
            clockOffset += 3600000;
        }
    }

    /** Adds a history record at the pump clock's time (value big-endian, as the pump keeps it). */
    public byte[] record(int type, int code, int value) {
        byte[] record = Arrays.copyOf(new byte[]{(byte) type}, 10);
        System.arraycopy(date(clock()), 0, record, 1, 6);
        record[7] = (byte) code;
        record[8] = (byte) (value >> 8);
        record[9] = (byte) value;
        history.add(record);
        return record;
    }

    private static void setRates(int[] rates, byte[] data, int offset) {
        for (int i = 0; i < 24; i++) {
            rates[i] = word(data, offset + 2 * i, false);
        }
    }

    private static byte[] date(Calendar time) {
        return new byte[]{(byte) (time.get(Calendar.YEAR) - 2000), (byte) (time.get(Calendar.MONTH) + 1),
                (byte) time.get(Calendar.DAY_OF_MONTH), (byte) time.get(Calendar.HOUR_OF_DAY),
                (byte) time.get(Calendar.MINUTE), (byte) time.get(Calendar.SECOND)};
    }

    private static Calendar time(byte[] record) {
        Calendar time = Calendar.getInstance();
        time.set(2000 + record[1], record[2] - 1, record[3], record[4], record[5], 0);
        return time;
    }

    private static long since2000() {
        Calendar start = Calendar.getInstance();
        start.set(2000, 0, 1, 0, 0, 0);
        return start.getTimeInMillis();
    }

    static int word(byte[] data, int offset, boolean bigEndian) {
        int first = data[offset] & 0xFF, second = data[offset + 1] & 0xFF;
        return bigEndian ? first << 8 | second : second << 8 | first;
    }

    private static byte[] words(int... values) {
        return new Msg(0, 0).w(values).body();
    }

    // Each message goes out framed (notifyFrame cuts it into 20-byte notifications on fff1), or to the classic link.
    private void send(Msg message) {
        if (classic != null) {
            classic.fromPump(message.toByteArray());
            return;
        }
        byte[] body = message.toByteArray();
        int crc = ShadowBleCommendUtil.crc16(body) ^ (garbleNextReply ? 1 : 0);
        garbleNextReply = false;
        int start = !keyed ? 0xA5 : model >= 7 && model <= 10 ? 0xAA : 0x7A, end = !keyed ? 0x5A : start == 0xAA ? 0xEE : 0x2E;
        notifyFrame(new Msg(start, start).b(body.length).bytes(body, body.length).b(crc >> 8, crc, end, end).toByteArray());
    }

    /** A message: family and opcode, then bytes and little-endian words. */
    private static class Msg extends ByteArrayOutputStream {
        Msg(int family, int op) {
            b(family, op);
        }

        Msg b(int... values) {
            for (int value : values) {
                write(value);
            }
            return this;
        }

        Msg w(int... values) {
            for (int value : values) {
                b(value, value >> 8);
            }
            return this;
        }

        Msg bytes(byte[] values, int length) {
            write(values, 0, length);
            return this;
        }

        byte[] body() {
            return Arrays.copyOfRange(buf, 2, count);
        }
    }
}
