/*
 * Lists nearby Bluetooth LE devices found by a scan and returns the one the user taps. On API 21
 * and later the scan runs through BluetoothLeScanner, and below that through the older
 * BluetoothAdapter callback. Both paths feed addDevice, which posts each new named device onto the
 * UI thread into the devices list that DeviceAdapter draws. Scanning starts in onShow and onResume
 * and stops in onPause and when a transition is created. Tapping a row sends a DeviceSelection to
 * resultListener and then closes the screen through handleBack, which retries through the
 * navigator until removal succeeds.
 */
package app.settings;

import android.animation.Animator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.chain.R;

import java.util.ArrayList;

import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.theme.ThemeColors;
import util.AddressUtils;
import util.DrawableUtils;

public class DeviceScanView extends TitleBarScreen implements View.OnClickListener {
    private String tag = DeviceScanView.class.getSimpleName();

    private ScreenNavigator presenter = null;
    private View rootView = null;
    private DeviceAdapter adapter = null;
    private ListView listView = null;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Guard read and set by handleBack so only one removal loop runs; onShow clears it.
     */
    private boolean scanning = false;
    private BluetoothLeScanner leScanner;
    /**
     * Entries backing DeviceAdapter; addDevice appends to it only from tasks posted to this view.
     */
    private ArrayList<DeviceEntry> devices;

    public DeviceScanView(BaseActivity activity, ScreenNavigator p) {
        super(activity);
        presenter = p;
        View view = View.inflate(activity, R.layout.layout_device_list, null);
        this.addView(view, new FrameLayout.LayoutParams(-1, -1));
        rootView = view.findViewById(R.id.lay_rootview);
        rootView.setSoundEffectsEnabled(false);
        rootView.setOnClickListener(this);

        setTitle(R.string.str_006);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);

        listView = (ListView) findViewById(R.id.listview);
        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);

        BluetoothManager bleManager = (BluetoothManager) context.getSystemService(context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bleManager.getAdapter();
        // The LE scanner exists only from API 21, and startScan and stopScan use it under the same
        // check, so below that version it stays null without being touched.
        if (Build.VERSION.SDK_INT >= 21) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        devices = new ArrayList<DeviceEntry>();
        listView.setEmptyView(findViewById(R.id.lay_nodata));
    }

    private void addDevice(BluetoothDevice device) {
        // Devices with a null or empty name are dropped, so each entry has a non-empty name when
        // added.
        if (device == null || device.getName() == null || device.getName().equals("")) {
            return;
        }
        final DeviceEntry entry = new DeviceEntry(device, true);
        // The list update and adapter refresh are posted to this view's queue so they run on the
        // UI thread, whichever thread delivered the scan result.
        post(new Runnable() {
            @Override
            public void run() {
                // Duplicates are rejected through DeviceEntry.equals, which compares addresses.
                // Every entry here has isNew set to true, so a device that appears again in later
                // scan results is listed once.
                if (devices.contains(entry)) {
                    return;
                }
                devices.add(entry);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void handleBack() {
        if (!scanning) {
            scanning = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (!presenter.removeVisibleView()) {
                        postDelayed(this, 100);
                    }
                }
            });
        }
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord scanRecord = result.getScanRecord();
            byte[] bytes = scanRecord.getBytes();
            String name = result.getDevice().getName();
            if (name != null) {
                if (name.contains("xDrip")) {
                    addDevice(result.getDevice());
                }
            }
        }
    };

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            addDevice(device);
        }
    };


    /**
     * Both branches pass the same callback object to start and stop, because the platform matches
     * the running scan to stop by its callback.
     */
    private void startScan() {
        if (Build.VERSION.SDK_INT >= 21) {
            leScanner.startScan(scanCallback);
        } else {
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    private void stopScan() {
        if (Build.VERSION.SDK_INT >= 21) {
            leScanner.stopScan(scanCallback);
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    @Override
    public void onShow() {
        applyTheme();
        scanning = false;
        // Each show starts from an empty list and a fresh scan; the adapter is notified at once so
        // that stale rows disappear.
        devices.clear();
        adapter.notifyDataSetChanged();
        startScan();
    }

    @Override
    public boolean onBackPressed() {
        handleBack();
        return true;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.img_titlebase_left) {
            handleBack();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopScan();
    }

    @Override
    public void onResume() {
        super.onResume();
        startScan();
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
    }

    @Override
    public Animator createDefaultTransition(final BaseScreen.ResultCallback callback, final BaseScreen targetView) {
        // Stopping here ends the scan as soon as a transition away begins, rather than waiting for
        // onPause.
        stopScan();
        return super.createDefaultTransition(callback, targetView);
    }

    class DeviceAdapter extends BaseAdapter {
        /**
         * Out-of-range positions return null instead of throwing, and bind then ignores the null.
         */
        public DeviceEntry getItem(int position) {
            try {
                return devices.get(position);
            } catch (Exception e) {
                return null;
            }
        }

        public int getCount() {
            try {
                return devices.size();
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Every row reports id 0, so ids don't identify devices.
         */
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Rows are recycled: a new view gets a DeviceItemHolder stored in its tag, and a reused
         * view has its holder fetched back and rebound to the new position.
         */
        public View getView(int position, View view, ViewGroup viewGroup) {
            DeviceItemHolder h;
            if (view == null) {
                view = View.inflate(context, R.layout.layout_device_list_item, null);
                h = new DeviceItemHolder(view);
                view.setTag(h);
            } else {
                h = (DeviceItemHolder) view.getTag();
            }
            h.bind(position, getItem(position));
            return view;
        }

        private class DeviceItemHolder implements View.OnClickListener {
            private TextView titleView, subtitleView;
            private DeviceEntry boundDevice = null;

            public DeviceItemHolder(View view) {
                titleView = (TextView) view.findViewById(R.id.txt_title);
                subtitleView = (TextView) view.findViewById(R.id.txt_subtitle);
                view.setOnClickListener(this);
                subtitleView.setTextColor(Color.parseColor(ThemeColors.getInstance(context).subTextColor));
                DrawableUtils.applyPressedColor(view, Color.WHITE);
            }

            public void bind(int position, DeviceEntry item) {
                if (item == null) {
                    return;
                }
                try {
                    String name = item.device.getName();
                    if (name == null || name.equals("")) {
                        // Missing names fall back to a string resource, and long names are cut to
                        // their first 10 characters; for example, "xDrip-ABCDEFG" (13 characters)
                        // shows as "xDrip-ABCD".
                        name = getResources().getString(R.string.str_007);
                    } else if (name.length() > 10) {
                        name = name.substring(0, 10);
                    }
                    titleView.setText(name);
                    subtitleView.setText("");
                    // Remembered so that onClick knows which device this recycled row currently
                    // shows.
                    boundDevice = item;
                } catch (Exception e2) {
                }
            }

            @Override
            public void onClick(View v) {
                try {
                    // The entry's isNew flag becomes the selection's autoConnect value, and the
                    // screen closes after the result is sent. Any exception thrown on the way is
                    // caught and printed, which skips handleBack.
                    if (resultListener != null) {
                        resultListener.onResult(new DeviceSelection(true, boundDevice.device, boundDevice.isNew));
                    }
                    handleBack();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }
    }

    private class DeviceEntry {
        private BluetoothDevice device;
        private boolean isNew;

        public DeviceEntry(BluetoothDevice device, boolean isNew) {
            this.device = device;
            this.isNew = isNew;
        }

        /**
         * Equality needs both devices to be non-null, the isNew flags to be equal and the
         * addresses to match as judged by AddressUtils.isEqual.
         */
        @Override
        public boolean equals(Object o) {
            if (device == null || o == null || !(o instanceof DeviceEntry)) {
                return false;
            }
            DeviceEntry e = (DeviceEntry) o;
            if (e.device == null || this.isNew != e.isNew) {
                return false;
            }

            return AddressUtils.isEqual(device.getAddress(), e.device.getAddress());
        }
    }

    /**
     * Result handed to resultListener when a row is tapped; getDevice returns the chosen device.
     */
    public static class DeviceSelection {
        private boolean selected;
        private BluetoothDevice device;
        private boolean autoConnect;

        public DeviceSelection(boolean selected, BluetoothDevice device, boolean autoConnect) {
            this.selected = selected;
            this.device = device;
            this.autoConnect = autoConnect;
        }

        public BluetoothDevice getDevice() {
            return device;
        }
    }
}
