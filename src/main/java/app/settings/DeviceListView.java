/*
 * A screen that scans for Bluetooth LE devices and lists those whose advertisement
 * CgmBleManager.isCgmDevice accepts and whose name is not null or empty. Tapping a row sends the
 * device to resultListener and then closes the screen. On API 21 and later, scanning goes through
 * BluetoothLeScanner with scanCallback; on older versions it goes through
 * BluetoothAdapter.startLeScan with leScanCallback. Both callbacks feed addScannedDevice. onShow
 * clears the list and starts a scan, and onResume restarts it. onPause and createDefaultTransition
 * stop it. Every close request (back press, title button or row tap) goes through closeWhenReady,
 * which closePending keeps to one pending close at a time.
 */
package app.settings;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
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

import cgm.ble.CgmBleManager;
import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.theme.ThemeColors;
import util.AddressUtils;
import util.DrawableUtils;

import java.util.ArrayList;

public class DeviceListView extends TitleBarScreen implements View.OnClickListener {
    private ScreenNavigator navigator = null;

    public DeviceListView(BaseActivity activity, ScreenNavigator listener) {
        super(activity);

        this.navigator = listener;

        // The inflated layout is added as a full-size child, so it fills this screen.
        View view = View.inflate(activity, R.layout.layout_device_list, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        rootView = view.findViewById(R.id.lay_rootview);
        rootView.setSoundEffectsEnabled(false);
        // Taps on the root view reach onClick, which ignores every id except the title back
        // button, so these taps do nothing.
        rootView.setOnClickListener(this);

        setTitle(R.string.str_006);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);

        listView = findViewById(R.id.listview);
        listView.setAdapter(adapter = new DeviceAdapter());

        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // getBluetoothLeScanner can return null while Bluetooth is off, so startScan asks for the
        // scanner again when this field is still null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        devices = new ArrayList<>();

        // The no-data view shows whenever devices is empty, for example right after onShow clears
        // the list.
        listView.setEmptyView(findViewById(R.id.lay_nodata));
    }

    /**
     * This is the API 21+ callback. It passes the raw advertisement bytes to isCgmDevice and adds
     * only the devices that match.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onScanResult(int callbackType, ScanResult result) {
            if (CgmBleManager.isCgmDevice(result.getScanRecord().getBytes())) {
                addScannedDevice(result.getDevice());
            }
        }
    };

    /**
     * This is the pre-API 21 callback, used by startLeScan and stopLeScan. It applies the same CGM
     * filter to the scanRecord bytes.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (CgmBleManager.isCgmDevice(scanRecord)) {
                addScannedDevice(device);
            }
        }
    };

    /**
     * Devices with a null or empty name are skipped. Scan callbacks can arrive on another thread,
     * so the list update and adapter refresh are posted to this view's UI thread.
     */
    final private void addScannedDevice(BluetoothDevice device){
        if (device != null && device.getName() != null && !device.getName().equals("")) {
            // Every scanned entry gets trusted set to true, so two entries compare equal exactly
            // when their addresses match.
            final ScannedDevice d = new ScannedDevice(device, true);

            post(new Runnable() {
                @Override
                public void run() {
                    // contains uses ScannedDevice.equals, so repeated advertisements from one
                    // address add only one row.
                    if (devices.contains(d)) {
                        return;
                    }
                    devices.add(d);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    private View rootView = null;
    private DeviceAdapter adapter = null;
    private ListView listView = null;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private ArrayList<ScannedDevice> devices;

    /**
     * Set by the first close request and cleared again in onShow.
     */
    private boolean closePending = false;

    // Retries every 100 ms until the navigator has removed the visible view.
    private void closeWhenReady() {
        // A second request while one is pending returns here, so a double tap starts only one
        // retry loop.
        if (closePending) {
            return;
        }
        closePending = true;

        DeviceListView.this.post(new Runnable() {
            @Override
            public void run() {
                // removeVisibleView returning false means the view could not be removed yet. The
                // same Runnable then reposts itself after 100 ms.
                if (!navigator.removeVisibleView()) {
                    postDelayed(this, 100);
                }
            }
        });
    }

    private void startScan(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The scanner is fetched lazily here. If it is still null, for example because
            // Bluetooth is off, no scan starts.
            if (leScanner == null) {
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
            if (leScanner != null) {
                leScanner.startScan(scanCallback);
            }
        } else {
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    private void stopScan(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // When no scanner was ever obtained, no scan was started, so there is nothing to stop.
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    @Override
    public void onShow() {
        applyTheme();

        // Results from the previous showing are cleared before a new scan starts. Resetting
        // closePending lets the screen be closed again.
        closePending = false;
        devices.clear();
        adapter.notifyDataSetChanged();

        // The list is already empty at this point, so only devices from this new scan appear.
        startScan();
    }

    @Override
    public boolean onBackPressed() {
        closeWhenReady();
        // Returning true consumes the back press. Closing the screen is left to closeWhenReady.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's left image is handled. Root view clicks fall through without
        // action.
        switch (v.getId()) {
        case R.id.img_titlebase_left:
            closeWhenReady();
            break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scanning stops while the screen is paused, and onResume starts it again.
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
    public Animator createDefaultTransition(BaseScreen.ResultCallback callback, BaseScreen targetScreen) {
        // The scan stops before the leave transition is built, so no new rows arrive while the
        // screen animates away.
        stopScan();
        return super.createDefaultTransition(callback, targetScreen);
    }

    /**
     * Pairs a scanned device with a trusted flag. Equality needs matching flags and matching
     * addresses, as compared by AddressUtils.isEqual.
     */
    private class ScannedDevice{
        private BluetoothDevice device;
        private boolean trusted;

        public ScannedDevice(BluetoothDevice device, boolean trusted){
            this.device = device;
            this.trusted = trusted;
        }

        @Override
        public boolean equals(Object o) {
            // An entry with a null device is never equal to anything, not even to itself.
            if (device == null || o == null || !(o instanceof ScannedDevice)) {
                return false;
            }

            ScannedDevice d = (ScannedDevice) o;
            if (d.device == null || trusted != d.trusted) {
                return false;
            }

            return AddressUtils.isEqual(device.getAddress(), d.device.getAddress());
        }
    }

    /**
     * Reads the enclosing devices list directly. Each change is followed by notifyDataSetChanged
     * so the list view re-reads the rows.
     */
    class DeviceAdapter extends BaseAdapter {
        @Override
        public ScannedDevice getItem(int position) {
            try {
                // An out-of-range position returns null instead of throwing, and bind ignores a
                // null entry.
                return devices.get(position);

            } catch(Exception e) {
            }

            return null;
        }

        @Override
        public int getCount() {
            try {
                return devices.size();
            } catch(Exception e) {
                return 0;
            }
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. This adapter does not override hasStableIds.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceViewHolder holder;

            // Recycled rows reuse the holder stored in the view's tag, so the views are looked up
            // once per row view.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.layout_device_list_item, null);
                holder = new DeviceViewHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (DeviceViewHolder)convertView.getTag();
            }

            holder.bind(position, getItem(position));

            return convertView;
        }

        /**
         * Handles taps on one row. selected always holds the entry last bound to this row, so a
         * recycled row reports its current device.
         */
        private class DeviceViewHolder implements View.OnClickListener {
            private TextView titleView;
            private TextView subtitleView;

            private ScannedDevice selected = null;

            public DeviceViewHolder(View rootView) {
                titleView = rootView.findViewById(R.id.txt_title);
                subtitleView = rootView.findViewById(R.id.txt_subtitle);

                rootView.setOnClickListener(this);
                // The subtitle colour is parsed from the theme's subTextColor string each time a
                // row view is created.
                subtitleView.setTextColor(Color.parseColor(ThemeColors.getInstance(context).subTextColor));
                DrawableUtils.applyPressedColor(rootView, Color.WHITE);
            }

            public void bind(final int position, final ScannedDevice device) {
                if (device != null) {
                    try {
                        String name = device.device.getName();

                        // An empty name falls back to str_007. Longer names are cut to 10
                        // characters, so a 14-character name shows only its first 10.
                        if (name == null || name.equals("")) {
                            name = getResources().getString(R.string.str_007);
                        } else if (name.length() > 10){
                            name = name.substring(0, 10);
                        }

                        titleView.setText(name);
                        subtitleView.setText("");
                        selected = device;
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onClick(View v) {
                try {
                    if (resultListener != null) {
                        // confirmed is always true here, and flagged carries the entry's trusted
                        // value.
                        resultListener.onResult(new DeviceSelection(true, selected.device, selected.trusted));
                    }
                    // The screen closes after a tap even when no resultListener is set.
                    closeWhenReady();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The result of a row tap. Only the device has a getter.
     */
    public static class DeviceSelection {
        private boolean confirmed;
        private boolean flagged;
        private BluetoothDevice device;

        public DeviceSelection(boolean confirmed, BluetoothDevice device, boolean flagged) {
            this.confirmed = confirmed;
            this.device = device;
            this.flagged = flagged;
        }

        public BluetoothDevice getDevice() {
            return device;
        }
    }
}
