/*
 * Holds one process-wide Bluetooth LE GATT connection, manages bonding while connecting, and
 * relays GATT events to a caller-supplied listener. connect() registers a bond-state receiver and
 * opens the link. The internal callback and that receiver together decide when service discovery
 * starts: it is scheduled 1 s after connection and cancelled while bonding or pairing is under
 * way. Once services are found, the notify and write characteristics are located by UUID and
 * notifications are switched on. Outgoing bytes go through enqueueWrite, which posts each write 50
 * ms later on a handler. disconnect() and then close() tear the link down.
 */
package com.lormenix.danar.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.reflect.TypeToken;

import app.theme.FileLogger;

import com.google.gson.Gson;

import util.Logger;

import util.PrefsHelper;

/**
 * Bluetooth Manager
 */
public class BleGattManager {
    private static final String TAG = "h";
    private Context context = null;
    private Logger logger = null;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice bluetoothDevice = null;
    private String deviceAddress = null;
    private String deviceName = null;
    /**
     * The current connection; disconnect() keeps it so connect() on the same address can reuse it,
     * and only close() clears it.
     */
    private BluetoothGatt bluetoothGatt = null;
    /**
     * Receives the forwarded GATT events; every getInstance call replaces it, so only the latest
     * listener hears them.
     */
    private BluetoothGattCallback callback = null;


    private static BleGattManager instance = null;
    /**
     * Compared against UUID.toString() of each discovered characteristic, which is lowercase, so
     * these strings must stay lowercase to match.
     */
    private static String notifyCharacteristicUuid = "0000fff1-0000-1000-8000-00805f9b34fb";
    private static String writeCharacteristicUuid = "0000fff2-0000-1000-8000-00805f9b34fb";

    /**
     * Empty abstract subtype so callers pass in their own overrides of the standard GATT
     * callbacks; events they don't override fall through to the no-op defaults.
     */
    public abstract static class GattCallbackListener extends BluetoothGattCallback { }

    /**
     * Field initializers, including the handler and gattCallback, run before this body, so both
     * exist before initialize() looks up the adapter.
     */
    private BleGattManager(Context c){
        context = c;
        logger = Logger.getInstance(context);
        initialize();
    }

        private BleGattManager(Context c, GattCallbackListener listener){
        this(c);
        setCallback(listener);

    }



    private void setCallback(GattCallbackListener listener) {
        this.callback = listener;
    }

    /**
     * The first call builds the instance with the given context; later calls ignore the context
     * and only swap in the new listener.
     */
    public static BleGattManager getInstance(Context c, GattCallbackListener listener){
        if(instance == null){
            instance = new BleGattManager(c, listener);
        }else{
            instance.setCallback(listener);
        }
        return instance;
    }

    /**
     * Returns false when the system service or adapter is missing; the constructor ignores the
     * result, so connect() retries while the adapter is still null.
     */
    private boolean initialize() {
        logger.logDebug(TAG, "Initializing service.");
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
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
     * Tears down any existing connection first (disconnect, then close, which also unregisters the
     * bond receiver), then builds a fresh instance instead of keeping the old one as getInstance
     * does.
     */
    public static BleGattManager recreate(Context c, GattCallbackListener listener){
        if(instance != null){
            instance.disconnect();
            instance.close();
            instance = null;
        }
        instance = new BleGattManager(c,listener);
        return  instance;
    }

  /**
   * Removes the bond of each bonded device whose address equals deviceId; the preference flag is
   * reset even when the adapter is null or nothing matched.
   */
  void unbondDevice(String deviceId) {
      if (bluetoothAdapter != null) {
          Set<BluetoothDevice> bDevices = bluetoothAdapter.getBondedDevices();

          for (BluetoothDevice bd : bDevices) {
              if (bd.getAddress().equals(deviceId)) {
                  removeBond(bd);
              }
          }
      }
      // Clear the first-authentication flag
      PrefsHelper.getInstance(context).put("PREF_KEY_AUTH_FIRST", Boolean.FALSE);
    }

    /**
     * Returns true once an attempt is started or resumed, not when the link is up; the outcome
     * arrives through gattCallback.
     */
    public boolean connect(String address) {
        if (null == bluetoothAdapter && !initialize()) {
            return false;
        }

        if (address == null) {
            logger.logInfo(TAG, "unspecified address.");
            return false;
        }

        // Same address with a live GATT object: reconnect it rather than open a new one, and skip
        // registering the receiver again.
        if (address.equals(deviceAddress) && bluetoothGatt != null) {
            logger.logDebug(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            return bluetoothGatt.connect();
        }

        // A different address: close() releases the old GATT and unregisters the receiver, so the
        // registration below does not stack.
        if (bluetoothGatt != null) {
            close();
        }

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The pairing-request action is added only from KitKat on, where it is part of the public
        // API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            iFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }
        context.registerReceiver(bondStateReceiver, iFilter);


        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            logger.logInfo(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // autoConnect is false, so this is a direct attempt; results go to gattCallback, which
        // decides what reaches the listener.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
        logger.logDebug(TAG, "Trying to create a new connection.");
        bluetoothDevice = device;
        deviceAddress = address;
        deviceName = device.getName();

        // When the device reports no name, the stored name is used if it is non-empty; otherwise
        // deviceName stays null.
        String btDeviceName = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_CONNECT_DEVICE_NAME", "");
        if ((deviceName == null) && (!btDeviceName.equals(""))) {
            deviceName = btDeviceName;
        }
        return true;
    }

    /**
     * Notifications are disabled first so their descriptor write is issued while the link is still
     * up; the GATT object is kept for reuse by connect().
     */
    public void disconnect() {
        logger.logInfo(TAG, "BluetoothAdapter disconnect");
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        if (notifyCharacteristic != null) {
            enableNotification(notifyCharacteristic, false);
        }
        bluetoothGatt.disconnect();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, so
     * that failure is caught and only printed.
     */
    public void close() {
        logger.logInfo(TAG, "BluetoothAdapter close");
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;

        try {
            context.unregisterReceiver(bondStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The write is deferred 50 ms on the handler rather than issued at once; the value is logged
     * as spaced hex, e.g. {0x01, (byte)0xA0} as " 01 A0".
     */
    void enqueueWrite(final BluetoothGattCharacteristic characteristic, final byte[] value) {

        if (bluetoothAdapter == null || bluetoothGatt == null) {
            logger.logInfo(TAG, "BluetoothAdapter not initialized_ERROR");
            return;
        }
        // Log
        FileLogger.getInstance().verbose("BTLog", "[S] : "+ bytesToHex(value, value.length));
        handler.postDelayed(
                () -> writeCharacteristicValue(characteristic, value),50
        );
    }

    /**
     * First drops this address from the pairing-key map stored as JSON in preferences, e.g.
     * {"A":"k1","B":"k2"} minus "A" leaves {"B":"k2"}, then calls the hidden removeBond method by
     * reflection. Any exception is logged and skips whatever steps remain.
     */
    private void removeBond(BluetoothDevice bd) {
        try {
            String prefBonded = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_BONDED_PAIRING_KEY", "");
            if (prefBonded.length() > 0) {
                final Type type = new TypeToken<HashMap<String, String>>() {}.getType();
                final HashMap<String, String> paringKeys = new Gson().fromJson(prefBonded, type);
                paringKeys.remove(bd.getAddress());
                PrefsHelper.getInstance(context).put("PREF_KEY_BONDED_PAIRING_KEY", new Gson().toJson(paringKeys));
            }

            @SuppressLint("PrivateApi")
            Method m = bd.getClass().getMethod("removeBond", (Class[])null);
            m.invoke(bd, (Object[])null);
        } catch (Exception e) {
            logger.logError(TAG, e.getMessage());
        }
    }

  private void discoverServices() {
        if (bluetoothGatt != null)
            bluetoothGatt.discoverServices();
    }

    /**
     * Formats the first length bytes as two-digit uppercase hex, each preceded by a space; length
     * must not exceed bytes.length.
     */
    @SuppressLint("DefaultLocale")
    public static String bytesToHex(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Integer.toHexString sign-extends negative bytes, e.g. (byte)0xF3 gives "fffffff3",
            // so only the last two characters are kept.
            StringBuilder hex = new StringBuilder(Integer.toHexString(bytes[i]));
            if (hex.length() >= 2) {
                hex = new StringBuilder(hex.substring(hex.length() - 2));
            } else {
                // Pads a single digit, e.g. 0x05 gives "5" and becomes "05"; toHexString never
                // returns an empty string, so at most one zero is added.
                for (int j = 0; j < 2 - hex.length(); j++) {
                    hex.insert(0, "0");
                }
            }
            sb.append(" ").append(hex);
        }
        return sb.toString().toUpperCase();
    }


    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the manager, and that thread must have one.
     */
    private Handler handler = new Handler();
    private final BluetoothGattCallback gattCallback;
    {
        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
                logger.logInfo(TAG, "onConnectionStateChange status = " + status + " newState = " + newState);
                logger.logError(TAG, "gatt.getDevice().getName() = " + gatt.getDevice().getName());
                logger.logError(TAG, "gatt.getDevice().getBondState() = " + gatt.getDevice().getBondState());

                // Branches on bond state. Bonded: discovery is scheduled on connect and every
                // change is forwarded. Bonding: pending discovery is cancelled and nothing is
                // forwarded. Otherwise: discovery is scheduled on connect, and other changes are
                // forwarded only when status is GATT_SUCCESS.
                int bondState = gatt.getDevice().getBondState();
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Delayed 1000 ms; a bonding or pairing event that arrives within that
                        // window cancels it through removeCallbacks.
                        handler.postDelayed(discoverServicesTask, 1000);
                    }
                    if (callback != null) {
                        callback.onConnectionStateChange(gatt, status, newState);
                    }
                } else if (bondState == BluetoothDevice.BOND_BONDING) {
                    handler.removeCallbacks(discoverServicesTask);
                } else {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        handler.postDelayed(discoverServicesTask, 1000);
                    } else {
                        if (status == BluetoothGatt.GATT_SUCCESS && callback != null) {
                            callback.onConnectionStateChange(gatt, status, newState);
                        }
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                logger.logInfo(TAG, "onServicesDiscovered status = " + status);
                // Characteristics are looked up only on success, but the listener hears about
                // every discovery result, failed or not.
                if (status == BluetoothGatt.GATT_SUCCESS){
                    findCharacteristics();
                }
                if (callback != null) {
                    logger.logError(TAG, "onServiceDiscovered ::: deviceName = " + gatt.getDevice().getName());
                    callback.onServicesDiscovered(gatt, status);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (callback != null) {
                    callback.onCharacteristicRead(gatt, characteristic, status);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (callback != null) {
                    callback.onCharacteristicWrite(gatt, characteristic, status);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                if (callback != null) {
                    callback.onCharacteristicChanged(gatt, characteristic);
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                logger.logInfo(TAG, "onDescriptorWrite");
                if (callback != null) {
                    logger.logError(TAG, "onDescriptorWrite ::: deviceName = " + gatt.getDevice().getName());
                    callback.onDescriptorWrite(gatt, descriptor, status);
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // Logs the descriptor value as hex when a descriptor is present; the super call is
                // the default no-op.
                String value = descriptor != null ? ":" + bytesToHex(descriptor.getValue(), descriptor.getValue().length) : "";
                logger.logInfo(TAG, "onDescriptorRead" + value);
                super.onDescriptorRead(gatt, descriptor, status);
            }
        };
    }

    /**
     * Uses write-without-response; any exception is printed and swallowed, so a failed write,
     * including one on a GATT closed during the 50 ms delay, shows only in logs.
     */
    private void writeCharacteristicValue(
            final BluetoothGattCharacteristic characteristic, byte[] value) {
        try {
            characteristic.setValue(value);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            bluetoothGatt.writeCharacteristic(characteristic);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    // Characteristic change
    private void enableNotification(
            final BluetoothGattCharacteristic characteristic, final boolean enable) {

        // Enabling takes both the local setCharacteristicNotification call and a write of the
        // matching value to the 0x2902 configuration descriptor on the device; disabling undoes
        // both.
        logger.logInfo(TAG, "setCharacteristicNotification");
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            logger.logInfo(TAG, "BluetoothAdapter not initialized_ERROR");
            return;
        }
        logger.logInfo(TAG, "BluetoothAdapter setCharacteristicNotification");
        bluetoothGatt.setCharacteristicNotification(characteristic, enable);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        );
        descriptor.setValue(enable
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // Completes asynchronously; the result comes back through onDescriptorWrite and is
        // forwarded to the listener.
        bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Accepts a name that begins with exactly three letters, five digits and two letters:
     * "ABC12345DE-x" is cut to its first 10 characters and matches, while a null name becomes ""
     * and fails.
     */
    private boolean isDanaDevice(BluetoothDevice device) {
        boolean discovered = false;
        if (device != null) {
            String deviceName = device.getName();
            deviceName = deviceName == null ? "" : deviceName;
            String boardName = deviceName.length() > 10 ? deviceName.substring(0, 10) : deviceName;

            Pattern pattern = Pattern.compile("^([a-zA-Z]{3})([0-9]{5})([a-zA-Z]{2})$");
            Matcher matcher = pattern.matcher(boardName);
            discovered = matcher.matches();
        }
        return discovered;
    }

    /**
     * Filters the adapter's bonded devices through isDanaDevice; returns an empty list when the
     * adapter is null.
     */
    ArrayList<BluetoothDevice> getBondedDanaDevices() {
        ArrayList<BluetoothDevice> bondedDeviceList = new ArrayList<>();
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> badDevices = bluetoothAdapter.getBondedDevices();

            logger.logWarning(TAG, "pairDevice size = " + badDevices.size());


            for (BluetoothDevice bd : badDevices) {
                logger.logWarning(TAG, "bondedDeviceList ::: device.getName = " + bd.getName());
                if (isDanaDevice(bd)) {
                    bondedDeviceList.add(bd);
                }
            }
        }
        return bondedDeviceList;
    }


    /**
     * One shared task object, so the reference posted with postDelayed is the same one later
     * cancelled with removeCallbacks.
     */
    Runnable discoverServicesTask = this::discoverServices;

    /**
     * Registered in connect() and unregistered in close().
     */
    BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                // BOND_NONE is ignored and BOND_BONDING cancels the delayed discovery; any other
                // value, including BOND_BONDED or a missing extra defaulted to ERROR, starts
                // discovery at once.
                switch (state) {
                    case BluetoothDevice.BOND_NONE:
                        return;
                    case BluetoothDevice.BOND_BONDING:
                        handler.removeCallbacks(discoverServicesTask);
                        break;
                    default:
                        if (bluetoothGatt != null) {
                            bluetoothGatt.discoverServices();
                        }
                        break;
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                handler.removeCallbacks(discoverServicesTask);
            }
        }
    };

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
     * Scans every characteristic of every service; when a UUID occurs more than once the last
     * match wins, and notifications are enabled for each notify match.
     */
    private void findCharacteristics() {
        List<BluetoothGattService> gattServices = getSupportedGattServices();
        if (gattServices == null) {
            return;
        }
        for (BluetoothGattService gattService : gattServices) {
            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {

                final String characteristicUuid = gattCharacteristic.getUuid().toString();
                if (notifyCharacteristicUuid.equals(characteristicUuid)) {
                    notifyCharacteristic = gattCharacteristic;
                    logger.logError(TAG, "setCharacteristicNotification");
                    enableNotification(notifyCharacteristic, true);
                }
                if (writeCharacteristicUuid.equals(characteristicUuid)) {
                    writeCharacteristic = gattCharacteristic;
                }
            }
        }
    }


    BluetoothDevice getDevice() {
        return bluetoothDevice;
    }

    /**
     * Falls back to a new characteristic built from the write UUID when discovery has found none;
     * that object belongs to no discovered service.
     */
    BluetoothGattCharacteristic getWriteCharacteristic() {
        if (writeCharacteristic == null) {
            writeCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(writeCharacteristicUuid), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
        }
        return writeCharacteristic;
    }

    String getDeviceName() {
        return deviceName;
    }

    /**
     * True only when deviceId equals the address of a bonded device whose name also passes
     * isDanaDevice; a null or empty id returns false.
     */
    boolean isBondedDevice(String deviceId) {
        if (deviceId == null || deviceId.length() == 0
        ) {
            return false;
        }

        ArrayList<BluetoothDevice> bondedDevices = getBondedDanaDevices();

        if(bondedDevices.size() == 0)
            return false;

        // bonding
        boolean isBonded = false;
        for(BluetoothDevice galaxyBond : bondedDevices){
            logger.logError(TAG, "bonedDevice Name = " + galaxyBond.getName());
            if(galaxyBond.getAddress().equals(deviceId)){
                logger.logError(TAG, "address same device");
                isBonded = true;
                break;
            }
        }
        return isBonded;

    }
}
