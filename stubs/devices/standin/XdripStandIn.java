/*
 * Stand-in for the xDrip bridge (a Bluetooth LE device; it can't be had), under Robolectric, the app's host. Made
 * with install(), it shows up in the app's LE scan under a name that holds "xDrip", with the advertising flags. When
 * the app connects it offers the bridge's service ffe0 with its notify characteristic ffe1; the app reads nothing
 * from it, so it sends nothing.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XdripStandIn {
    public final String name = "xDrip-1A2B";
    public final BluetoothDevice device;

    private XdripStandIn(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ));
            shadowOf(gatt).addDiscoverableService(service);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -65, 0));
    }

    /** A bridge in range. Needs Bluetooth on (AppDriver.launch()). */
    public static XdripStandIn install() {
        return new XdripStandIn("00:11:22:33:44:77");
    }
}
