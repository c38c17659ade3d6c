/*
 * Keeps one Bluetooth LE GATT link to a glucose sensor, records what the device sends, and feeds
 * it into calibration. connect() opens the link. Service discovery then binds the notify and write
 * characteristics, registers the device in DeviceDataStore and sends a TimePacket. handleIncoming
 * walks the handshake (Time, Status, DeviceId) and then pulls raw records one data number at a
 * time, storing each StatusPacket. When a pull ends, notifyRawCount starts a background
 * calibration pass that saves calibration rows and reports to listeners on the handler thread.
 * Outgoing packets are cut into 20-byte writes, and each write completion releases the next queued
 * chunk.
 */
package cgm.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import model.GlucoseCalibrationInput;
import model.CalParams;

import app.sim.TrajectoryUpdater;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import app.storage2.DeviceDataStore;

import record.DeviceRecord;
import record.DataRecord;
import record.CalDataRecord;
import record.BgRecord;

import protocol.Packet;
import protocol.AckPacket;
import protocol.DataRecordPacket;
import protocol.DeviceIdPacket;
import protocol.ResetPacket;
import protocol.SettingPacket;
import protocol.StatusPacket;
import protocol.TimePacket;

import util.Logger;
import util.PrefsHelper;

import app.theme.DateUtil;

/**
 * Most state is shared between GATT callbacks, handler runnables and the calibration worker. The
 * handshake and sync flags below only change inside handleIncoming and notifyConnectionChanged.
 */
public class CgmBleManager {
    /**
     * Used as the log tag for every link and protocol message; calibration logs use the tag "dev"
     * instead.
     */
    private static final String TAG = "a";
    /**
     * Filled by the first getInstance call; the constructor is public, so code calling it directly
     * gets a separate manager.
     */
    private static CgmBleManager instance = null;
    /**
     * Created in the constructor with no Looper argument, so it runs on the constructing thread's
     * looper. Delayed writes, the ack timer, calibration starts and calibration results all run
     * there.
     */
    private Handler handler = null;
    private Context context = null;
    private Logger logger = null;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice bluetoothDevice = null;
    private String deviceAddress = null;
    private String deviceName = null;
    private BluetoothGatt bluetoothGatt = null;
    /**
     * Listener lists stay null until the first add; every notify and remove method checks for null
     * first.
     */
    private ArrayList<ConnectionListener> connectionListeners = null;
    private ArrayList<StateListener> stateListeners = null;
    private ArrayList<PacketListener> packetListeners = null;
    private ArrayList<RawCountListener> rawCountListeners = null;
    private ArrayList<GlucoseListener> glucoseListeners = null;
    private ArrayList<CalibrationListener> calibrationListeners = null;
    /**
     * Both characteristics are cached by bindCharacteristics or the lazy getters, and reset to
     * null on disconnect so the next link binds them again.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Chunks of at most 20 bytes waiting to be written; onCharacteristicWrite takes them from the
     * front one at a time.
     */
    private ArrayList<byte[]> pendingWrites = new ArrayList<byte[]>();

    /**
     * 0 after a disconnect, 1 once connect() starts a new GATT, 2 after the DeviceId handshake;
     * only notifyState assigns it. handleIncoming picks its whole branch on whether this is 2.
     */
    private int connectionState = 0;
    /**
     * Set when a Reset response arrives during a pull; the cycle start is put off until the pull
     * ends, then the flag is cleared.
     */
    private boolean dataSyncing = false;
    /**
     * True while raw records are being requested one by one; isSyncing reports this flag.
     */
    private boolean syncPending = false;
    /**
     * Number of raw records stored in the current pull; handed to notifyRawCount when the pull
     * ends.
     */
    private int rawPacketCount = 0;
    /**
     * Data number of the last stored record in this pull; -1 means none yet. A repeated number
     * ends the pull.
     */
    private int lastSequence = -1;

    /**
     * The service that holds both characteristics; bindCharacteristics compares these UUIDs in
     * string form.
     */
    private static final UUID SERVICE_UUID = UUID
            .fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID
            .fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_CHARACTERISTIC_UUID = UUID
            .fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /**
     * Walks advertising data as length, type and data structures, where the length byte counts the
     * type byte plus the data. Returns true only when the last name read from a structure of type
     * 0xFF or 1 trims to exactly "CGM". Parsing stops at a zero length or at a length running past
     * the buffer.
     */
    public static boolean isCgmDevice(byte[] scanRecord) {
        boolean ret = false;
        String localName = null;
        ByteBuffer stream = ByteBuffer.wrap(scanRecord);
        // Needs at least a length byte, a type byte and one more byte; a shorter tail ends the
        // walk.
        while (stream.remaining() > 2) {
            int length = stream.get();
            if (length == 0)
                break;
            int dataLength = (byte) (length - 1);
            // The extra 1 leaves room for the type byte, which has not been read yet.
            if (dataLength < 0 || dataLength > stream.remaining() - 1)
                break;
            int skip = 0;
            byte type = stream.get();
            // Each case must leave the position at the start of the next structure, or the
            // following length byte is read from the wrong place.
            switch (type) {
                case (byte) 0xff:
                case 1:
                    // A structure with no data bytes leaves the position just after its type byte,
                    // where the next structure begins.
                    if (dataLength == 0)
                        break;
                    // Example: {5, 0x01, 'C', 'G', 'M', 0} gives dataLength 4. Three bytes are
                    // copied, the fourth slot stays 0, trim drops it to leave "CGM", and the get
                    // below consumes the trailing byte.
                    byte[] nameBytes = new byte[dataLength];
                    stream.get(nameBytes, 0, dataLength - 1);
                    localName = new String(nameBytes).trim();
                    // Consumes the last data byte, which was not copied, to keep alignment.
                    stream.get();
                    break;
                case 9:
                    // Type 9 data is read and thrown away, only to move past it.
                    byte[] unused = new byte[dataLength];
                    stream.get(unused);
                    break;
                default:
                    // Any other type is skipped by moving the position forward by its data length.
                    skip = dataLength;
                    break;
            }
            if (skip > 0)
                ((Buffer) stream).position(stream.position() + skip);
        }
        // A null name, meaning no matching structure was found, gives false.
        if (localName != null && localName.equals("CGM"))
            ret = true;
        return ret;
    }

    /**
     * Must run on a thread with a Looper, because the Handler is bound there. An initialize
     * failure is only logged; connect() tries it again.
     */
    public CgmBleManager(Context context) {
        handler = new Handler();
        this.context = context;
        logger = Logger.getInstance(context);
        initialize();
    }

    /**
     * The first caller's context is kept; a context passed on later calls is ignored.
     */
    public static CgmBleManager getInstance(Context context) {
        if (instance == null) {
            instance = new CgmBleManager(context);
        }
        return instance;
    }

    /**
     * Each remove method is a no-op until its list has been created by an add.
     */
    public void removeConnectionListener(ConnectionListener obj) {
        if (connectionListeners != null)
            connectionListeners.remove(obj);
    }

    /**
     * Each add method creates its list on first use and ignores a listener that is already
     * registered.
     */
    public void addConnectionListener(ConnectionListener obj) {
        if (connectionListeners == null)
            connectionListeners = new ArrayList<ConnectionListener>();
        if (!connectionListeners.contains(obj))
            connectionListeners.add(obj);
    }

    public void removePacketListener(PacketListener obj) {
        if (packetListeners != null)
            packetListeners.remove(obj);
    }

    public void addPacketListener(PacketListener obj) {
        if (packetListeners == null)
            packetListeners = new ArrayList<PacketListener>();
        if (!packetListeners.contains(obj))
            packetListeners.add(obj);
    }

    public void removeStateListener(StateListener obj) {
        if (stateListeners != null)
            stateListeners.remove(obj);
    }

    public void addStateListener(StateListener obj) {
        if (stateListeners == null)
            stateListeners = new ArrayList<StateListener>();
        if (!stateListeners.contains(obj))
            stateListeners.add(obj);
    }

    public void removeGlucoseListener(GlucoseListener obj) {
        if (glucoseListeners != null)
            glucoseListeners.remove(obj);
    }

    public void addGlucoseListener(GlucoseListener obj) {
        if (glucoseListeners == null)
            glucoseListeners = new ArrayList<GlucoseListener>();
        if (!glucoseListeners.contains(obj))
            glucoseListeners.add(obj);
    }

    public void removeRawCountListener(RawCountListener obj) {
        if (rawCountListeners != null)
            rawCountListeners.remove(obj);
    }

    public void addRawCountListener(RawCountListener obj) {
        if (rawCountListeners == null)
            rawCountListeners = new ArrayList<RawCountListener>();
        if (!rawCountListeners.contains(obj))
            rawCountListeners.add(obj);
    }

    public void removeCalibrationListener(CalibrationListener obj) {
        if (calibrationListeners != null)
            calibrationListeners.remove(obj);
    }

    public void addCalibrationListener(CalibrationListener obj) {
        if (calibrationListeners == null)
            calibrationListeners = new ArrayList<CalibrationListener>();
        if (!calibrationListeners.contains(obj))
            calibrationListeners.add(obj);
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Opens a new store for each call and looks the row up by the address saved in the last
     * connect().
     */
    public CalDataRecord getLatestCalibration() {
        DeviceDataStore db = new DeviceDataStore(context);
        return db.getLatestCalData(getDeviceAddress());
    }

    /**
     * Same lookup as getLatestCalibration, one row further back.
     */
    public CalDataRecord getPreviousCalibration() {
        DeviceDataStore db = new DeviceDataStore(context);
        return db.getSecondLatestCalData(getDeviceAddress());
    }

    /**
     * Looks up the reference reading for the current time, not by device address.
     */
    public BgRecord getCurrentReference() {
        DeviceDataStore db = new DeviceDataStore(context);
        return db.getRefBgAt(System.currentTimeMillis());
    }

    /**
     * True from the start of a raw-record pull until the end marker, a repeated data number, or a
     * disconnect.
     */
    public boolean isSyncing() {
        return syncPending;
    }

    /**
     * Only request packets are written; a packet flagged as a response, or one that builds to
     * empty or null bytes, is dropped.
     */
    public void sendPacket(Packet packet) {
        // A string literal is interned, so this block and the one in onCharacteristicWrite lock
        // the same object, and queueing cannot interleave with dequeuing.
        synchronized ("SEND_KEY") {
            if (packet != null) {
                if (!packet.isResponse()) {
                    byte[] data = packet.build();
                    if (data != null && data.length > 0) {
                        // Writes go out in 20-byte chunks; further chunks wait in the queue
                        // until the previous write is confirmed.
                        if (pendingWrites != null && pendingWrites.size() > 0) {
                            // While chunks are still queued, every chunk of this packet goes
                            // behind them, so packets keep their order on the wire.
                            while (data.length > 20) {
                                byte[] buffer = new byte[20];
                                System.arraycopy(data, 0, buffer, 0, 20);
                                byte[] remaining = new byte[data.length - 20];
                                System.arraycopy(data, 20, remaining, 0, remaining.length);
                                pendingWrites.add(buffer);
                                data = remaining;
                            }
                            // The last piece holds from 1 to 20 bytes.
                            pendingWrites.add(data);
                        } else if (data.length > 20) {
                            byte[] buffer = new byte[20];
                            System.arraycopy(data, 0, buffer, 0, 20);
                            byte[] remaining = new byte[data.length - 20];
                            System.arraycopy(data, 20, remaining, 0, remaining.length);
                            data = remaining;
                            writeCharacteristicNoResponse(getWriteCharacteristic(), buffer);
                            while (data.length > 20) {
                                buffer = new byte[20];
                                System.arraycopy(data, 0, buffer, 0, 20);
                                remaining = new byte[data.length - 20];
                                System.arraycopy(data, 20, remaining, 0, remaining.length);
                                pendingWrites.add(buffer);
                                data = remaining;
                            }
                            pendingWrites.add(data);
                        } else
                            writeCharacteristicNoResponse(getWriteCharacteristic(), data);
                    }
                }
            }
        }
    }

    /**
     * Called with true once the DeviceId handshake ends, and with false when the GATT link drops.
     */
    public interface ConnectionListener  {
        public void onConnectionChanged(boolean isConnected, BluetoothDevice device);
    }

    /**
     * Receives the 0, 1 or 2 values kept in connectionState.
     */
    public interface StateListener {
        public void onStateChanged(int state);
    }

    /**
     * Gets the connected-mode responses that are neither status nor data packets, after the
     * manager has acted on them.
     */
    public interface PacketListener {
        public void onPacketReceived(Packet packet);
    }

    /**
     * The id argument carries the number of calibration rows saved in the pass; time and value
     * come from the latest calibration row, or 0 when there is none.
     */
    public interface GlucoseListener {
        public void onGlucoseRecorded(int id, long time, float value);
    }

    /**
     * count is the number of raw records stored in the pull that just ended.
     */
    public interface RawCountListener {
        public void onRawCountChanged(int count);
    }

    /**
     * Fired when a calibration pass found raw records but saved none of them.
     */
    public interface CalibrationListener {
        public void onCalibrationSkipped();
    }

    /**
     * Connect leads to service discovery, which leads to device registration and the TimePacket.
     * Notified and read values go to handleIncoming, and each write completion releases the next
     * queued chunk.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {

            logger.logInfo(TAG, "onConnectionStateChange status = " + status
                    + ", newState = " + newState);

            // Discovery is started on the field, not on the gatt argument; connect() sets both to
            // the same object.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The GATT is released before listeners hear of the drop, so a later connect()
                // always builds a new one.
                close();
                notifyConnectionChanged(false, gatt.getDevice());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            logger.logInfo(TAG, "onServicesDiscovered status = " + status);
            // Characteristics are bound only on success, but device registration below goes on
            // whatever the status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                bindCharacteristics();
            }

            String deviceAddress = gatt.getDevice().getAddress();
            // The name comes first from connect(), then from the device, then from the stored
            // preference; a name found here is kept in the field.
            String deviceName = getDeviceName();
            if (deviceName == null) {
                deviceName = gatt.getDevice().getName();
                if (deviceName == null) {
                    deviceName = PrefsHelper.getInstance(context).getString("PREF_KEY_CGM_POCTECH_DEVICE_NAME");
                }
                CgmBleManager.this.deviceName = deviceName;
            }
            if (deviceName == null) {
                logger.logInfo(TAG, "onServicesDiscovered DEVICE_NAME NULL");
                disconnect();
                return;
            }
            // Cut to 10 characters, the same rule handleIncoming uses for DeviceIdPacket, so the
            // stored serial matches what is sent. For example, "CGM1234567890" becomes
            // "CGM1234567".
            if (deviceName.length() > 10)
                deviceName = deviceName.substring(0, 10);

            // If adding or updating the device row fails, the link is dropped, and the disconnect
            // callback then clears state.
            DeviceDataStore db = new DeviceDataStore(context);
            DeviceRecord deviceRecord = db.getDevice(deviceAddress);
            if (deviceRecord != null) {
                if (!deviceRecord.getSerialNumber().equals(deviceName)) {
                    if (!db.updateDeviceSerial(deviceAddress, deviceName)) {
                        logger.logInfo(TAG, "onServicesDiscovered UPDATE_DEVICE_SERIALNUMBER FAIL");
                        disconnect();
                        return;
                    }
                }
            } else {
                if (!db.addDevice(deviceAddress, deviceName)) {
                    logger.logInfo(TAG, "onServicesDiscovered INSERT_DEVICE_INFO FAIL");
                    disconnect();
                    return;
                }
            }
            db.updateDeviceConnected(deviceAddress);

            // Opens the handshake; the Time response is handled in handleIncoming's
            // not-yet-connected branch.
            sendPacket(new TimePacket(System.currentTimeMillis()));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            logger.logInfo(TAG,
                    "onCharacteristicRead"
                            + (characteristic != null
                            && characteristic.getValue() != null
                            && characteristic.getValue().length > 0
                            ? ":"
                            + bytesToHex(characteristic.getValue(), characteristic
                            .getValue().length)
                            : ""));
            // A read value is handled exactly like a notification.
            if (characteristic != null) {
                handleIncoming(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            logger.logInfo(TAG,
                    "onCharacteristicChanged"
                            + (characteristic != null
                            && characteristic.getValue() != null
                            && characteristic.getValue().length > 0
                            ? ":"
                            + bytesToHex(characteristic.getValue(), characteristic
                            .getValue().length)
                            : ""));
            if (characteristic != null) {
                handleIncoming(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            logger.logInfo(TAG,
                    "onCharacteristicWrite"
                            + (characteristic != null
                            && characteristic.getValue() != null
                            && characteristic.getValue().length > 0
                            ? ":"
                            + bytesToHex(characteristic.getValue(), characteristic
                            .getValue().length)
                            : ""));
            // The write status is not checked; any completion sends the next chunk.
            synchronized ("SEND_KEY") {
                if (pendingWrites != null && pendingWrites.size() > 0) {
                    byte[] buffer = pendingWrites.get(0);
                    pendingWrites.remove(0);
                    writeCharacteristicNoResponse(getWriteCharacteristic(), buffer);
                }
            }
        }
    };
    
    /**
     * Does nothing but log when the adapter or GATT is missing; otherwise it turns local
     * notification delivery on or off for the characteristic.
     */
    private void setCharacteristicNotify(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        logger.logInfo(TAG, "setCharacteristicNotification");
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            logger.logInfo(TAG, "BluetoothAdapter not initialized_ERROR");
            return;
        }
        logger.logInfo(TAG, "BluetoothAdapter setCharacteristicNotification");
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * Returns null before a GATT exists, and bindCharacteristics then stops.
     */
    private List<BluetoothGattService> getSupportedGattServices() {
        logger.logInfo(TAG, "getSupportedGattServices");
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            logger.logInfo(TAG, "BluetoothAdapter not initialized_ERROR");
            return null;
        }
        logger.logDebug(TAG, "getSupportedGattServices");
        return bluetoothGatt.getServices();
    }

    /**
     * The manager is fetched once, the adapter on every call; either one missing gives false.
     */
    private boolean initialize() {
        logger.logDebug(TAG, "Initializing service.");
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                logger.logError(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            logger.logError(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Returns true when an attempt has started, not when the link is up. Progress arrives through
     * gattCallback and the state listeners.
     */
    public boolean connect(final String address) {
        if (bluetoothAdapter == null) {
            if (!initialize()) {
                return false;
            }
        }

        if (address == null) {
            logger.logInfo(TAG, "unspecified address.");
            return false;
        }
        // Reconnecting to the same address with the GATT still open reuses it and returns its
        // connect() result, leaving state and fields unchanged.
        if (deviceAddress != null && address.equals(deviceAddress)
                && bluetoothGatt != null) {
            logger.logDebug(TAG,
                    "Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }

        // Any previous GATT is closed before the new one replaces it, so at most one handle stays
        // open.
        final BluetoothDevice device = bluetoothAdapter
                .getRemoteDevice(address);
        if (device == null) {
            logger.logInfo(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // autoConnect is false so the device is connected to directly.
        close();
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
        logger.logDebug(TAG, "Trying to create a new connection.");
        // The name from the device may be null here; onServicesDiscovered fills it in later.
        bluetoothDevice = device;
        deviceAddress = address;
        deviceName = device.getName();
        notifyState(1);
        return true;
    }

    /**
     * Only asks for a disconnect; cleanup happens when the callback reports STATE_DISCONNECTED.
     */
    public void disconnect() {
        logger.logInfo(TAG, "BluetoothAdapter disconnect");
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.disconnect();
    }

    /**
     * Nulls the handle after closing, so disconnect and writes become no-ops and the next
     * connect() builds a new GATT.
     */
    public void close() {
        logger.logInfo(TAG, "BluetoothAdapter close");
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Lazy fallback for when bindCharacteristics has not run; returns null when there is no GATT
     * or no matching service.
     */
    private BluetoothGattCharacteristic getNotifyCharacteristic() {
        if (notifyCharacteristic == null) {
            if (bluetoothGatt != null) {
                BluetoothGattService mCustomService = bluetoothGatt
                        .getService(SERVICE_UUID);
                if (mCustomService != null) {
                    notifyCharacteristic = mCustomService
                            .getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
                }
            }
        }
        return notifyCharacteristic;
    }

    private BluetoothGattCharacteristic getWriteCharacteristic() {
        if (writeCharacteristic == null) {
            if (bluetoothGatt != null) {
                BluetoothGattService mCustomService = bluetoothGatt
                        .getService(SERVICE_UUID);
                if (mCustomService != null) {
                    writeCharacteristic = mCustomService
                            .getCharacteristic(WRITE_CHARACTERISTIC_UUID);
                }
            }
        }
        return writeCharacteristic;
    }

    /**
     * Matches by UUID string over every discovered service; notifications are enabled as soon as
     * the notify characteristic is found.
     */
    private void bindCharacteristics() {
        List<BluetoothGattService> gattServices = getSupportedGattServices();
        if (gattServices == null)
            return;
        for (BluetoothGattService gattService : gattServices) {
            final String serviceUUID = gattService.getUuid().toString();
            if (SERVICE_UUID.toString().equals(serviceUUID)) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                        .getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    final String charUUID = gattCharacteristic.getUuid()
                            .toString();
                    if (NOTIFY_CHARACTERISTIC_UUID.toString().equals(charUUID)) {
                        notifyCharacteristic = gattCharacteristic;
                        setCharacteristicNotify(gattCharacteristic, true);
                    }
                    if (WRITE_CHARACTERISTIC_UUID.toString().equals(charUUID)) {
                        writeCharacteristic = gattCharacteristic;
                    }
                }
            }
        }
    }
    
    /**
     * The adapter and GATT check happens now, but the write runs 50 ms later on the handler
     * thread, using whatever GATT the field holds at that moment.
     */
    private void writeCharacteristicNoResponse(final BluetoothGattCharacteristic characteristic, final byte[] bytes) {
        logger.logInfo(TAG, "writeCharacteristic_NO_RESPONSE");
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            logger.logInfo(TAG, "BluetoothAdapter not initialized_ERROR");
            return;
        }
        logger.logDebug(TAG,
                "writeCharacteristic:" + bytesToHex(bytes, bytes.length));
        // Each chunk gets its own delayed post; the next chunk is only sent from
        // onCharacteristicWrite.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null characteristic throws here, and the catch drops the chunk without
                    // logging.
                    characteristic.setValue(bytes);
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    bluetoothGatt.writeCharacteristic(characteristic);
                    logger.logDebug(TAG, "writeCharacteristic");
                } catch (Exception e) {
                    return;
                }
            }
        }, 50L);
    }

    /**
     * Builds space-separated, upper-case two-digit hex for the first length bytes. For example,
     * {0x05, (byte) 0x80} becomes " 05 80".
     */
    private String bytesToHex(byte[] bytes, int length) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int index = 0; index < length; index++) {
            // A negative byte gives eight hex digits such as "ffffff80", and the last two are
            // kept; a single digit such as "5" is padded to "05".
            String hex = Integer.toHexString(bytes[index]);
            if (hex.length() >= 2) {
                hex = hex.substring(hex.length() - 2);
            } else {
                for (int i = 0; i < 2 - hex.length(); ++i) {
                    hex = "0" + hex;
                }
            }
            stringBuilder.append(" ");
            stringBuilder.append(hex);
        }
        return stringBuilder.toString().toUpperCase();
    }

    /**
     * Empty input, unparsable bytes and non-response packets are dropped. The rest is handled as
     * handshake steps before state 2 and as sync traffic after it.
     */
    private void handleIncoming(byte[] bytes) {
        if (bytes == null || bytes.length <= 0)
            return;
        Packet response = Packet.parse(bytes);
        if (response == null || !response.isResponse())
            return;
        // Once connected, StatusPacket carries raw records, DataRecordPacket asks for a pull, and
        // the other responses form the Ack, DeviceId, Reset chain.
        if (connectionState == 2) {
            boolean isFirstResponse = response instanceof StatusPacket;
            boolean isDataResponse = response instanceof DataRecordPacket;
            if (!isDataResponse && !isFirstResponse) {
                // The AckPacket sent by timeoutRunnable starts this chain: the Ack response leads
                // to DeviceId, then the DeviceId response to Reset.
                if (response instanceof AckPacket)
                {
                    String deviceName = getDeviceName();
                    if (deviceName.length() > 10)
                        deviceName = deviceName.substring(0, 10);
                    sendPacket(new DeviceIdPacket(deviceName));
                }
                else if (response instanceof DeviceIdPacket)
                {
                    sendPacket(new ResetPacket());
                }
                else if (response instanceof ResetPacket)
                {
                    // A Reset during a pull puts off the new cycle until the pull finishes,
                    // through dataSyncing; otherwise the cycle starts at once.
                    if (syncPending)
                    {
                        syncPending = false;
                        dataSyncing = true;
                    }
                    else
                    {
                        DeviceDataStore db = new DeviceDataStore(context);
                        db.startCycle(getDeviceAddress(), -1, -1);
                    }

                }
                // Packet listeners see these responses only after the manager has sent its reply.
                dispatchPacket(response);
                return;
            }

            // A data response cancels the pending ack timer; only notifyConnectionChanged(true)
            // arms it again.
            if (isDataResponse)
            {
                handler.removeCallbacks(timeoutRunnable);
                if (syncPending)
                    return;
                // The pull starts after the newest stored record, or at 0 if none is stored. For
                // example, a stored latest of 41 requests 42.
                syncPending = true;
                rawPacketCount = 0;
                lastSequence = -1;
                DeviceDataStore db = new DeviceDataStore(context);
                DataRecord latestRawData = db.getLatestRawData(getDeviceAddress());
                if (latestRawData == null)
                {
                    sendPacket(new SettingPacket(0));
                    return;
                }
                sendPacket(new SettingPacket(latestRawData.getDataNo() + 1));
            }
            else
            {
                if (!(response instanceof StatusPacket))
                    return;
                StatusPacket statusPacket = (StatusPacket)response;
                // A pull ends on data number 65535 or on the same number twice in a row. Either
                // way the flag is cleared and a non-zero count is reported, which starts
                // calibration.
                if (statusPacket.getDataNo() == 65535)
                {
                    syncPending = false;
                    if (rawPacketCount > 0)
                        notifyRawCount(rawPacketCount);

                }
                else if (lastSequence == statusPacket.getDataNo())
                {
                    syncPending = false;
                    if (rawPacketCount > 0)
                        notifyRawCount(rawPacketCount);
                }
                else
                {
                    DeviceDataStore db = new DeviceDataStore(context);
                    // lastSequence and the count only move when the store accepts the record.
                    if (db.addRawData(getDeviceAddress(), statusPacket))
                    {
                        lastSequence = statusPacket.getDataNo();
                        ++rawPacketCount;
                    }
                    else
                    {
                        logger.logError(TAG, "RawData Add Fail");
                    }
                    // While pulling, the next number is requested, so storing 42 asks for 43. A
                    // status that arrives with no pull running is reported at once and finishes a
                    // put-off cycle start.
                    if (!syncPending)
                    {
                        if (rawPacketCount > 0)
                            notifyRawCount(rawPacketCount);

                        if (dataSyncing)
                        {
                            db.startCycle(getDeviceAddress(), -1, -1);
                            dataSyncing = false;
                        }
                    }
                    else
                    {
                        sendPacket(new SettingPacket(statusPacket.getDataNo() + 1));
                        return;
                    }
                }
            }
        } else {
            // Before state 2, the Time response leads to SettingPacket(0), a Status response
            // decides whether a new cycle starts, and a DeviceId response completes the
            // connection.
            if (response instanceof TimePacket) {
                sendPacket(new SettingPacket(0));
                return;
            }

            // Compares the device's current data number with what is stored, to decide whether the
            // stored records still belong to the same run.
            if (response instanceof StatusPacket) {
                StatusPacket statusPacket = (StatusPacket) response;
                boolean openCycle = true;
                DeviceDataStore db = new DeviceDataStore(context);
                DataRecord latestRawData = null;
                // With a device number of 0, the first stored record is checked: none stored
                // starts a cycle if none is open, a match keeps the cycle, and a mismatch starts a
                // new one.
                if (statusPacket.getDataNo() == 0) {
                    // status packet / 기기의 현재 데이터 번호가 0

                    latestRawData = db.getFirstRawData(getDeviceAddress());
                    if (latestRawData == null) {
                        // 앱의 현재 데이터 번호 == null

                        if (db.getOpenCycle(getDeviceAddress()) == null) {
                            db.startCycle(getDeviceAddress(), -1, -1);
                        }

                    } else if (latestRawData.matches(statusPacket)) {
                        // 앱의 현재 데이터 번호 == 기기의 현재 데이터 번호
                        latestRawData = db.getLatestRawData(getDeviceAddress());
                        // If the first stored record matches and records beyond 0 are stored, the
                        // latest stored number is requested, and DeviceIdPacket is not sent.
                        if (latestRawData.getDataNo() != 0) {
                            // 기기의 데이터 번호 == 0 && 앱의 데이터 번호 != 0
                            sendPacket(new SettingPacket(latestRawData.getDataNo()));
                            openCycle = false;
                        }
                    } else {
                        // 앱의 현재 데이터 번호 != 기기의 현재 데이터 번호
                        db.startCycle(getDeviceAddress(), -1, -1);
                    }
                } else {
                    // 기기의 현재 데이터 번호 != 0

                    latestRawData = db.getLatestRawData(getDeviceAddress());
                    // With a non-zero device number, a new cycle starts when nothing is stored or
                    // the newest stored record does not match.
                    if (latestRawData == null
                            || !latestRawData.matches(statusPacket)) {
                        db.startCycle(getDeviceAddress(), -1, -1);
                    }
                }
                // openCycle only decides whether DeviceIdPacket is sent; cycles were already
                // started above.
                if (openCycle) {
                    String deviceName = getDeviceName();
                    if (deviceName.length() > 10)
                        deviceName = deviceName.substring(0, 10);

                    sendPacket(new DeviceIdPacket(deviceName));
                    return;
                }
                return;
            }

            // Only a DeviceId response gets past here. It moves the link to state 2, arms the ack
            // timer, and starts the first pull.
            if (!(response instanceof DeviceIdPacket))
                return;

            // Uses the GATT field, so this assumes the link has not been closed in the meantime.
            notifyConnectionChanged(true, bluetoothGatt.getDevice());

            syncPending = true;
            rawPacketCount = 0;
            lastSequence = -1;
            DeviceDataStore db = new DeviceDataStore(context);
            DataRecord latestRawData = db.getLatestRawData(getDeviceAddress());
            if (latestRawData == null) {
                sendPacket(new SettingPacket(0));
                return;
            }
            sendPacket(new SettingPacket(latestRawData.getDataNo() + 1));
            return;
        }
    }

    /**
     * Sets the state first, then arms the timer or clears sync state, then tells listeners.
     * Listeners are visited from last to first, with the count fixed at the start; one that throws
     * is removed by index, which leaves the lower indices still to be visited unchanged.
     */
    private void notifyConnectionChanged(boolean isConnected,
            BluetoothDevice device) {
        notifyState(isConnected ? 2 : 0);
        if (isConnected) {
            handler.removeCallbacks(timeoutRunnable);
            // 300000 ms is five minutes; if no data response cancels it first, timeoutRunnable
            // sends an AckPacket.
            handler.postDelayed(timeoutRunnable, 300000L);
        } else {
            // On a drop, the pull state and queued chunks are thrown away and both cached
            // characteristics are cleared, so a new link binds fresh ones.
            syncPending = false;
            rawPacketCount = 0;
            lastSequence = -1;
            pendingWrites.clear();
            setCharacteristicNotify(getNotifyCharacteristic(), false);
            notifyCharacteristic = null;
            writeCharacteristic = null;
            handler.removeCallbacks(timeoutRunnable);
        }
        // Notification stops early once j reaches k.
        if (connectionListeners != null) {
            int j;
            ConnectionListener listener;
            int i = connectionListeners.size() - 1;
            int k = connectionListeners.size();
            for (j = 0;; ++j) {
                if (j >= k) {
                    return;
                }
                listener = connectionListeners.get(i);
                try {
                    listener.onConnectionChanged(isConnected,device);
                } catch (Exception e) {
                    connectionListeners.remove(i);
                }
                --i;
            }
        }
    }

    /**
     * Delivers responses only, with the same reverse walk and drop-on-exception rule as
     * notifyConnectionChanged.
     */
    private void dispatchPacket(Packet packet) {
        if (packet != null) {
            if (packet.isResponse()) {
                if (this.packetListeners != null) {
                    int j;
                    PacketListener listener;
                    int i = this.packetListeners.size() - 1;
                    int k = this.packetListeners.size();
                    for (j = 0;; ++j) {
                        if (j >= k)
                            return;
                        listener = (PacketListener) this.packetListeners
                                .get(i);
                        try {
                            listener.onPacketReceived(packet);
                        } catch (Exception e) {
                            this.packetListeners.remove(i);
                        }
                        --i;
                    }
                }
            }
        }
    }

    /**
     * connectionState is updated before any listener runs, so a listener calling
     * getConnectionState sees the new value.
     */
    private void notifyState(int state) {
        connectionState = state;
        if (stateListeners != null) {
            int j;
            StateListener l;
            int i = stateListeners.size() - 1;
            int k = stateListeners.size();
            for (j = 0;; ++j) {
                if (j >= k) {
                    return;
                }
                l = stateListeners.get(i);
                try {
                    l.onStateChanged(state);
                } catch (Exception e) {
                    stateListeners.remove(i);
                }
                --i;
            }
        }
    }

    private void notifyGlucose(int dataId, long timestamp, float value) {
        if (glucoseListeners != null) {
            int j;
            GlucoseListener l;
            int i = glucoseListeners.size() - 1;
            int k = glucoseListeners.size();
            for (j = 0;; ++j) {
                if (j >= k) {
                    return;
                }
                l = glucoseListeners.get(i);
                try {
                    l.onGlucoseRecorded(dataId,timestamp,value);
                } catch (Exception e) {
                    glucoseListeners.remove(i);
                }
                --i;
            }
        }
    }

    /**
     * After listeners run, exactly one calibration run is queued on the handler; removing the
     * callback first collapses repeated reports into one post.
     */
    private void notifyRawCount(int count) {
        if (rawCountListeners != null) {
            int j;
            RawCountListener l;
            int i = rawCountListeners.size() - 1;
            int k = rawCountListeners.size();
            for (j = 0;; ++j) {
                if (j >= k) {
                    break;
                }
                l = rawCountListeners.get(i);
                try {
                    l.onRawCountChanged(count);
                } catch (Exception e) {
                    this.rawCountListeners.remove(i);
                }
                --i;
            }
        }
        // Each post starts its own worker thread; the lock makes workers run one after another.
        handler.removeCallbacks(calibrationRunnable);
        handler.post(calibrationRunnable);
    }

    private void notifyCalibrationSkipped() {
        if (calibrationListeners != null) {
            int j;
            CalibrationListener l;
            int i = calibrationListeners.size() - 1;
            int k = calibrationListeners.size();
            for (j = 0;; ++j) {
                if (j >= k) {
                    return;
                }
                l = calibrationListeners.get(i);
                try {
                    l.onCalibrationSkipped();
                } catch (Exception e) {
                    calibrationListeners.remove(i);
                }
                --i;
            }
        }
    }

    /**
     * Sends an AckPacket and does not re-arm itself; the reply chain is handled in
     * handleIncoming's connected branch.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(timeoutRunnable);
            sendPacket(new AckPacket());
        }
    };
    /**
     * Held by a calibration worker for its whole pass.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Runs on the handler thread and does the store work on a new thread. Each worker holds the
     * lock for its whole pass, so a second pass waits and then sees the rows the first one saved.
     */
    private Runnable calibrationRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread() {
                @Override
                public void run() {
                    lock.lock();
                    // The address is read when the worker starts, so a reconnect during the pass
                    // does not change which device is calibrated.
                    String deviceAddress = getDeviceAddress();
                    int calCount = 0;
                    DeviceDataStore db = new DeviceDataStore(context);
                    // Raw records the store reports as coming after the last calibration; every
                    // one of them is either skipped or passed to saveCalData.
                    ArrayList<DataRecord> rawList = db.getRawDataAfterCal(deviceAddress);

                    for (DataRecord rawData : rawList) {
                        String msg = "rawData" + "\nDataNo = " + rawData.getDataNo();
                        msg += "\nWorkingCurrent = " + rawData.getWorkingCurrent();
                        msg += "\nTime = " + DateUtil.formatTimestamp(rawData.getTime());
                        logger.logError("dev", msg);

                        // Each raw record needs a reference reading at its time that is at most 12
                        // hours old (43,200,000 ms). A reference at 08:00 with a record at 20:30
                        // is 12.5 hours apart, so the record is skipped.
                        BgRecord refBgData = db.getRefBgAt(rawData.getTime());
                        if (refBgData == null) {
                            logger.logInfo("dev", "refBGData == null");
                            continue;
                        }
                        if (refBgData.getTime() + (1000 * 60 * 60 * 12) < rawData.getTime()) {
                            logger.logInfo("dev", "refBGData.getTime() + (1000 * 60 * 60 * 12) < rawData.getTime()");
                            continue;
                        }

                        msg = "refBGData" + "\nBG = " + refBgData.getBg();
                        msg += "\nTime = " + DateUtil.formatTimestamp(refBgData.getTime());
                        logger.logInfo("dev", msg);

                        // Counts per reference id decide whether this reference is new and its
                        // position: with two known references, a new one gets 3 and a known one
                        // gets 2.
                        HashMap<Integer, Integer> refBgCounts = db.getRefBgCounts(deviceAddress);

                        // 새로 추가된 기준 혈당
                        boolean isSetNewBG = !refBgCounts.containsKey(refBgData.getId());

                        // 기준 혈당 갯수
                        int indexOfBG = refBgCounts.size() + (isSetNewBG ? 1 : 0);
                        if (indexOfBG == 0) indexOfBG = 1;

                        logger.logInfo("dev", "isSetNewBG = " + isSetNewBG);
                        logger.logInfo("dev", "indexOfBG = " + indexOfBG);

                        // Calibration input is built from the raw currents and temperature plus
                        // the chosen reference value.
                        GlucoseCalibrationInput glucoseDataInfo = new GlucoseCalibrationInput(rawData.getDataNo(), rawData.getWorkingCurrent(),
                                rawData.getBlankCurrent(), rawData.getTemperature(), indexOfBG, refBgData.getBg(), isSetNewBG);

                        ArrayList<CalParams> prevArr1 = new ArrayList<>();
                        ArrayList<CalParams> prevArr2 = new ArrayList<>();

                        CalParams prevGlucoseDataInfo = null;
                        // 이전 calData
                        CalDataRecord prevCalData = db.getCalDataByDataNo(deviceAddress, rawData.getDataNo()-1);
                        if (prevCalData != null) {
                            logger.logInfo("dev", "prevCalData != null");
                            // 최근 이전 보정 정보
                            prevGlucoseDataInfo = prevCalData.getCalParams();
                            // Looks back at data numbers minus 1, 21, 41 and so on up to minus
                            // 221, at most 12 rows, stopping at the first gap. The first three
                            // rows also go into prevArr2.
                            for (int i = 0; i < 12; i++) {
                                CalDataRecord calData = db.getCalDataByDataNo(deviceAddress, rawData.getDataNo() - (20 * i + 1));
                                if (calData == null) break;

                                prevArr1.add(calData.getCalParams());
                                msg = "prevArr1 add " + prevArr1.size();
                                msg += "\nglucoseId = " + prevArr1.get(prevArr1.size() - 1).minutes;
                                msg += "\nuserBG = " + prevArr1.get(prevArr1.size() - 1).scale;
                                msg += "\nindexOfBG = " + prevArr1.get(prevArr1.size() - 1).mode;
                                msg += "\nsg_noise_remove = " + prevArr1.get(prevArr1.size() - 1).result;
                                msg += "\nSensor_State = " + prevArr1.get(prevArr1.size() - 1).step;
                                logger.logInfo("dev", msg);

                                if (i < 3) {
                                    prevArr2.add(calData.getCalParams());
                                    logger.logInfo("dev", "prevArr2 add " + prevArr2.size());
                                }
                            }
                        } else {
                            logger.logInfo("dev", "prevCalData == null");
                            prevGlucoseDataInfo = new CalParams();
                        }

                        msg = "prevGlucoseDataInfo" + "\nglucoseId = " + prevGlucoseDataInfo.minutes;
                        msg += "\nuserBG = " + prevGlucoseDataInfo.scale;
                        msg += "\nindexOfBG = " + prevGlucoseDataInfo.mode;
                        msg += "\nsg_noise_remove = " + prevGlucoseDataInfo.result;
                        msg += "\nSensor_State = " + prevGlucoseDataInfo.step;
                        logger.logInfo("dev", msg);

                        // prevArr2 is padded with zeroed parameters so the calibration step always
                        // gets exactly three entries.
                        if (prevArr2.size() < 3) {
                            logger.logInfo("dev", "prevArr2.size() < 3");

                            for (int i = prevArr2.size(); i < 3; i++) {
                                CalParams calData = new CalParams();
                                calData.minutes = 0;
                                calData.firstSignal = 0;
                                calData.secondSignal = 0;
                                calData.referenceValue = 0;
                                calData.scale = 0;
                                calData.mode = 0;
                                prevArr2.add(calData);
                            }

                            logger.logInfo("dev", "prevArr2 added " + prevArr2.size());
                        }

                        CalParams ret = null;

                        // 보정
                        try {
                            // Any exception from the calibration step is logged and leaves ret
                            // null, and the null is still passed to saveCalData below.
                            TrajectoryUpdater util = new TrajectoryUpdater();
                            ret = util.computeNextState(glucoseDataInfo, prevGlucoseDataInfo, prevArr1, prevArr2);
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.logInfo("dev", "generateGlucoseDataInfo error");
                        }

                        if (ret != null) {
                            msg = "ret != null" + "\nglucoseId = " + ret.minutes;
                            msg += "\nuserBG = " + ret.scale;
                            msg += "\nindexOfBG = " + ret.mode;
                            msg += "\nsg_noise_remove = " + ret.result;
                            msg += "\nSensor_State = " + ret.step;
                            logger.logInfo("dev", msg);
                        }

                        // calCount counts only the rows the store accepts.
                        if (db.saveCalData(rawData, refBgData, ret)) {
                            ++calCount;
                        }

                        logger.logInfo("dev", "calCount = " + calCount);
                    }

                    // The totals and the newest calibration row are taken after the loop, so they
                    // include rows saved in this pass.
                    final int fCalListSize = rawList.size();
                    CalDataRecord lastBGData = db.getLatestCalData(deviceAddress);
                    final long fLastBGTime = lastBGData != null ? lastBGData.getTimestamp() : 0;
                    final float fLastBGValue = lastBGData != null ? lastBGData.getValue() : 0;

                    final int fCalCount = calCount;
                    logger.logError("dev", "fCalCount = " + fCalCount);
                    logger.logError("dev", "fCalListSize = " + fCalListSize);
                    logger.logError("dev", "fLastBGTime = " + fLastBGTime);
                    logger.logError("dev", "fLastBGValue = " + fLastBGValue);

                    // Listeners are told on the handler thread. Skipped means records existed but
                    // none were saved; otherwise notifyGlucose runs, even when the list was empty.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fCalCount == 0 && fCalListSize > 0) {
                                notifyCalibrationSkipped();
                            } else {
                                notifyGlucose(fCalCount, fLastBGTime, fLastBGValue);
                            }
                        }
                    });
                    // Released after the result is posted, so the next queued worker sees every
                    // row this pass saved.
                    lock.unlock();
                }
            }.start();
        }
    };

    /**
     * Stores a reference reading stamped with the current time; nothing here starts calibration,
     * and the next pass picks the reading up through getRefBgAt.
     */
    public boolean recordGlucose(float bg) {
        long timestamp = System.currentTimeMillis();
        return saveReading(timestamp, bg);
    }

    /**
     * The int is divided by the float 18, so fractions are kept: 180 gives 10.0 and 100 gives
     * about 5.56.
     */
    public boolean recordGlucoseMgdl(int bg) {
        float glucose = (bg / 18.0f);
        return recordGlucose(glucose);
    }

    /**
     * The reference reading is stored with the given timestamp and is not tied to any device
     * address.
     */
    public boolean saveReading(long timestamp, float bg) {
        DeviceDataStore db = new DeviceDataStore(context);
        return db.addRefBg(timestamp, bg);
    }
}
