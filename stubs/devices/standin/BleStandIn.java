/*
 * The part that the Bluetooth LE device stand-ins (PumpStandIn, CgmSensorStandIn) share, under Robolectric, the app's
 * host: the device in the app's LE scan under its name, and, when the app connects, service fff0 with a write and a
 * notify characteristic (the notify one with its 0x2902 descriptor). Each value the app writes goes to received();
 * notifyFrame() sends a frame to the app.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.UUID;

public abstract class BleStandIn {
    public final String name;
    public final BluetoothDevice device;

    final Handler handler = new Handler(Looper.getMainLooper());
    BluetoothGatt gatt;
    private final String writeId, notifyId;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private long sendAt;

    /** writeId and notifyId are the characteristics' 16-bit ids, such as "fff2"; a device without advertising is
     * not in the LE scan. */
    BleStandIn(String name, String address, byte[] advertising, int rssi, String writeId, String notifyId) {
        this.name = name;
        this.writeId = writeId;
        this.notifyId = notifyId;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        if (advertising != null) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertising), rssi, 0));
        }
    }

    /** A value that the app wrote. */
    abstract void received(byte[] value);

    void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                received(characteristic.getValue());
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The write characteristic comes first: the host answers the descriptor write at once, and the app's first
        // write must find it.
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid(writeId),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(uuid(notifyId), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        handler.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    /** The frame goes out 20 ms after the one before, cut into notifications of 20 bytes, while the app is connected. */
    void notifyFrame(byte[] frame) {
        sendAt = Math.max(SystemClock.uptimeMillis(), sendAt) + 20;
        handler.postAtTime(() -> {
            for (int i = 0; i < frame.length && gatt != null && shadowOf(gatt).isConnected(); i += 20) {
                notify.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
                app.onCharacteristicChanged(gatt, notify);
            }
        }, sendAt);
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }
}
