/*
 * The classic (SPP) side of the pump stand-in (the device can't be had), under Robolectric, the app's host: one pump,
 * two links. The pump is a classic device (class 1292) among the adapter's bonded devices, or found by classic
 * discovery while the app discovers. When the app's RFCOMM socket (ShadowRfcommBluetoothDevice) connects, the pump
 * opens the session: 0x0302 with the step value, 0x0303 with the flags (busy: already linked to another device),
 * 0x0304 with the pump password; then it answers the app's frames 7E 7E | n+3 | F1 | command | payload | CRC-16/XMODEM
 * | 2E 2E. Each classic command is answered by PumpStandIn's own reply logic for the matching BLE opcode, with the
 * reply put into the classic layout: big-endian words, insulin in 1/7.5 steps (three bytes, little-endian), minutes
 * in seconds, result 1 for OK. The bolus notices come as 0x0202 (amount left) and 0x0101 (done); alarm() sends 0x0601.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.lormenix.danar.util.ShadowBleCommendUtil;
import com.lormenix.danar.util.ShadowRfcommBluetoothDevice;

public class ClassicLink {
    /** The step value of 0x0302: the app rounds the amounts it shows to it. */
    public int step = 5;
    /** 0x0303 says the pump is busy with another device. */
    public boolean busy;

    private final PumpStandIn pump;
    private final Runnable poll = this::poll;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private BluetoothSocket socket;
    private OutputStream toApp;
    private InputStream fromApp;
    private boolean discovered;
    // Threads of earlier links that still wait on their streams.
    private final Set<Thread> earlier = new HashSet<>();
    // While a command is answered, the pump's messages are kept for the classic reply.
    private List<byte[]> answered;

    // The pump of an earlier run: it leaves range when a new one is installed, so that the app's reader of its
    // link ends (BluetoothService lets one reader run at a time).
    private static ClassicLink installed;

    ClassicLink(PumpStandIn pump, boolean bonded) {
        if (installed != null) {
            installed.close();
        }
        installed = this;
        this.pump = pump;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(pump.device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, 1292)));
        ((ShadowRfcommBluetoothDevice) Shadow.extract(pump.device)).setRfcommInterceptor(this::created);
        if (bonded) {
            shadowOf(pump.device).setBondState(BluetoothDevice.BOND_BONDED);
            Set<BluetoothDevice> devices = new HashSet<>(adapter.getBondedDevices());
            devices.add(pump.device);
            shadowOf(adapter).setBondedDevices(devices);
        } else {
            pump.handler.post(this::discovery);
        }
    }

    // Found once in each discovery that the app starts.
    private void discovery() {
        boolean discovering = BluetoothAdapter.getDefaultAdapter().isDiscovering();
        if (discovering && !discovered) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, pump.device)
                    .putExtra(BluetoothDevice.EXTRA_CLASS, pump.device.getBluetoothClass()));
        }
        discovered = discovering;
        pump.handler.postDelayed(this::discovery, 500);
    }

    private void created(BluetoothSocket newSocket) {
        close();
        earlier.addAll(reading());
        written.reset();
        socket = newSocket;
        pump.handler.post(poll);
    }

    /** The link drops: the app's reads end, as when the pump goes out of range. */
    public void close() {
        pump.handler.removeCallbacks(poll);
        try {
            if (toApp != null) {
                toApp.close();
            }
        } catch (IOException ignored) {
        }
        toApp = null;
        socket = null;
    }

    /** The pump raises an alarm with the given classic code (0x0601). */
    public void alarm(int code) {
        frame(0x0601, code);
        settle();
    }

    private void poll() {
        try {
            if (toApp == null && socket.isConnected()) {
                toApp = shadowOf(socket).getInputStreamFeeder();
                fromApp = shadowOf(socket).getOutputStreamSink();
                // The pump starts its session a second after the link comes up.
                pump.handler.postDelayed(this::open, 1000);
            } else if (toApp != null && !socket.isConnected()) {
                close();
                return;
            } else if (toApp != null && fromApp.available() > 0) {
                byte[] chunk = new byte[fromApp.available()];
                written.write(chunk, 0, fromApp.read(chunk));
                received();
            }
        } catch (IOException e) {
            close();
            return;
        }
        pump.handler.postDelayed(poll, 10);
    }

    private void open() {
        frame(0x0302, 0, step);
        byte[] flags = new byte[22];
        flags[21] = (byte) (busy ? 0x10 : 0);
        frame(0x0303, flags);
        byte[] identity = new byte[21];
        identity[9] = (byte) ((pump.password ^ 0x3463) >> 8);
        identity[10] = (byte) (pump.password ^ 0x3463);
        frame(0x0304, identity);
        settle();
    }

    // A frame is complete once its length byte's count of bytes has come: 2 start, 1 length, 2 CRC, 2 end.
    private void received() {
        byte[] frame = written.toByteArray();
        while (frame.length > 2 && frame.length >= (frame[2] & 0xFF) + 7) {
            written.reset();
            written.write(frame, (frame[2] & 0xFF) + 7, frame.length - (frame[2] & 0xFF) - 7);
            answer(PumpStandIn.word(frame, 4, true), Arrays.copyOfRange(frame, 6, (frame[2] & 0xFF) + 3));
            settle();
            frame = written.toByteArray();
        }
    }

    private void answer(int command, byte[] data) {
        switch (command) {
            case 0xF0F1: frame(command, 3, 1); return;
            case 0x3208: frame(command, result(one(0xFF))); return;
            case 0x020A: {
                // The status: suspended, today's total, its maximum, the reservoir, the bolus, the basal rate, the
                // temporary ratio, the extended and dual boluses, the temporary basal, the extended amount, battery.
                byte[] s = one(0x02);
                byte[] status = new byte[21];
                status[0] = (byte) (s[0] & 1);
                put(status, 2, steps(word(s, 1)), 3);
                status[5] = s[4];
                status[6] = s[3];
                put(status, 7, steps(word(s, 5)), 3);
                status[10] = (byte) (s[0] >> 1 & 1);
                status[11] = s[8];
                status[12] = s[7];
                status[13] = s[9];
                status[14] = (byte) (s[0] >> 2 & 1);
                status[15] = (byte) (s[0] >> 4 & 1);
                status[17] = (byte) (s[0] >> 3 & 1);
                status[18] = s[12];
                status[19] = s[11];
                status[20] = s[10];
                frame(command, status);
                return;
            }
            case 0x020B: {
                // The last bolus (its time and amount) and the insulin on board.
                byte[] last = one(0x24);
                byte[] status = new byte[17];
                long minutes = word(last, 9) | (long) word(last, 11) << 16;
                if (minutes > 0) {
                    Calendar time = Calendar.getInstance();
                    time.set(2000, 0, 1, 0, 0, 0);
                    time.add(Calendar.MINUTE, (int) minutes);
                    status[8] = (byte) (time.get(Calendar.YEAR) - 2000);
                    status[9] = (byte) (time.get(Calendar.MONTH) + 1);
                    status[10] = (byte) time.get(Calendar.DAY_OF_MONTH);
                    status[11] = (byte) time.get(Calendar.HOUR_OF_DAY);
                    status[12] = (byte) time.get(Calendar.MINUTE);
                }
                status[13] = last[14];
                status[14] = last[13];
                byte[] s = one(0x02);
                status[15] = s[14];
                status[16] = s[13];
                frame(command, status);
                return;
            }
            case 0x320A: {
                byte[] clock = one(0x70);
                frame(command, clock[5], clock[4], clock[3], clock[2], clock[1], clock[0]);
                return;
            }
            case 0x320B: {
                // The user options (the BLE 0x72 block) and the bolus options (0x50), in the classic order.
                byte[] o = one(0x72), b = one(0x50);
                byte[] options = new byte[33];
                options[0] = (byte) (o[0] == 1 ? 0 : 1);
                int[] from = {-1, 4, 2, 1, 9, 3, -1, -1, 6, 7, 14, 15, 16, 17};
                for (int i = 1; i < from.length; i++) {
                    options[i] = from[i] < 0 ? 0 : o[from[i]];
                }
                options[6] = b[0];
                System.arraycopy(b, 2, options, 15, 17);
                options[32] = o[8];
                frame(command, options);
                return;
            }
            // The bolus checks: the extended bolus, then the meal bolus, the last bolus and the limits.
            case 0x0207: {
                byte[] e = one(0x41);
                byte[] extended = new byte[9];
                extended[0] = e[1];
                extended[1] = e[2];
                extended[2] = e[4];
                extended[3] = e[3];
                put(extended, 4, word(e, 5) * 60, 3);
                int delivered = steps(word(e, 7));
                extended[6] = (byte) (delivered >> 16);
                extended[7] = (byte) (delivered >> 8);
                extended[8] = (byte) delivered;
                frame(command, extended);
                return;
            }
            case 0x3203: frame(command, 0, one(0x40)[10], 1); return;
            case 0x3205: {
                byte[] meal = one(0x40);
                frame(command, meal[9], meal[8]);
                return;
            }
            case 0x0206: {
                byte[] words = one(0x4C), meal = one(0x40);
                byte[] settings = new byte[17];
                for (int i = 0; i < 8; i += 2) {
                    settings[i] = words[i + 1];
                    settings[i + 1] = words[i];
                }
                settings[13] = meal[4];
                settings[14] = meal[5];
                settings[15] = meal[7];
                settings[16] = meal[6];
                frame(command, settings);
                return;
            }
            // The bolus: start without or with a speed (the amount big-endian), and stop.
            case 0x0102: case 0x0104: {
                int r = one(0x4A, data[1], data[0], command == 0x0102 ? 0 : data[2])[0];
                frame(command, r == 0 ? 2 : r == 32 ? 4 : 1);
                return;
            }
            case 0x0101:
                // The pump's "done" notice answers the stop.
                if (ble(0x44).get(0)[0] != 0) {
                    frame(command, 0, 0);
                }
                return;
            // Temporary basal and suspend.
            case 0x0401: frame(command, result(one(0x60, data[0], data[1]))); return;
            case 0x0403: frame(command, result(one(0x62))); return;
            case 0x0404: frame(command, result(one(0x69))); return;
            case 0x0405: frame(command, result(one(0x6A))); return;
            case 0x0205: {
                byte[] t = one(0x61);
                byte[] temp = new byte[6];
                temp[0] = t[1];
                temp[1] = t[2];
                temp[2] = t[3];
                put(temp, 3, word(t, 4) * 60, 3);
                frame(command, temp);
                return;
            }
            // The basal rates: read, and set for the profile in use.
            case 0x0203: {
                byte[] r = one(0x67);
                byte[] rates = new byte[53];
                rates[1] = r[2];
                rates[2] = r[1];
                rates[3] = r[0];
                for (int i = 0; i < 24; i++) {
                    rates[5 + 2 * i] = r[4 + 2 * i];
                    rates[6 + 2 * i] = r[3 + 2 * i];
                }
                frame(command, rates);
                return;
            }
            case 0x320C: frame(command, one(0x63)[0]); return;
            case 0x3206:
                // Each of the four profiles, with its number.
                for (int profile = 0; profile < 4; profile++) {
                    byte[] r = one(0x65, profile);
                    byte[] rates = new byte[49];
                    rates[0] = (byte) profile;
                    for (int i = 0; i < 48; i += 2) {
                        rates[1 + i] = r[i + 1];
                        rates[2 + i] = r[i];
                    }
                    frame(command, rates);
                }
                return;
            case 0x3302: {
                byte[] rates = new byte[48];
                for (int i = 0; i < 48; i += 2) {
                    rates[i] = data[i + 1];
                    rates[i + 1] = data[i];
                }
                frame(command, result(one(0x68, rates)));
                return;
            }
            // The history download: the time-change flag, upload mode on and off, clearing the flag, and each
            // category's records from the given time, ended by 0x4300.
            case 0xF0F2: frame(command, one(0x22)[0]); return;
            case 0xF0F3: frame(command, result(one(0x23))); return;
            case 0x3001: case 0x3002: frame(command, result(one(0x25, command == 0x3001 ? 1 : 0))); return;
            case 0x4301: case 0x4302: case 0x4303: case 0x4304: case 0x4305: case 0x4307: case 0x4308: case 0x4309:
            case 0x430A: case 0x430B: {
                int type = new int[]{0, 2, 3, 4, 6, 10, 0, 7, 5, 9, 11, 8}[command & 0xFF];
                // A year before 2000 (the basal category asks from three hours before its start) asks for all.
                for (byte[] record : ble(0x1F, data[0] < 0 ? new byte[6] : data)) {
                    if (record.length == 10 && record[0] == type) {
                        // The classic pump's own code of the record's type.
                        record[0] = (byte) new int[]{0, 0, 1, 2, 3, 9, 6, 8, 13, 11, 5, 12}[type];
                        frame(command, record);
                    }
                }
                frame(0x4300, 1);
                return;
            }
            default:
                System.out.printf("classic pump stand-in: no answer to %04X%n", command);
        }
    }

    // The pump's BLE replies (family B2) to op; its notices go on to the app.
    private List<byte[]> ble(int op, int... data) {
        return ble(op, bytes(data));
    }

    private List<byte[]> ble(int op, byte[] data) {
        answered = new ArrayList<>();
        pump.answer(op, data);
        List<byte[]> replies = new ArrayList<>();
        for (byte[] message : answered) {
            replies.add(Arrays.copyOfRange(message, 2, message.length));
        }
        answered = null;
        return replies;
    }

    private byte[] one(int op, int... data) {
        return ble(op, data).get(0);
    }

    private byte[] one(int op, byte[] data) {
        return ble(op, data).get(0);
    }

    /** A message of the pump (family, opcode, data): a reply is kept for the command, a notice goes out. */
    void fromPump(byte[] message) {
        if (answered != null && (message[0] & 0xFF) == 0xB2) {
            answered.add(message);
        } else if ((message[0] & 0xFF) == 0xC3 && message[1] == 0x02 && pump.bolus != null) {
            int left = pump.bolus[0] - word(message, 2);
            frame(0x0202, left >> 8, left);
        } else if ((message[0] & 0xFF) == 0xC3 && message[1] == 0x01) {
            frame(0x0101, message[3], message[2]);
        }
        if (answered == null && toApp != null) {
            settle();
        }
    }

    private static int result(byte[] reply) {
        return reply[0] == 0 ? 1 : 0;
    }

    private static int word(byte[] data, int offset) {
        return PumpStandIn.word(data, offset, false);
    }

    // An amount in hundredths as the classic pump counts it, in 1/7.5 steps, rounded up so that the app's division
    // gives the amount back.
    private static int steps(int amount) {
        return (amount * 15 + 1) / 2;
    }

    private static void put(byte[] data, int offset, int value, int length) {
        for (int i = 0; i < length; i++) {
            data[offset + i] = (byte) (value >> 8 * i);
        }
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private void frame(int command, int... payload) {
        frame(command, bytes(payload));
    }

    private void frame(int command, byte[] payload) {
        byte[] body = new byte[payload.length + 3];
        body[0] = (byte) 0xF1;
        body[1] = (byte) (command >> 8);
        body[2] = (byte) command;
        System.arraycopy(payload, 0, body, 3, payload.length);
        int crc = ShadowBleCommendUtil.crc16(body);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x7E);
        frame.write(0x7E);
        frame.write(body.length);
        frame.write(body, 0, body.length);
        frame.write(crc >> 8);
        frame.write(crc);
        frame.write(0x2E);
        frame.write(0x2E);
        try {
            if (toApp != null) {
                toApp.write(frame.toByteArray());
                toApp.flush();
            }
        } catch (IOException e) {
            close();
        }
    }

    // The app reads the link on a thread of its own, and answers some replies at once with its next request. The
    // pump's replies take none of the app's time, so the host's clock (this thread's) waits until that thread reads
    // the link again.
    private void settle() {
        try {
            for (int i = 0; i < 2000 && socket != null && !appReading(); i++) {
                Thread.sleep(1);
            }
        } catch (InterruptedException | IOException ignored) {
        }
    }

    // Once the app has taken all the pump sent, a thread of the link waits in read() for more.
    private boolean appReading() throws IOException {
        if (socket.getInputStream().available() > 0) {
            return false;
        }
        Set<Thread> reading = reading();
        reading.removeAll(earlier);
        return !reading.isEmpty();
    }

    // The threads that wait in a stream's read() for data.
    private static Set<Thread> reading() {
        Set<Thread> reading = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (stack.length > 2 && stack[0].getMethodName().equals("wait")
                    && Arrays.stream(stack, 1, Math.min(4, stack.length)).anyMatch(frame ->
                    frame.getClassName().equals("java.io.PipedInputStream") && frame.getMethodName().equals("read"))) {
                reading.add(thread);
            }
        });
        return reading;
    }
}
