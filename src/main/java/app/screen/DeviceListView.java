/*
 * Shows a screen that gathers nearby Bluetooth devices into a list and reports the one the user
 * taps. The constructor builds the view and adapter and creates one LE callback chosen by API
 * level. onShow clears the list, feeds bonded devices in, then startScan runs LE scanning
 * alongside classic discovery, which the discovery receiver restarts 150 ms after each finished
 * round. Rows live in the devices list, which the adapter reads and UI-thread posts extend, with
 * duplicates rejected through FoundDevice.equals. onPause and transitions stop both scans, and a
 * tap or back press hands off to closeWhenReady.
 */
package app.screen;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.location.LocationManagerCompat;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.chain.R;
import app.theme.LocaleUtil;
import app.theme.ThemeColors;
import popup.DoneDialog;
import util.AddressUtils;
import util.DrawableUtils;

import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Lists nearby Bluetooth devices from three sources: bonded devices (added in onShow), LE scan
 * results, and classic discovery results. Each source passes its own name filter before a row is
 * added.
 */
@SuppressLint("NewApi")
public class DeviceListView extends TitleBarScreen implements View.OnClickListener {

    private DeviceListAdapter adapter;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private ScanCallback leScanCallback;
    private BluetoothAdapter.LeScanCallback legacyScanCallback;
    /**
     * Set by closeWhenReady so a single close poll runs at a time; onShow clears it.
     */
    private boolean closePending = false;
    private ScreenNavigator host;
    /**
     * Backing list for the adapter; rows are appended only from runOnUiThread posts, and onShow
     * empties it.
     */
    private ArrayList<FoundDevice> devices = new ArrayList<>();
    /**
     * Registered on every startDiscovery call and unregistered by stopDiscovery, so the same
     * instance must be used for both.
     */
    private final BroadcastReceiver discoveryReceiver;
    /**
     * Kept as a field so stopDiscovery can cancel a pending restart with removeCallbacks.
     */
    private final Runnable startDiscoveryTask;

    /**
     * Result handed to resultListener when a row is tapped. The no-arg form has selected false and
     * a null device.
     */
    public static class DeviceSelection {
        private boolean selected = false;
        private BluetoothDevice device;
        private boolean leScanResult;

        public DeviceSelection() {
            this.selected = false;
        }

        /**
         * Only the row tap handler builds this form, always with selected true.
         */
        DeviceSelection(boolean selected, BluetoothDevice device, boolean leScanResult) {
            this.selected = selected;
            this.device = device;
            this.leScanResult = leScanResult;
        }

        public boolean isSelected() {
            return selected;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public boolean isLeScan() {
            return leScanResult;
        }
    }

    /**
     * Shaped like the dialog callback so onLocationDisabled can pass it as a lambda; it just
     * launches the system location settings screen.
     */
    private void openLocationSettings(int requestCode, Object data) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }

    public DeviceListView(final BaseActivity activity, ScreenNavigator host) {
        super(activity);
        // Bonded devices are skipped on ACTION_FOUND because onShow already adds them through
        // onClassicDeviceFound.
        discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        onClassicDeviceFound(device);
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // A classic discovery round ends by itself, so the receiver is unregistered
                    // and a new round is scheduled 150 ms later. This keeps discovery cycling
                    // until stopScan's stopDiscovery removes the pending task.
                    stopDiscovery();
                    postDelayed(startDiscoveryTask, 150L);
                }
            }
        };
        startDiscoveryTask = new Runnable() {
            @Override
            public void run() {
                startDiscovery();
            }
        };
        this.host = host;
        View view = View.inflate(activity, R.layout.layout_device_list, null);
        // -1 is MATCH_PARENT, so the inflated layout fills this screen in both directions.
        addView(view, new FrameLayout.LayoutParams(-1, -1));
        View rootView = view.findViewById(R.id.lay_rootview);
        rootView.setSoundEffectsEnabled(false);
        // The clickable root takes taps so they do not fall through to views beneath; onClick does
        // nothing for its id.
        rootView.setOnClickListener(this);

        setTitle(R.string.str_006);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);

        ListView listview = (ListView) findViewById(R.id.listview);

        adapter = new DeviceListAdapter();
        listview.setAdapter(adapter);
        int i = Build.VERSION.SDK_INT;
        // The string is the value of Context.BLUETOOTH_SERVICE.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService("bluetooth");
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // The BluetoothLeScanner API exists from API 21; below that the adapter's own startLeScan
        // is used with legacyScanCallback.
        if (i >= 21) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        // The ListView shows lay_nodata whenever devices is empty.
        listview.setEmptyView(findViewById(R.id.lay_nodata));
        if (i >= 21) {
            leScanCallback = new ScanCallback(){

                @Override
                public void onScanResult(int n, ScanResult scanResult) {
                    // The callback type is ignored; only the device is passed on to the LE filter.
                    addLeDevice(scanResult.getDevice());
                }
            };
        } else {
            // onLeScan drops the RSSI and scan record, so both callback paths end in addLeDevice.
            legacyScanCallback = (device, n, data) -> onLeScan(device, n, data);
        }
    }

    /**
     * Filters LE results: a device with a null or empty name is dropped, and the name must pass
     * LocaleUtil.isDeviceName. Duplicates are judged by FoundDevice.equals, which also compares
     * the leScan flag, so one address can appear once as an LE row and once as a classic row.
     */
    private void addLeDevice(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) return;
        if (bluetoothDevice.getName() == null || bluetoothDevice.getName().equals("")) return;
        FoundDevice foundDevice = new FoundDevice(bluetoothDevice, true);
        if (LocaleUtil.isDeviceName(bluetoothDevice.getName())) {
            if (!devices.contains(foundDevice)) {
                activity.runOnUiThread(() -> addLeDeviceItem(foundDevice));
            }
        }
    }

    /**
     * Classic and bonded devices must pass isTargetDevice. A device already listed has its
     * BluetoothDevice reference replaced in place and no second row is added; only new devices are
     * posted to the UI thread.
     */
    private void onClassicDeviceFound(BluetoothDevice device) {
        if (device == null) return;
        FoundDevice foundDevice = new FoundDevice(device, false);
        if (!isTargetDevice(device)) return;

        if (devices.contains(foundDevice)) {
            for (FoundDevice existing : devices) {
                if (existing.equals(foundDevice)) {
                    existing.device = device;
                }
            }
            return;
        }

        activity.runOnUiThread(() -> addClassicDeviceItem(foundDevice));
    }

    /**
     * closePending makes sure only one polling loop runs. The loop retries every 100 ms until
     * host.removeVisibleView() returns true. onShow clears the flag so the loop can run again on
     * the next visit.
     */
    private void closeWhenReady() {
        if (this.closePending) return;
        this.closePending = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (host.removeVisibleView()) return;
                postDelayed(this, 100L);
            }
        });
    }

    /**
     * A running discovery is cancelled first so startDiscovery begins a fresh round. Because the
     * receiver is registered on each call, stopDiscovery unregisters it before every restart that
     * ACTION_DISCOVERY_FINISHED schedules.
     */
    private void startDiscovery() {
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryReceiver, filter);
        bluetoothAdapter.startDiscovery();
    }

    /**
     * A device with no Bluetooth class, or any other class value, is not a target; a null name
     * becomes empty and never matches.
     */
    private boolean isTargetDevice(BluetoothDevice device) {
        boolean isTarget = false;
        // device class 1292 and a name of 3 letters, 5 digits and 2 letters
        if (device != null && device.getBluetoothClass() != null) {
            int deviceClass = device.getBluetoothClass().getDeviceClass();
            if (deviceClass == 1292) {
                String deviceName = device.getName();
                if (deviceName == null) deviceName = "";
                // The name is cut to its first 10 characters and the pattern needs exactly 10, so
                // "ABC12345DEXTRA" is tested as "ABC12345DE" and matches, while "AB12345DE" fails.
                String validName = (deviceName.length() > 10) ? deviceName.substring(0, 10) : deviceName;
                Pattern pattern = Pattern.compile("^([a-zA-Z]{3})([0-9]{5})([a-zA-Z]{2})$");
                isTarget = pattern.matcher(validName).matches();
            }
        }
        return isTarget;
    }

    /**
     * Runs on the UI thread through runOnUiThread, so the list change and the notify happen where
     * the ListView reads them.
     */
    private void addLeDeviceItem(FoundDevice device) {
        devices.add(device);
        adapter.notifyDataSetChanged();
    }

    private void addClassicDeviceItem(FoundDevice device) {
        devices.add(device);
        adapter.notifyDataSetChanged();
    }

    private void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        addLeDevice(device);
    }

    /**
     * Starts the LE scan and classic discovery. The API level check must stay in step with the
     * one in the constructor, which sets up only one of the two callbacks.
     */
    private void startScan() {
        // leScanner is looked up again here when the constructor's lookup gave null; if it is
        // still null no LE scan starts, but classic discovery still runs.
        if (Build.VERSION.SDK_INT >= 21) {
            if (leScanner == null) {
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
            if (leScanner != null) {
                leScanner.startScan(leScanCallback);
            }
        } else {
            bluetoothAdapter.startLeScan(legacyScanCallback);
        }
        startDiscovery();
    }

    /**
     * Mirrors startScan's API-level branch; called from onPause and before transitions.
     */
    private void stopScan() {
        if (Build.VERSION.SDK_INT >= 21) {
            if (leScanner != null) {
                leScanner.stopScan(leScanCallback);
            }
        } else {
            bluetoothAdapter.stopLeScan(legacyScanCallback);
        }
        stopDiscovery();
    }

    /**
     * Removing the pending restart first keeps a delayed startDiscoveryTask from registering the
     * receiver again after stopping. unregisterReceiver throws IllegalArgumentException when the
     * receiver is not registered, as when stopScan runs after ACTION_DISCOVERY_FINISHED already
     * unregistered it; the catch absorbs that.
     */
    private void stopDiscovery() {
        removeCallbacks(startDiscoveryTask);
        try {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            context.unregisterReceiver(discoveryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onShow() {
        // Resets the close guard and the list so each visit starts empty, then lists bonded
        // devices through the same classic filter before scanning begins.
        applyTheme();
        closePending = false;
        devices.clear();
        adapter.notifyDataSetChanged();

        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        if (bondedDevices.size() > 0) {
            for (BluetoothDevice device : bondedDevices) {
                onClassicDeviceFound(device);
            }
        }
        startScan();
    }

    @Override
    public boolean onBackPressed() {
        // Returning true marks the back press as handled here; the screen is closed through
        // closeWhenReady's polling.
        closeWhenReady();
        return true;
    }

    @Override
    public void onLocationDisabled() {
        // onResume calls this instead of starting the scan when location is off on API 28 and up;
        // the dialog's confirm action opens location settings.
        super.onLocationDisabled();

        DoneDialog.showWithCallback(activity, host,
                "",
                (requestCode, data) -> openLocationSettings(requestCode, data),
                null, context.getString(R.string.popup_content_location_on),
                context.getString(R.string.str_300));
    }

    class DeviceListAdapter extends BaseAdapter {

        @Override
        public FoundDevice getItem(int position) {
            // An out-of-range position returns null instead of throwing; bind ignores a null item.
            try {
                return devices.get(position);
            } catch (Exception exception) {
                return null;
            }

        }

        @Override
        public int getCount() {
            try {
                return devices.size();
            } catch (Exception exception) {
                return 0;
            }
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are found by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceViewHolder deviceViewHolder;
            View view;
            // A recycled row keeps its holder in the tag, so inflation, the click listener and
            // colours are set up once per row view.
            if (convertView == null) {
                view = View.inflate(context, R.layout.layout_device_list_item, null);
                deviceViewHolder = new DeviceViewHolder(view);
                view.setTag(deviceViewHolder);
            } else {
                deviceViewHolder = (DeviceViewHolder) convertView.getTag();
                view = convertView;
            }
            deviceViewHolder.bind(position, getItem(position));
            return view;
        }

        /**
         * One holder per row view; item is rebound on each getView, so a click reports whichever
         * device the row shows now.
         */
        private class DeviceViewHolder implements View.OnClickListener {

            private TextView nameView;
            private TextView subtitleView;
            private FoundDevice item = null;

            DeviceViewHolder(View view) {
                this.nameView = (TextView) view.findViewById(R.id.txt_title);
                this.subtitleView = (TextView) view.findViewById(R.id.txt_subtitle);
                view.setOnClickListener(this);
                this.subtitleView.setTextColor(Color.parseColor(ThemeColors.getInstance(context).subTextColor));
                DrawableUtils.applyPressedColor(view, Color.WHITE);
            }

            /**
             * Names longer than 10 characters are cut to 10, the same length isTargetDevice
             * matches on; a null or empty name shows str_007. The subtitle shows str_222 for LE
             * rows and str_223 for classic rows.
             */
            public void bind(int position, FoundDevice device) {
                if (device == null) return;
                try {
                    String name = device.device.getName();
                    if (name == null || name.equals("")) {
                        name = getResources().getString(R.string.str_007);
                    } else if (name.length() > 10) {
                        name = name.substring(0, 10);
                    }
                    this.nameView.setText(name);
                    this.subtitleView.setText(device.leScan ? R.string.str_222 : R.string.str_223);
                    this.item = device;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public void onClick(View view) {
                // Reports the bound device and its source flag, then closes. If no item has been
                // bound yet, the null item throws and the catch stops closeWhenReady from running.
                try {
                    if (resultListener != null) {
                        resultListener.onResult(new DeviceSelection(true, this.item.device, this.item.leScan));
                    }
                    closeWhenReady();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Pairs a device with the source that found it; devices.contains and the in-place update in
     * onClassicDeviceFound both rely on equals.
     */
    private class FoundDevice {
        private BluetoothDevice device;
        private boolean leScan;

        FoundDevice(BluetoothDevice device, boolean leScan) {
            this.device = device;
            this.leScan = leScan;
        }

        @Override
        public boolean equals(Object obj) {
            boolean equals = false;
            if (device != null && obj instanceof FoundDevice) {
                FoundDevice fd = (FoundDevice) obj;
                if (fd.device != null && leScan == fd.leScan) {
                    return AddressUtils.isEqual(device.getAddress(), fd.device.getAddress());
                }
            }
            return equals;
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
    }

    @Override
    public void onClick(View view) {
        // Only the title bar's left button closes the screen; root-view taps also arrive here and
        // do nothing.
        if (view.getId() == R.id.img_titlebase_left) {
            closeWhenReady();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops LE scanning and classic discovery while the screen is paused.
        stopScan();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On API 28 and up the scan is skipped while location services are off, and the dialog is
        // shown instead.
        if (Build.VERSION.SDK_INT >= 28) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null && !LocationManagerCompat.isLocationEnabled(locationManager)) {
                onLocationDisabled();
                return;
            }
        }
        startScan();
    }

    @Override
    public Animator createTransitionWithSpec(BaseScreen.TransitionSpec spec, BaseScreen baseView, BaseScreen.ResultCallback callback) {
        // Scanning and discovery stop before the transition is built.
        stopScan();
        return super.createTransitionWithSpec(spec, baseView, callback);
    }
}
