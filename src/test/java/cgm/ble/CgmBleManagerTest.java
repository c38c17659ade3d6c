package cgm.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage2.DeviceDataStore;
import record.CalDataRecord;
import record.DataRecord;

/**
 * The CGM link as the sensor drives it: the handshake and sync frames arrive on the notify
 * characteristic, the records are stored, and the calibration pass runs over them.
 */
@RunWith(RobolectricTestRunner.class)
public class CgmBleManagerTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    private Application app;
    private CgmBleManager manager;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private final List<Integer> states = new ArrayList<>();
    private final List<Integer> rawCounts = new ArrayList<>();
    private final List<Float> glucose = new ArrayList<>();
    private int skipped = 0;
    private long firstRecordTime;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The manager is a process-wide singleton; each test starts from a fresh one.
        Field instance = CgmBleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = CgmBleManager.getInstance(app);
        manager.addStateListener(states::add);
        manager.addRawCountListener(rawCounts::add);
        manager.addGlucoseListener((count, time, value) -> glucose.add(value));
        manager.addCalibrationListener(() -> skipped++);

        Calendar t = Calendar.getInstance();
        t.set(Calendar.SECOND, 0);
        t.set(Calendar.MILLISECOND, 0);
        firstRecordTime = t.getTimeInMillis() + 60000L;
    }

    private void connect() {
        BluetoothDevice device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("CGM0123456");
        assertTrue(manager.connect(ADDRESS));
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** One notification from the sensor; the last byte is the sum of the others. */
    private void receive(int... body) {
        byte[] frame = new byte[body.length + 1];
        for (int i = 0; i < body.length; i++) {
            frame[i] = (byte) body[i];
            frame[body.length] += (byte) body[i];
        }
        notify.setValue(frame);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    /** Record n five minutes apart: Iw 30.0, Ib 5.0, 21.5 degrees, battery 90. */
    private void receiveRecord(int n) {
        Calendar t = Calendar.getInstance();
        t.setTimeInMillis(firstRecordTime + n * 300000L);
        receive(0x47, n >> 8, n & 0xFF, t.get(Calendar.YEAR) - 2000, t.get(Calendar.MONTH) + 1, t.get(Calendar.DAY_OF_MONTH),
                t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE), 0x01, 0x2C, 0x00, 0x32, 0x95, 90);
    }

    /** Handshake, then records 0..2 and the end marker; then waits for the calibration pass. */
    private void syncThreeRecords() throws InterruptedException {
        connect();
        receive(0x54, 0x00);
        receiveRecord(0);
        receive(0x48, 'C', 'G', 'M', '0', '1', '2', '3', '4', '5', '6');
        assertEquals(2, manager.getConnectionState());
        for (int n = 0; n < 3; n++) {
            receiveRecord(n);
        }
        receive(0x47, 0xFF, 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        for (int i = 0; i < 100 && glucose.isEmpty() && skipped == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void sensorRecordsAreDecodedAndStoredAndWithoutReferenceCalibrationIsSkipped() throws Exception {
        syncThreeRecords();

        assertEquals(1, (int) states.get(0));
        assertEquals(3, (int) rawCounts.get(0));
        DataRecord latest = new DeviceDataStore(app).getLatestRawData(ADDRESS);
        assertEquals(2, latest.getDataNo());
        assertEquals(firstRecordTime + 600000L, latest.getTime());
        assertEquals(30.0f, latest.getWorkingCurrent(), 0.001f);
        assertEquals(5.0f, latest.getBlankCurrent(), 0.001f);
        assertEquals(21.5f, latest.getTemperature(), 0.001f);
        assertEquals(1, skipped);
        assertTrue(glucose.isEmpty());
        assertNull(manager.getLatestCalibration());
    }

    @Test
    public void recordsAreCalibratedAgainstTheReferenceStepByStep() throws Exception {
        assertTrue(manager.recordGlucoseMgdl(180));
        syncThreeRecords();

        assertEquals(0, skipped);
        assertEquals(1, glucose.size());
        // The first step anchors the result to the reference (180 mg/dL = 10 mmol/L); the state
        // carried in the stored rows takes the later ones through steps 2 and 3.
        DeviceDataStore db = new DeviceDataStore(app);
        assertEquals(10.0f, db.getCalDataByDataNo(ADDRESS, 0).getValue(), 0.001f);
        CalDataRecord latest = manager.getLatestCalibration();
        assertEquals(4, latest.getStatus());
        assertEquals(10.0f, latest.getValue(), 0.5f);
        assertEquals(latest.getValue(), glucose.get(0), 0.001f);
    }
}
