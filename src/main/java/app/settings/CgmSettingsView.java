/*
 * Settings screen for the continuous glucose sensor: it turns sensor use on or off, picks the
 * paired device, records a reference glucose value, starts a sensor change, connects or
 * disconnects, and in debug builds copies the sensor database to Downloads. onShow takes a
 * SensorScreenState from the screen data and closes at once if there is none. Otherwise it fills
 * the items from preferences and registers a connection-state listener, which
 * createTransitionWithSpec removes again. Connection changes and a sensor-info broadcast refresh
 * the connect title and the reference subtitle, which formats the stored value according to the
 * state's status speed. Leaving goes through closeWhenReady, which finishes the whole activity
 * when the state is marked ready.
 */
package app.settings;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.service.POCTechService;
import com.lormenix.anydana.widget.CustomSwitch;
import com.lormenix.anydana.widget.SettingItemTitleSubtitleArw;
import com.lormenix.anydana.widget.SettingItemTitleSwitch;

import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.storage.HistoryDbAdapter;
import app.theme.DateUtil;
import app.theme.MenuBuilder;
import app.theme.ThemeColors;
import cgm.ble.CgmBleManager;
import popup.OkCancelDialog;
import protocol.AckPacket;
import protocol.Packet;
import protocol.ResetPacket;
import pump.packet.StatusReportPacket;
import record.BgRecord;
import util.FileUtils;
import util.PrefsHelper;
import menu.MenuItem2;
import dialog.RefGlucoseDialog;

import java.io.File;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class CgmSettingsView extends TitleBarScreen implements View.OnClickListener {

    private ScreenNavigator navigator = null;
    private View rootView = null;
    private SettingItemTitleSwitch useSwitch = null;
    private SettingItemTitleSubtitleArw deviceItem = null;
    private SettingItemTitleSubtitleArw refGlucoseItem = null;
    private SettingItemTitleSubtitleArw sensorChangeItem = null;
    private SettingItemTitleSubtitleArw connectItem = null;
    /**
     * onShow sets this just before its own setChecked so that the callback which follows is
     * dropped instead of rewriting preferences and the quick menu; the first callback clears it.
     */
    private boolean ignoreSwitchEvent = false;
    /**
     * Name of the theme last applied; applyTheme skips recoloring while the stored name still
     * matches it.
     */
    private String currentTheme = null;

    /**
     * Listens for a single action, which refreshes the reference glucose subtitle after the sensor
     * info changes elsewhere.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }
            final String action = intent.getAction();
            if(action != null) {
                switch (action) {
                    case "com.lormenix.intent.action.SETTING_SENSOR_INFO_CHANGE":
                        updateRefGlucoseSubtitle();
                        break;
                }
            }
        }
    };

    /**
     * Arrives as screen data. When ready is true, leaving finishes the whole activity and back
     * presses are left unhandled here; the boolean constructor supplies an empty
     * StatusReportPacket so that getSpeed still has an object to read.
     */
    public static class SensorScreenState {
        private StatusReportPacket status;
        private boolean ready = false;

        public SensorScreenState(StatusReportPacket status) {
            this.status = status;
        }
        public SensorScreenState(boolean ready) {
            this.ready = ready;
            this.status = new StatusReportPacket();
        }
    }

    private SensorScreenState state;
    private CgmBleManager.StateListener sessionListener = new CgmBleManager.StateListener() {
        @Override
        public void onStateChanged(int state) {
            // Reported on the BLE callback thread; the title is changed on the UI thread.
            post(() -> updateConnectTitle());
        }
    };

    /**
     * Shared by all instances; the integer form is used for speed 0 and the one-decimal form for
     * the converted value.
     */
    private static final DecimalFormat integerFormat = new DecimalFormat("0");
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.0");

    public CgmSettingsView(BaseActivity activity, ScreenNavigator navigator) {
        super(activity);

        this.navigator = navigator;

        View view = View.inflate(activity, R.layout.layout_setting_sensor, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        this.rootView = view.findViewById(R.id.lay_rootview);
        this.rootView.setSoundEffectsEnabled(false);
        this.rootView.setOnClickListener(this);

        this.setTitle(R.string.str_311);
        this.setTitleLeftBtnImage(R.drawable.btn_back);
        this.setOnTitleLeftBtnClick(this);

        useSwitch = rootView.findViewById(R.id.cw_use);
        deviceItem = rootView.findViewById(R.id.cw_device);
        refGlucoseItem = rootView.findViewById(R.id.cw_refglucose);
        sensorChangeItem = rootView.findViewById(R.id.cw_sensorchange);
        connectItem = rootView.findViewById(R.id.cw_connect);
        exportDbItem = rootView.findViewById(R.id.cw_export_db);
        // The export item is visible only in debug builds, so the export branch of onClick can be
        // reached only there.
        if (AppResources.isDebug) {
            exportDbItem.setVisibility(VISIBLE);
        } else {
            exportDbItem.setVisibility(GONE);
        }

        useSwitch.setOnValueChangedListener(new CustomSwitch.OnValueChangedListener() {
            @Override
            public void onValueChanged(boolean value) {
                if (ignoreSwitchEvent) {
                    ignoreSwitchEvent = false;
                    return;
                }
                // Saves the new choice and shows the device, reference and sensor-change items
                // only while it is on; connectItem stays visible either way.
                PrefsHelper.getInstance(context).put("PREF_KEY_CGM_POCTECH_USE", value);
                deviceItem.setVisibility(value ? VISIBLE : GONE);
                refGlucoseItem.setVisibility(value ? VISIBLE : GONE);
                sensorChangeItem.setVisibility(value ? VISIBLE : GONE);
                if (value) {
                    // The service is started only when AppResources.isConnected is true, while
                    // turning use off always stops it.
                    if (AppResources.isConnected) {
                        POCTechService.startService(CgmSettingsView.this.activity);
                    }
                    String selQuickMenuStr = PrefsHelper.getInstance(CgmSettingsView.this.activity).getStringWithDefault("PREF_KEY_SEL_QUICK_MENU", "");
                    try {
                        // Rebuilds the saved quick menu with the sensor item first and every other
                        // entry after it, dropping any existing sensor entry: [A, CGMS_MONITOR, B]
                        // becomes [sensor item, A, B]. A stored string that is not a JSON array,
                        // the default included, makes the parse throw; the catch swallows the
                        // error and nothing is saved, so no item is added.
                        JSONArray selQuickMenus = new JSONArray();
                        selQuickMenus.put(MenuBuilder.createCgmsMenuItem().toJson());
                        JSONArray array = new JSONArray(selQuickMenuStr);
                        for (int i=0; i<array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            MenuItem2 item = new MenuItem2(obj);
                            if (!item.getKey().equals("CGMS_MONITOR")) {
                                selQuickMenus.put(item.toJson());
                            }
                        }
                        PrefsHelper.getInstance(CgmSettingsView.this.activity).put("PREF_KEY_SEL_QUICK_MENU", selQuickMenus.toString());
                    } catch (Exception e) { }
                } else {
                    POCTechService.stopService(CgmSettingsView.this.activity);
                    String selQuickMenuStr = PrefsHelper.getInstance(CgmSettingsView.this.activity).getStringWithDefault("PREF_KEY_SEL_QUICK_MENU", "");
                    try {
                        // Uses the same filter without adding the sensor item at the front, so [A,
                        // CGMS_MONITOR, B] becomes [A, B]; a parse failure again leaves the saved
                        // menu as it was.
                        JSONArray selQuickMenus = new JSONArray();
                        JSONArray array = new JSONArray(selQuickMenuStr);
                        for (int i=0; i<array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            MenuItem2 item = new MenuItem2(obj);
                            if (!item.getKey().equals("CGMS_MONITOR")) {
                                selQuickMenus.put(item.toJson());
                            }
                        }
                        PrefsHelper.getInstance(CgmSettingsView.this.activity).put("PREF_KEY_SEL_QUICK_MENU", selQuickMenus.toString());
                    } catch (Exception e) { }
                }
            }
        });

        deviceItem.setOnClickListener(this);
        refGlucoseItem.setOnClickListener(this);
        sensorChangeItem.setOnClickListener(this);
        connectItem.setOnClickListener(this);

        exportDbItem.setOnClickListener(this);

        // Errors from unregistering and registering are both swallowed, so the screen still builds
        // if the receiver cannot be registered.
        try { context.unregisterReceiver(statusReceiver); } catch (Exception e) { }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lormenix.intent.action.SETTING_SENSOR_INFO_CHANGE");
        try { context.registerReceiver(statusReceiver, filter); } catch (Exception e) { }

    }

    private boolean retryPending = false;

    /**
     * With a ready state the whole activity finishes. Otherwise a single guarded task retries
     * removeVisibleView every 100 ms until it succeeds.
     */
    private void closeWhenReady() {
        if (state != null && state.ready) {
            activity.finish();
        } else if (!retryPending){
            retryPending = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (!navigator.removeVisibleView()) {
                        postDelayed(this, 100L);
                    }
                }
            });
        }
    }

    private void updateConnectTitle() {
        // Each of the three state codes selects its own title; any other value leaves the current
        // title untouched.
        int state = CgmBleManager.getInstance(activity).getConnectionState();
        switch (state) {
            case 2:
                connectItem.setTitle(context.getString(R.string.str_042));
                break;
            case 1:
                connectItem.setTitle(context.getString(R.string.str_236));
                break;
            case 0:
                connectItem.setTitle(context.getString(R.string.str_004));
                break;
        }
    }

    private void updateRefGlucoseSubtitle() {
        long time = PrefsHelper.getInstance(context).getLongWithDefault("PREF_KEY_CGM_REF_GLUCOSE_TIME", 0);
        int valueInt = PrefsHelper.getInstance(context).getIntWithDefault("PREF_KEY_CGM_REF_GLUCOSE_VALUE", 0);
        String valueStr = context.getString(R.string.str_254);
        // If either preference is still 0, no reference counts as stored and the placeholder
        // subtitle str_254 stays.
        if (time != 0 && valueInt != 0) {
            String dateStr = DateUtil.getRelativeTime(context, time);
            String value;
            String unit;
            // Speed 0 shows the stored integer as it is with unit str_031; any other speed
            // converts it and shows one decimal with str_032.
            if (state.status.getSpeed() == 0) {
                value = integerFormat.format(valueInt);
                unit = context.getString(R.string.str_031);
            } else {
                // mg/dL to mmol/L, scaled by 100 and rounded to one decimal
                double v = valueInt * 100.0 / 18.0;
                double remain = v % 10;
                // Rounds to a multiple of 10 before scaling down: 100 gives 555.56, the remainder
                // 5.56 is above 5, so v becomes 560 and shows as 5.6; 90 gives exactly 500 and
                // shows as 5.0. A remainder of exactly 5 rounds down.
                if (remain != 0) {
                    v -= remain;
                    if (remain > 5) {
                        v += 10;
                    }
                }
                v *= 0.01;
                value = decimalFormat.format(v);
                unit = context.getString(R.string.str_032);
            }
            valueStr = context.getString(R.string.str_252, dateStr, value, unit);
        }
        refGlucoseItem.setSubtitle(valueStr);
    }

    @Override
    public void onShow() {
        state = null;
        // Only a SensorScreenState is accepted; any other data is treated as missing.
        if ( data != null && data instanceof SensorScreenState) {
            state = (SensorScreenState) data;
        }
        /* apply current theme */
        applyTheme();
        // Cleared on every show so that a retry flag left over from an earlier visit cannot block
        // a new close.
        retryPending = false;

        // Without a state the screen leaves at once and returns before the switch, the subtitles
        // and the state listener are set up, so no listener is added.
        if (state == null) {
            closeWhenReady();
            return;
        }
        ignoreSwitchEvent = true;
        boolean use = PrefsHelper.getInstance(context).getBoolean("PREF_KEY_CGM_POCTECH_USE");
        useSwitch.setChecked(use);
        deviceItem.setVisibility(use ? VISIBLE : GONE);
        refGlucoseItem.setVisibility(use ? VISIBLE : GONE);
        sensorChangeItem.setVisibility(use ? VISIBLE : GONE);

        // Falls back to str_253 when no device name has been saved.
        String name = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_CGM_POCTECH_DEVICE_NAME", context.getString(R.string.str_253));
        deviceItem.setSubtitle(name);
        updateRefGlucoseSubtitle();
        updateConnectTitle();

        // Paired with removeStateListener in createTransitionWithSpec; each onShow registers again, so the
        // screen must pass through createTransitionWithSpec before it is shown again.
        CgmBleManager.getInstance(activity).addStateListener(sessionListener);
    }

    @Override
    public boolean onBackPressed() {
        // A ready state returns false, which leaves the back press unhandled by this screen.
        if (state.ready) {
            return false;
        }
        closeWhenReady();
        return true;
    }

        @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_titlebase_left:
                closeWhenReady();
                break;
            case R.id.cw_device:
                navigator.showScreenWithData(AppResources.Screen.v_Setting_Sensor_DeviceList, null, new BaseScreen.ResultListener() {
                    @Override
                    public void onResult(Object data) {
                        // A null result, or any result that is not a DeviceSelection, changes
                        // nothing.
                        if (data == null || !(data instanceof DeviceListView.DeviceSelection)) {
                            return;
                        }
                        DeviceListView.DeviceSelection selection = (DeviceListView.DeviceSelection) data;
                        String name = selection.getDevice().getName();
                        String address = selection.getDevice().getAddress();

                        // The name and address are saved and shown only when connect returns true,
                        // so a failed connect keeps the previous device.
                        if (CgmBleManager.getInstance(activity).connect(address)) {
                            PrefsHelper.getInstance(context).put("PREF_KEY_CGM_POCTECH_DEVICE_NAME", name);
                            PrefsHelper.getInstance(context).put("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS", address);
                            deviceItem.setSubtitle(name);
                        }
                    }
                }, BaseScreen.Direction.IN_LEFT, null);
                break;
            case R.id.cw_refglucose:
                // Opens the dialog at the stored value, or at 100 when none is saved, whereas the
                // subtitle treats a missing value as 0.
                int value = PrefsHelper.getInstance(context).getIntWithDefault("PREF_KEY_CGM_REF_GLUCOSE_VALUE", 100);
                RefGlucoseDialog.show(this.activity, navigator, "REF GLUCOSE", new PopupView.PopupActionListener() {
                    @Override
                    public void onPopupAction(int action, Object result) {
                        if (action == 1) {
                            if (result instanceof RefGlucoseDialog.RefGlucoseResult) {
                                int newValue = ((RefGlucoseDialog.RefGlucoseResult) result).getValue();
                                // The value goes to the BLE manager first; the preferences are
                                // then filled from the reference it reports back, not from
                                // newValue.
                                CgmBleManager.getInstance(activity).recordGlucoseMgdl(newValue);

                                BgRecord record = CgmBleManager.getInstance(activity).getCurrentReference();
                                // getBg() times 18 is truncated by the int cast: 5.55 gives 99.9,
                                // which is stored as 99.
                                PrefsHelper.getInstance(activity).put("PREF_KEY_CGM_REF_GLUCOSE_VALUE", (int)(record.getBg() * 18));
                                PrefsHelper.getInstance(activity).put("PREF_KEY_CGM_REF_GLUCOSE_TIME", record.getTime());

                                // Reads back the values just written, so the history row and the
                                // subtitle use the same numbers as the preferences.
                                long time = PrefsHelper.getInstance(context).getLongWithDefault("PREF_KEY_CGM_REF_GLUCOSE_TIME", 0);
                                int value = PrefsHelper.getInstance(context).getIntWithDefault("PREF_KEY_CGM_REF_GLUCOSE_VALUE", 0);
                                HistoryDbAdapter db = new HistoryDbAdapter(context);
                                db.insertCgmReference(0, time, value);
                                updateRefGlucoseSubtitle();
                            }
                        }
                    }
                }, value, state.status.getSpeed());
                break;
            case R.id.cw_sensorchange:
                activity.showMessage(null, null, 10);
                // The listener removes itself on the first ResetPacket. A sensor that is not
                // connected or does not answer gets 10 s: the progress message then hides and the
                // listener is removed.
                CgmBleManager.PacketListener resetListener = new CgmBleManager.PacketListener() {
                    @Override
                    public void onPacketReceived(Packet packet) {
                        if (packet instanceof ResetPacket) {
                            CgmBleManager.getInstance(context).removePacketListener(this);
                            activity.hideMessage(null);
                        }
                    }
                };
                // The listener is added before the packet is sent so that a quick reply is not
                // missed.
                CgmBleManager.getInstance(context).addPacketListener(resetListener);
                postDelayed(() -> CgmBleManager.getInstance(context).removePacketListener(resetListener), 10000L);
                CgmBleManager.getInstance(context).sendPacket(new AckPacket());
                break;
            case R.id.cw_connect:
                // This local shadows the state field and holds the connection code from the BLE
                // manager.
                int state = CgmBleManager.getInstance(activity).getConnectionState();
                switch (state) {
                    case 2:
                        OkCancelDialog.show(activity, navigator, "", new PopupView.PopupActionListener() {
                            @Override
                            public void onPopupAction(int action, Object result) {
                                // Disconnects only when the dialog reports action 1.
                                if (action == 1) {
                                    navigator.markSwitchTime();
                                    CgmBleManager.getInstance(activity).disconnect();
                                }
                            }
                        }, context.getString(R.string.str_266));
                        break;
                    case 1:
                        OkCancelDialog.showWithCallback(activity, navigator, "", null, context.getString(R.string.str_236), "", context.getString(R.string.str_133));
                        break;
                    case 0:
                        // No connection is attempted while sensor use is off; a message is shown
                        // instead.
                        if (!PrefsHelper.getInstance(context).getBoolean("PREF_KEY_CGM_POCTECH_USE")) {
                            OkCancelDialog.showWithCallback(activity, navigator, "", null, context.getString(R.string.str_265), "", context.getString(R.string.str_133));
                            break;
                        }
                        final String address = PrefsHelper.getInstance(context).getString("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS");
                        // A null or empty saved address means no device has been picked, so a
                        // message is shown instead of a confirm dialog.
                        if (address != null && !address.equals("")) {
                            OkCancelDialog.show(activity, navigator, "", (action, data) -> onConnectConfirmed(address, action, data), context.getString(R.string.str_267));
                        } else {
                            OkCancelDialog.showWithCallback(activity, navigator, "", null, context.getString(R.string.str_264), "", context.getString(R.string.str_133));
                        }
                        break;
                }
                break;
            case R.id.cw_export_db:
                try {
                    // Looks for the database file under the app's databases folder; a missing file
                    // or a failed copy throws into the shared catch, which shows the failure
                    // toast.
                    File sourceFile = new File(Environment.getDataDirectory(), "/data/" + context.getPackageName() + "/databases/POCTechCGMSDB");
                    if (!sourceFile.exists()) {
                        throw new Exception();
                    }

                    File destPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File desFile = new File(destPath, "POCTechCGMSDB_" + DateUtil.formatDateTime(System.currentTimeMillis()) + ".db");

                    boolean copyOk = FileUtils.copyFile(sourceFile, desFile);
                    if (!copyOk) {
                        throw new Exception();
                    }
                    activity.showToast(activity.getString(R.string.str_709, desFile.getAbsolutePath()));
                } catch (Exception e) {
                    activity.showToast(activity.getString(R.string.str_710));
                }
                break;
        }
    }


    /**
     * Only action 1 connects; the return value of connect is ignored here and the saved device is
     * not changed.
     */
    private void onConnectConfirmed(final String address, int result, Object data) {
        if (result == 1) {
            CgmBleManager.getInstance(activity).connect(address);
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        String theme = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
        // Returns early when the stored theme name matches the one last applied; the first call
        // always recolors because currentTheme starts as null.
        if (currentTheme != null && currentTheme.equals(theme)) {
            return;
        }
        // Recolors only the switch and the three arrow items, not the connect or export items.
        int color = Color.parseColor(ThemeColors.getInstance(context).mainColor);
        useSwitch.setTheme(color);
        deviceItem.setTheme(color);
        refGlucoseItem.setTheme(color);
        sensorChangeItem.setTheme(color);
        currentTheme = theme;
    }

    private SettingItemTitleSubtitleArw exportDbItem = null;


    @Override
    public Animator createTransitionWithSpec(BaseScreen.TransitionSpec spec, BaseScreen nextScreen, BaseScreen.ResultCallback callback) {
        // Removes the listener added in onShow before handing off to the base transition, so the
        // screen stops reacting to connection changes once it begins to leave.
        CgmBleManager.getInstance(activity).removeStateListener(sessionListener);
        return super.createTransitionWithSpec(spec, nextScreen, callback);
    }
}
