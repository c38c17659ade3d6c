/*
 * A settings menu that either opens a screen directly through open or first fetches pump data
 * through request. request records the target in pendingScreen and puts up the progress message;
 * once it shows, it registers pumpListener and sends one packet. onPumpData turns the reply into
 * the data object that screen expects, asking for a status report after a clock reply. It then
 * unregisters the listener and opens the screen once the message hides. The voice and
 * popup-position items store a popup's choice straight in the preferences, and close slides the
 * menu down, guarded against repeated calls.
 */
package app.settings;

import android.bluetooth.BluetoothDevice;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.PumpManager;

import app.bluetooth.packet.StatusPacket;
import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import codec.tags.TaggedCodec;
import easypopup.EasyModePopup;
import easypopup.LocationPopup;
import pump.packet.ClockPacket;
import pump.packet.StatusReportPacket;
import util.PrefsHelper;

/**
 * The settings menu, opened from the main screen. A screen that edits pump values opens once the
 * pump has answered the request for them; the others open at once. Voice support and the popup
 * position are chosen in their popups and stored here.
 */
public class SettingPage extends TitleBarScreen implements View.OnClickListener {

    /**
     * Every id here gets this page as its click listener, and onClick decides per id whether pump
     * data is fetched first.
     */
    private static final int[] MENU_IDS = {R.id.menu_bolus, R.id.menu_basal, R.id.menu_time, R.id.menu_user_option,
            R.id.menu_device_info, R.id.menu_cgm, R.id.menu_xdrip, R.id.menu_theme, R.id.menu_voice,
            R.id.menu_popup_location, R.id.menu_bioauth, R.id.menu_option, R.id.menu_notice, R.id.menu_privacy,
            R.id.menu_manufacturer};

    private ScreenNavigator navigator = null;
    /**
     * The screen that the requested pump data is for. The time screen needs the clock first and
     * then the status report, so the clock waits in pendingClock.
     */
    private AppResources.Screen pendingScreen = null;
    /**
     * Reset by every request, so a clock from an earlier request is never paired with a new status
     * report.
     */
    private ClockPacket pendingClock = null;
    /**
     * Blocks a second close while the first removal is pending; onShow clears it so the menu can
     * close again after being shown anew.
     */
    private boolean closing = false;

    private PumpManager.ConnectionCallback pumpListener = new PumpManager.ConnectionCallback() {
        @Override
        public void onConnectionChanged(boolean bleConnected, boolean passkeyVerified, boolean securityEnabled, boolean pumpSelected, boolean protocolReady, BluetoothDevice device, boolean hasEnv, boolean pumpConnected) {
        }

        @Override
        public void onResponse(final TaggedCodec response) {
            // Replies are moved onto the UI thread with View.post before they touch pendingScreen
            // or the views.
            post(() -> onPumpData(response));
        }
    };

    public SettingPage(BaseActivity activity, ScreenNavigator navigator) {
        super(activity);
        this.navigator = navigator;

        View view = View.inflate(activity, R.layout.layout_setting_menu, null);
        this.addView(view, new FrameLayout.LayoutParams(-1, -1));

        setTitle(R.string.setting_title);
        setTitleLeftBtnImage(R.drawable.btn_close);
        setOnTitleLeftBtnClick(this);

        for (int id : MENU_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onShow() {
        // Re-reads the theme each time the menu comes up.
        applyTheme();
        closing = false;
    }

    /**
     * Uncovered again, as after a theme change.
     */
    @Override
    public void onShown() {
        super.onShown();
        applyTheme();
    }

    @Override
    public boolean onBackPressed() {
        close();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_titlebase_left:
                close();
                break;
            // Bolus settings are built from a StatusPacket reply.
            case R.id.menu_bolus:
                request(AppResources.Screen.v_Setting_Bolus, R.string.str_045, new StatusPacket());
                break;
            // The time screen is the only one that needs two replies: the clock first, then a
            // status report.
            case R.id.menu_time:
                request(AppResources.Screen.v_Setting_Time, R.string.str_083, new ClockPacket());
                break;
            // User options, the sensor screen and the screen after it all start from a single
            // StatusReportPacket and are told apart by pendingScreen.
            case R.id.menu_user_option:
                request(AppResources.Screen.v_Setting_UserOption, R.string.str_085, new StatusReportPacket());
                break;
            case R.id.menu_cgm:
                request(AppResources.Screen.v_Setting_Sensor, R.string.str_311, new StatusReportPacket());
                break;
            case R.id.menu_xdrip:
                request(AppResources.Screen.v_Setting_xDrip, R.string.str_337, new StatusReportPacket());
                break;
            // These screens receive no data from the menu, so they open at once.
            case R.id.menu_basal:
                open(AppResources.Screen.v_Setting_Basal, null);
                break;
            case R.id.menu_device_info:
                open(AppResources.Screen.v_Easy_DeviceInfo, null);
                break;
            case R.id.menu_theme:
                open(AppResources.Screen.v_Setting_Theme, null);
                break;
            case R.id.menu_bioauth:
                open(AppResources.Screen.v_Setting_Bioauth, null);
                break;
            case R.id.menu_option:
                open(AppResources.Screen.v_Setting_Option, null);
                break;
            case R.id.menu_notice:
                open(AppResources.Screen.v_Setting_Notice, null);
                break;
            case R.id.menu_privacy:
                open(AppResources.Screen.v_Setting_PrivacyPolicy, null);
                break;
            case R.id.menu_manufacturer:
                open(AppResources.Screen.v_Setting_ManufacturerAgent, null);
                break;
            case R.id.menu_voice:
                // The stored voice mode is passed in as the preselection. A result of 1 carrying
                // an EasyModeResult stores the chosen mode.
                EasyModePopup.create(activity, navigator, "VoiceSupport", (result, data) -> {
                    if (result == 1 && data instanceof EasyModePopup.EasyModeResult) {
                        PrefsHelper.getInstance(context).put("PREF_KEY_VOICE_SUPPORT", ((EasyModePopup.EasyModeResult) data).getMode());
                    }
                }, PrefsHelper.getInstance(context).getInt("PREF_KEY_VOICE_SUPPORT"));
                break;
            case R.id.menu_popup_location:
                // The preference is true for centred popups; otherwise they sit at the bottom.
                int gravity = PrefsHelper.getInstance(context).getBooleanWithDefault("PREF_KEY_POPUP_LOCATION", true) ? Gravity.CENTER : Gravity.BOTTOM;
                LocationPopup.create(activity, navigator, "PopupLocation", (result, data) -> {
                    if (result == 1 && data instanceof LocationPopup.LocationResult) {
                        // Stores true only for a centred choice, so picking the bottom stores
                        // false and preselects Gravity.BOTTOM next time.
                        PrefsHelper.getInstance(context).put("PREF_KEY_POPUP_LOCATION", ((LocationPopup.LocationResult) data).getMode() == Gravity.CENTER);
                    }
                }, gravity);
                break;
        }
    }

    /**
     * Asks the pump for the data that the screen edits, behind the progress display.
     */
    private void request(AppResources.Screen screen, int titleId, TaggedCodec packet) {
        pendingScreen = screen;
        pendingClock = null;
        // The listener is registered and the packet sent only from the message's callback, after
        // the progress display is up.
        activity.showMessageNoTimeout(context.getString(R.string.str_329, context.getString(titleId)), () -> {
            PumpManager.getInstance(context).addConnectionCallback(pumpListener);
            PumpManager.getInstance(context).sendCommand(packet);
        });
    }

    private void onPumpData(TaggedCodec response) {
        if (response == null || !response.isFromBytes()) {
            return;
        }
        Object data = null;
        if (response instanceof StatusPacket) {
            // A StatusPacket always yields bolus data, whatever pendingScreen holds.
            data = new BolusSettingPage.PageState((StatusPacket) response);
        } else if (response instanceof ClockPacket) {
            // The clock is held and the listener kept; the screen opens only when the status
            // report follows.
            pendingClock = (ClockPacket) response;
            PumpManager.getInstance(context).sendCommand(new StatusReportPacket());
            return;
        } else if (response instanceof StatusReportPacket) {
            StatusReportPacket status = (StatusReportPacket) response;
            // Trace for the time item: the ClockPacket is stored, then a StatusReportPacket
            // arrives with pendingScreen v_Setting_Time, so both go into DeviceTimeArgs.
            if (pendingScreen == AppResources.Screen.v_Setting_Time) {
                data = new DeviceTimeView.DeviceTimeArgs(pendingClock, status);
            } else if (pendingScreen == AppResources.Screen.v_Setting_UserOption) {
                data = new UserOptionSettingView.UserOptionData(status);
            } else if (pendingScreen == AppResources.Screen.v_Setting_Sensor) {
                data = new CgmSettingsView.SensorScreenState(status);
            } else if (pendingScreen == AppResources.Screen.v_Setting_xDrip) {
                data = new XdripSettingsScreen.CgmDataHolder(status);
            }
        }
        // Replies of other kinds, or for no request, are left to their own listeners.
        if (data == null) {
            return;
        }
        // Unregistered before opening, so later replies do not open the screen a second time.
        PumpManager.getInstance(context).removeConnectionCallback(pumpListener);
        // Copied into finals because the lambda runs after hideMessage, when pendingScreen has
        // already been cleared.
        final AppResources.Screen screen = pendingScreen;
        final Object screenData = data;
        // Once cleared, a later StatusReportPacket matches no branch and is ignored.
        pendingScreen = null;
        activity.hideMessage(() -> open(screen, screenData));
    }

    private void open(AppResources.Screen screen, Object data) {
        // With no result listener, nothing is handed back to the menu; every screen opened here
        // slides in from the right.
        navigator.showScreenWithData(screen, data, null, BaseScreen.Direction.IN_LEFT, null);
    }

    /**
     * The menu came up from the bottom and leaves downwards. Removal is retried every 100 ms until
     * the navigator accepts it.
     */
    private void close() {
        if (!closing) {
            closing = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (!navigator.removeVisibleView(BaseScreen.TransitionSpec.OUT_DOWN, null)) {
                        postDelayed(this, 100);
                    }
                }
            });
        }
    }
}
