/*
 * Lets the user turn the xDrip link on or off and manage it, storing each choice in preferences
 * through PrefsHelper and driving the BluetoothGattManager singleton. onShow loads the stored
 * switch state, device name and reference glucose into the views, refreshes the connect item and
 * registers a listener whose status callbacks rewrite that item's title on the UI thread.
 * createDefaultTransition removes that listener again. The switch listener and the click handler
 * write preferences and start connects or disconnects, while the device list screen and two
 * dialogs return their results through callbacks. The reference glucose subtitle reads the profile
 * from the screen data, so onShow must set the holder before the subtitle is built.
 */
package app.settings;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.bluetooth.BluetoothGattManager;
import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.storage.HistoryDbAdapter;
import app.theme.DateUtil;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.widget.CustomSwitch;
import com.lormenix.anydana.widget.SettingItemTitleSubtitleArw;
import com.lormenix.anydana.widget.SettingItemTitleSwitch;

import dialog.RefGlucoseDialog;

import pump.packet.StatusReportPacket;

import popup.OkCancelDialog;

import util.PrefsHelper;

import java.text.DecimalFormat;

/**
 * Settings screen for the xDrip link: an on/off switch, the chosen device, a reference glucose
 * value and a connect/disconnect item. It needs a CgmDataHolder as screen data, and onShow closes
 * the screen without one.
 */
public class XdripSettingsScreen extends TitleBarScreen implements View.OnClickListener
{
    /**
     * Used as the log tag for every message this screen writes.
     */
    private String className = XdripSettingsScreen.class.getSimpleName();

    private ScreenNavigator screenHost = null;
    private View rootView = null;
    private CgmDataHolder cgmDataHolder;

    private SettingItemTitleSwitch useSwitch = null;
    private SettingItemTitleSubtitleArw deviceItem = null;
    private SettingItemTitleSubtitleArw refGlucoseItem = null;
    private SettingItemTitleSubtitleArw connectItem = null;
    private SettingItemTitleSubtitleArw scanItem = null;

    /**
     * Set just before setChecked in onShow so that the change made by code is not treated as a
     * user toggle. The next listener call clears it and is dropped, whatever its source.
     */
    private boolean ignoreSwitchEvents = false;

    /**
     * Shared formatters: "0" prints a whole number and "0.0" prints one decimal, as in 5.6.
     */
    private static final DecimalFormat WHOLE_FORMAT = new DecimalFormat("0");
    private static final DecimalFormat ONE_DECIMAL_FORMAT = new DecimalFormat("0.0");

    private boolean refreshPending = false;

    public XdripSettingsScreen(@NonNull BaseActivity activity, ScreenNavigator navi)
    {
        super(activity);
        screenHost = navi;

        View root = View.inflate(activity, R.layout.layout_setting_xdrip, null);
        addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        rootView = root.findViewById(R.id.lay_rootview);
        rootView.setSoundEffectsEnabled(false);
        rootView.setOnClickListener(this);

        setTitle(R.string.str_337);        // Title Bar 설정

        setTitleLeftBtnImage(R.drawable.btn_back);      // Back공통버튼 생성
        setOnTitleLeftBtnClick(this);


        useSwitch = (SettingItemTitleSwitch) rootView.findViewById(R.id.cw_use);
        deviceItem = (SettingItemTitleSubtitleArw) rootView.findViewById(R.id.cw_device);
        refGlucoseItem = (SettingItemTitleSubtitleArw) rootView.findViewById(R.id.cw_refglucose);
        connectItem = (SettingItemTitleSubtitleArw) rootView.findViewById(R.id.cw_connect);
        scanItem = (SettingItemTitleSubtitleArw) rootView.findViewById(R.id.cw_scan);

        useSwitch.setOnValueChangedListener(new CustomSwitch.OnValueChangedListener() {
            @Override
            public void onValueChanged(boolean isChecked) {
                // Drops the one change caused by onShow's setChecked, so restoring the saved state
                // writes no preference and starts no connection.
                if(ignoreSwitchEvents)
                {
                    ignoreSwitchEvents = false;
                    return;
                }

                PrefsHelper.getInstance(context).put("PREF_KEY_CGM_XDRIP_USE", isChecked);

                // Only the device, reference glucose and scan items follow the switch; the connect
                // item stays visible either way.
                deviceItem.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                refGlucoseItem.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                scanItem.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                requestLayout();

                if (isChecked)
                {
                    String strAddress = PrefsHelper.getInstance(context).getString("PREF_KEY_CGM_XDRIP_DEVICE_ADDRESS");

                    // Connects only when a device address was saved earlier; with none the switch
                    // still turns on but nothing connects.
                    if (strAddress != null && !strAddress.equals("")) {
                        logger.logDebug(className, "onValueChanged ::: Device address = " + strAddress);
                        BluetoothGattManager.getInstance(activity).connect(strAddress);
                    }
                } else{
                    // Turning the switch off always calls disconnect, whatever the current
                    // connection state.
                    BluetoothGattManager.getInstance(activity).disconnect();
                }
            }
        });

        deviceItem.setOnClickListener(this);
        refGlucoseItem.setOnClickListener(this);
        connectItem.setOnClickListener(this);
        scanItem.setOnClickListener(this);
    }

    /**
     * refreshPending guards the close, so only one retry loop runs at a time. The loop retries
     * every 100 ms until the navigator removes the view. onShow resets the flag.
     */
    private void scheduleClose()
    {
        if(!refreshPending)
        {
            refreshPending = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if(!screenHost.removeVisibleView())
                    {
                        // Reposts itself every 100 ms while the navigator has not removed the
                        // view.
                        postDelayed(this, 100);
                    }
                }
            });
        }
    }

    /**
     * Kept in a field so the same instance can be added in onShow and removed in
     * createDefaultTransition.
     */
    private BluetoothGattManager.CommListener connectStatusListener = new BluetoothGattManager.CommListener() {
        @Override
        public void onStatusChanged(int status) {
            logger.logDebug(className, "onChangeConnectStatus");
            // refreshConnectButton moves the view update onto the UI thread, so this callback can
            // be delivered from any thread.
            refreshConnectButton();
        }
    };

    private void refreshConnectButton()
    {
        logger.logDebug(className, "changeConnectButton ::: Status = " + BluetoothGattManager.getInstance(activity).getConnectionState());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The state is read again inside the Runnable, so the title matches the state when
                // it runs, not when it was posted. Going by the log messages, 0 is disconnected, 2
                // connected and 1 connecting; any other value leaves the title as it was.
                switch (BluetoothGattManager.getInstance(activity).getConnectionState())
                {
                    case 0:
                        logger.logDebug(className, "changeCnnectButton ::: CONNECT_STATUS_DISCONNECT");
                        connectItem.setTitle(context.getString(R.string.str_004));
                        break;
                    case 2:
                        logger.logDebug(className, "changeCnnectButton ::: CONNECT_STATUS_CONNECTED");
                        connectItem.setTitle(context.getString(R.string.str_042));
                        break;
                    case 1:
                        logger.logDebug(className, "changeCnnectButton ::: CONNECT_STATUS_CONNECTING");
                        connectItem.setTitle(context.getString(R.string.str_236));
                        break;
                }
            }
        });
    }

    private void refreshRefGlucoseSubtitle()
    {
        // Both default to 0, and a 0 in either one keeps the placeholder subtitle.
        long time = PrefsHelper.getInstance(context).getLongWithDefault("PREF_KEY_CGM_REF_GLUCOSE_TIME", 0);
        int value = PrefsHelper.getInstance(context).getIntWithDefault("PREF_KEY_CGM_REF_GLUCOSE_VALUE", 0);

        String subTitle = context.getString(R.string.str_254);
        if ((time != 0) && (value != 0))
        {
            String strTime = DateUtil.getRelativeTime(context, time);

            String strValue;
            String strUnit;

            // A speed of 0 shows the stored value unchanged as a whole number; any other speed
            // shows it divided by 18 with one decimal.
            if (cgmDataHolder.profile.getSpeed() == 0)
            {
                strValue = WHOLE_FORMAT.format(value);
                strUnit  = context.getString(R.string.str_031);
            }
            else
            {
                // Converted value in hundredths, rounded to a whole tenth
                double scaled = value * 100.0 / 18.0;
                // Rounds to the nearest tenth, with a remainder of exactly 5 rounding down. For
                // example, value 100 gives 555.55…, remainder 5.55…, so 550 + 10 = 560 and "5.6".
                // Value 97 gives 538.88… and "5.4", and value 90 gives exactly 500 and "5.0".
                double remainder = scaled % 10.0;
                if (remainder != 0.0)
                {
                    scaled -= remainder;
                    if (remainder > 5.0)
                    {
                        scaled += 10.0;
                    }
                }
                strValue = ONE_DECIMAL_FORMAT.format(scaled * 0.01);
                strUnit  = context.getString(R.string.str_032);
            }

            // The format string receives the relative time, the formatted value and the unit, in
            // that order.
            subTitle = context.getString(R.string.str_252, strTime, strValue, strUnit);
        }

        refGlucoseItem.setSubtitle(subTitle);
    }

    @Override
    public void onShow()
    {
        // Reset first so that data from an earlier show, or data of another type, cannot leave an
        // old holder in place.
        cgmDataHolder = null;
        if ((data != null) && (data instanceof CgmDataHolder)) {
            cgmDataHolder = (CgmDataHolder)data;
        }

        applyTheme();
        // Cleared before the check below so the close loop can start again even if an earlier one
        // already ran.
        refreshPending = false;

        if (cgmDataHolder == null)
        {
            scheduleClose();
            return;
        } else {
            ignoreSwitchEvents = true;

            boolean useXdrip = PrefsHelper.getInstance(context).getBoolean("PREF_KEY_CGM_XDRIP_USE");
            useSwitch.setChecked(useXdrip);

            deviceItem.setVisibility(useXdrip ? View.VISIBLE : View.GONE);
            refGlucoseItem.setVisibility(useXdrip ? View.VISIBLE : View.GONE);
            scanItem.setVisibility(useXdrip ? View.VISIBLE : View.GONE);

            String strDefault = context.getString(R.string.str_253);
            // The device name falls back to str_253 when none has been saved.
            String strDevice = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_CGM_XDRIP_DEVICE_NAME", strDefault);
            deviceItem.setSubtitle(strDevice);

            refreshRefGlucoseSubtitle();

            // The title is set from the current state before the listener is added, so it is right
            // before the first status change arrives.
            refreshConnectButton();
            // Registered on every show that has a holder; createDefaultTransition removes it.
            BluetoothGattManager.getInstance(context).addCommListener(connectStatusListener);
        }
     }

    @Override
    public boolean onBackPressed()
    {
        scheduleClose();

        return true;
    }

    @Override
    public void  onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.img_titlebase_left:
                scheduleClose();
                break;

            case R.id.cw_device:
                // Opens the device list with a result callback; a result that is not a
                // DeviceSelection is ignored.
                screenHost.showScreenWithData(AppResources.Screen.v_Setting_xDrip_DeviceList, null, new BaseScreen.ResultListener() {
                            @Override
                            public void onResult(Object data) {
                                logger.logDebug(className, "Device List Return");

                                if ((data == null) || !(data instanceof DeviceScanView.DeviceSelection)) {
                                    return;
                                }

                                DeviceScanView.DeviceSelection device = (DeviceScanView.DeviceSelection) data;
                                String strName = device.getDevice().getName();
                                String strAddress = device.getDevice().getAddress();
                                // Name and address are saved only when connect returns true, so a
                                // failed attempt keeps the previous device.
                                boolean bConnectOK = BluetoothGattManager.getInstance(activity).connect(strAddress);

                                if (bConnectOK)
                                {
                                    PrefsHelper.getInstance(context).put("PREF_KEY_CGM_XDRIP_DEVICE_NAME", strName);
                                    PrefsHelper.getInstance(context).put("PREF_KEY_CGM_XDRIP_DEVICE_ADDRESS", strAddress);
                                    deviceItem.setSubtitle(strName);
                                }
                            }
                        }, BaseScreen.Direction.IN_LEFT, null);
                break;

            case R.id.cw_refglucose:
                // The stored value, or 0 if none, is passed to the dialog together with the
                // profile speed.
                int value = PrefsHelper.getInstance(context).getIntWithDefault("PREF_KEY_CGM_REF_GLUCOSE_VALUE", 0);

                RefGlucoseDialog.show(activity, screenHost, "REF GLUCOSE", new PopupView.PopupActionListener() {
                    @Override
                    public void  onPopupAction(int action, Object data) {
                        // Only action 1 with a RefGlucoseResult is acted on; any other action or
                        // data leaves everything unchanged.
                        if (action == 1)
                        {
                            if (data instanceof RefGlucoseDialog.RefGlucoseResult)
                            {
                                ((RefGlucoseDialog.RefGlucoseResult) data).save();

                                // Time and value are read back from preferences after save,
                                // recorded as a reference entry in the history database, and only
                                // then is the subtitle rebuilt.
                                long time = PrefsHelper.getInstance(context).getLongWithDefault("PREF_KEY_CGM_REF_GLUCOSE_TIME", 0);
                                int value = PrefsHelper.getInstance(context).getIntWithDefault("PREF_KEY_CGM_REF_GLUCOSE_VALUE", 0);

                                HistoryDbAdapter dbAdapter = new HistoryDbAdapter(context);
                                dbAdapter.insertCgmReference(0, time, value);

                                refreshRefGlucoseSubtitle();
                            }
                        }
                    }
                },value, cgmDataHolder.profile.getSpeed());
                break;

            case R.id.cw_connect:
                switch (BluetoothGattManager.getInstance(activity).getConnectionState())
                {
                    case 0:
                        String strAddress = PrefsHelper.getInstance(activity).getString("PREF_KEY_CGM_XDRIP_DEVICE_ADDRESS");
                        // Without a saved address no dialog is shown and nothing connects.
                        if (strAddress == null || strAddress.equals(""))
                        {
                            break;
                        }

                        OkCancelDialog.show(activity, screenHost, "", new PopupView.PopupActionListener() {
                            @Override
                            public void  onPopupAction(int action, Object data) {
                                if (action == 1)
                                {
                                    // strAddress is captured by the callback, so it connects to
                                    // the address that was read when the dialog opened.
                                    BluetoothGattManager.getInstance(activity).connect(strAddress);
                                }
                            }
                        }, "Want to connect xDrip");
                        break;

                    case 2:
                        OkCancelDialog.show(activity, screenHost, "", new PopupView.PopupActionListener() {
                            @Override
                            public void  onPopupAction(int action, Object data) {
                                if (action == 1)
                                {
                                    BluetoothGattManager.getInstance(activity).disconnect();
                                }
                            }
                        }, "Want to disconnect xDrip");
                        break;

                    // No action while a connection is in progress.
                    case 1:
                        break;
                }
                break;
        }
    }

    public void applyTheme()
    {
        // Only delegates; onShow calls it before loading the views.
        super.applyTheme();
    }

    @Override
    public Animator createDefaultTransition(final BaseScreen.ResultCallback callback, BaseScreen target)
    {
        // Unregisters the listener added in onShow before the screen animates, so status changes
        // stop updating its views.
        BluetoothGattManager.getInstance(activity).removeCommListener(connectStatusListener);
        return super.createDefaultTransition(callback,target);
    }

    public static class CgmDataHolder {
        /**
         * Status packet whose getSpeed result decides how the reference glucose is formatted and
         * is also passed to the reference glucose dialog.
         */
        private StatusReportPacket profile;

        public CgmDataHolder(StatusReportPacket profile)
        {
            this.profile = profile;
        }
    }
}
