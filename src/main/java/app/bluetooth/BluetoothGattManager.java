/*
 * Holds one Android BLE GATT client connection to a device chosen by address and reports its
 * progress to registered CommListener objects as small integers. connect sets state 1 and then
 * opens or reuses a BluetoothGatt that uses the inner gattCallback. Once the link is up, that
 * callback starts service discovery, enables notifications on one fixed characteristic and reports
 * state 2; a dropped link reports 0. Every state change passes through notifyConnectionState,
 * which stores the value that getConnectionState and isConnected read. Listeners must be added
 * before connect to see state 1.
 */
package app.bluetooth;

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
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

public class BluetoothGattManager {
    private final String logTag = BluetoothGattManager.class.getSimpleName();
    /**
     * Shared instance created lazily by getInstance; the public constructor can still create
     * further, independent managers.
     */
    private static BluetoothGattManager instance = null;
    private Handler handler = null;
    private Context context = null;

    private ArrayList<CommListener> listeners = null;

    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice bluetoothDevice = null;

    private String deviceAddress = null;
    private String deviceName = null;

    private BluetoothGatt bluetoothGatt = null;
    private BluetoothGattCallback gattCallbackOverride = null;


    private int connectionState = 0;
     private int retryCount = 0;

    public BluetoothGattManager(Context context) {
        handler = new Handler();
        this.context = context;

        initialize();
    }

    /**
     * The context given on the first call is the one kept; contexts passed on later calls are
     * ignored because the instance already exists.
     */
    public static BluetoothGattManager getInstance(Context context) {
        if(instance == null) {
            instance = new BluetoothGattManager(context);
        }

        return instance;
    }

    /**
     * Looks up the system BluetoothManager only once but re-reads its adapter on each call;
     * returns false if either is missing, which connect treats as a reason to abort.
     */
    private boolean initialize() {
        Log.i(logTag, "initialize xDrip Util");

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager == null) {
                Log.e(logTag, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(logTag, "Unable to initialize BluetoothManager.");
            return false;
        }


        return true;
    }

    /**
     * Stores the new state before notifying, so a listener that calls getConnectionState or
     * isConnected sees the value being delivered.
     */
    private void notifyConnectionState(int state) {
        Log.i(logTag, "sendChangeConnectStatus status ::: " + state);

        connectionState = state;

        CommListener listener;

        if(listeners != null) {
            int i = listeners.size() - 1;
            int n = listeners.size();

            // walk from the end so failing listeners can be removed in place
            for(int count = 0; count < n; count++, --i) {
                listener = listeners.get(i);

                try {
                    listener.onStatusChanged(connectionState);
                } catch (Exception e) {
                    // Removing index i only shifts entries that were already notified: with three
                    // listeners i runs 2, 1, 0, and if index 1 throws, the old index 2 moves to 1
                    // but has already been called.
                    listeners.remove(i);
                }
            }
        }
    }

    public void addCommListener(CommListener l) {
        Log.i(logTag, "addCommListener l = " + l);

        // The list is created on first registration; until then notifyConnectionState notifies no
        // one.
        if(listeners == null) {
            listeners = new ArrayList<CommListener>();
        }

        // Duplicates are judged by equals, so registering the same listener twice still gives one
        // call per change.
        if(!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public boolean connect(final String address) {
        Log.i(logTag, "connect address::: " + address);

        // State 1 is sent before any check, so listeners see it even when the method returns false
        // below, and the state then stays at 1.
        notifyConnectionState(1);

        // If initialize failed in the constructor, it is tried once more here.
        if (bluetoothAdapter == null && !initialize()) {
            return false;
        }

        if (address == null || address.equals("")) {
            Log.i(logTag, "unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress)
                && bluetoothGatt != null) {
            Log.i(logTag, "Trying to use an existing mBluetoothGatt for connection.");
            // Reuse needs both the same address and an existing BluetoothGatt; the boolean from
            // connect() is passed back as is, and the state change still arrives later through
            // gattCallback.
            if (bluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.i(logTag, "Device not found. Unable to connect");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.

        if (bluetoothGatt != null) {
            // The previous client is closed so only one BluetoothGatt is held before it is
            // replaced on the next line.
            bluetoothGatt.close();
        }
        // Returning true below only means the request was issued; connection progress comes in
        // through gattCallback.
        bluetoothGatt = device.connectGatt(this.context, false, gattCallback);
        Log.i(logTag, "Trying to create a new connection");
        bluetoothDevice = device;
        deviceAddress = address;
        this.deviceName = device.getName();

        return true;

    }

    public void disconnect() {
        Log.i(logTag, "disconnect ::: ");
        // Only acts in state 2, so nothing is sent in states 0 or 1. The resulting state 0 is
        // reported by onConnectionStateChange, not here.
        if (!isConnected()) return;
        bluetoothGatt.disconnect();
    }

    public int getConnectionState() {
        return this.connectionState;
    }

    public boolean isConnected() {
        return this.connectionState == 2;
    }

    public void removeCommListener(CommListener l) {
        Log.i(logTag, "removeCommListener l = " + l);

        if(listeners != null) {
            listeners.remove(l);
        }
    }

    // Implements callback methods for Gatt
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.i(logTag, "onCharacteristicChanged");
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] data = characteristic.getValue();
            Log.i(logTag, "onCharacteristicChanged ::: Data = " + data);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i(logTag, "onCharacteristicRead ::: " + characteristic);
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i(logTag, "onCharacteristicWrite ::: " + characteristic);
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.i(logTag, "onConnectionStateChange ::: Status = " + newState);

            // Connecting is not reported here; state 2 is sent only from onServicesDiscovered. The
            // call uses the bluetoothGatt field rather than the gatt argument.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifyConnectionState(0);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(logTag, "onServicesDiscovered");
            // On a failed discovery no state is sent, so listeners stay at 1.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattCharacteristic characteristic;
                BluetoothGattService service = bluetoothGatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
                if(service != null) {
                    characteristic = service.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                    if(characteristic != null) {
                        int charaProp = characteristic.getProperties();
                        // PROPERTY_NOTIFY is a single bit flag, so the mask tests only that bit of
                        // the characteristic's properties.
                        if((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            // This enables local delivery of changes to onCharacteristicChanged;
                            // no descriptor is written here.
                            bluetoothGatt.setCharacteristicNotification(characteristic, true);
                        } else {
                            Log.e(logTag, "Characterisitc " + characteristic.getUuid() + "doesnt have notify properties");
                        }
                    } else {
                        Log.e(logTag, "Characteristic 0000ffe1-0000-1000-8000-00805f9b34fb not found");
                    }
                } else {
                    Log.e(logTag, "Service 0000ffe1-0000-1000-8000-00805f9b34fb not found");
                }

                // Reached after any successful discovery, whether or not the service and
                // characteristic were found or notifications were enabled.
                notifyConnectionState(2);

            }
        }
    };

    /**
     * Receives the integer states 0, 1 and 2 used above; a listener whose call throws is removed
     * from the list.
     */
    public interface CommListener {
        public void onStatusChanged(int state);
    }
}
