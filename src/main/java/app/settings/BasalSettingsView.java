/*
 * Shows the pump's four basal profiles by chaining pump requests. load puts up the progress
 * message, registers pumpListener and asks for the active profile number. Each reply handled in
 * onPumpData sends the next request until all four profiles are in, and only then is the message
 * hidden and showProfiles fills and reveals the schedule views. onEditRequested hands the loaded
 * values to the editor and reloads after a saved result, and close unregisters the listener and
 * removes the screen. load resets loadedCount, profiles and the limits, and the reply chain fills
 * them.
 */
package app.settings;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.PumpManager;

import app.packet.ArrayPacket101;
import app.packet.ArrayPacket103;
import app.packet.ValuePacket99;
import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.theme.ThemeColors;
import codec.tags.TaggedCodec;
import util.PrefsHelper;

/**
 * The pump's four basal profiles, one BasalScheduleView each. On every showing it reads the active
 * profile number, the rate limits and the four profiles from the pump; "Edit" opens the editor for
 * one profile and a saved edit reads them again.
 */
public class BasalSettingsView extends TitleBarScreen implements View.OnClickListener, BasalScheduleView.BasalEditListener {

    /**
     * One title resource per profile. Its length sizes the view and profile arrays, and a title is
     * used only when no label is stored for that profile.
     */
    private static final int[] PROFILE_TITLES = {R.string.str_215, R.string.str_216, R.string.str_217, R.string.str_218};

    private ScreenNavigator navigator = null;
    /**
     * Indexed by profile number; each view stays hidden until a whole load has finished.
     */
    private BasalScheduleView[] scheduleViews = new BasalScheduleView[PROFILE_TITLES.length];
    /**
     * Filled by index as replies arrive, so profiles[2] is the third ArrayPacket101 reply of a
     * load. showProfiles and onEditRequested read it.
     */
    private ArrayPacket101[] profiles = new ArrayPacket101[PROFILE_TITLES.length];
    /**
     * The active profile number, the maximum hourly rate and the rate step, as the pump reports them.
     */
    private int slot = 0;
    private int maxRate = 0;
    private int increment = 0;
    /**
     * Number of profiles read so far in the current load; the next request asks for this one.
     */
    private int loadedCount = 0;
    /**
     * Set by the first close so that repeated back presses queue only one removal; onShow clears
     * it.
     */
    private boolean closing = false;

    /**
     * Connection changes are ignored; only replies matter here.
     */
    private PumpManager.ConnectionCallback pumpListener = new PumpManager.ConnectionCallback() {
        @Override
        public void onConnectionChanged(boolean bleConnected, boolean passkeyVerified, boolean securityEnabled, boolean pumpSelected, boolean protocolReady, BluetoothDevice device, boolean hasEnv, boolean pumpConnected) {
        }

        @Override
        public void onResponse(final TaggedCodec response) {
            // View.post moves the reply onto the UI thread, so onPumpData never runs alongside
            // load or close and may touch the views.
            post(() -> onPumpData(response));
        }
    };

    public BasalSettingsView(BaseActivity activity, ScreenNavigator navigator) {
        super(activity);
        this.navigator = navigator;

        View view = View.inflate(activity, R.layout.layout_setting_basal, null);
        // -1 is MATCH_PARENT in both directions, so the inflated layout fills the screen.
        this.addView(view, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout list = (LinearLayout) view.findViewById(R.id.lay_basal_list);

        setTitle(R.string.setting_menu_basal);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);

        for (int i = 0; i < scheduleViews.length; i++) {
            scheduleViews[i] = new BasalScheduleView(activity);
            // The index given here comes back as the type in onEditRequested and selects
            // profiles[type].
            scheduleViews[i].setType(i);
            scheduleViews[i].setOnTitleClickListener(this);
            scheduleViews[i].setVisibility(GONE);
            list.addView(scheduleViews[i]);
        }
    }

    @Override
    public void onShow() {
        applyTheme();
        closing = false;
        load();
    }

    private void load() {
        // Reset first so that the first profile reply of a reload lands in profiles[0] again.
        loadedCount = 0;
        activity.showMessageNoTimeout(context.getString(R.string.str_329, context.getString(R.string.setting_menu_basal)), () -> {
            // The listener is added and the first request sent from the message's callback, after
            // the progress display is up.
            PumpManager.getInstance(context).addConnectionCallback(pumpListener);
            PumpManager.getInstance(context).sendCommand(new ValuePacket99());
        });
    }

    /**
     * The replies come in the order of the requests: the profile number, the limits, then the
     * profiles 0 to 3.
     */
    private void onPumpData(TaggedCodec response) {
        // Only replies decoded from pump bytes count; anything else passing through the listener
        // is dropped.
        if (response == null || !response.isFromBytes()) {
            return;
        }
        if (response instanceof ValuePacket99) {
            slot = ((ValuePacket99) response).getValue();
            // Each reply sends the next request, so the order profile number, limits, profiles
            // holds for as long as the pump answers.
            PumpManager.getInstance(context).sendCommand(new ArrayPacket103());
        } else if (response instanceof ArrayPacket103) {
            ArrayPacket103 limits = (ArrayPacket103) response;
            maxRate = limits.getPrimaryValue();
            increment = limits.getSecondaryValue();
            // With the pump's extra flag the step is reported in tenths of the rate unit.
            if (PumpManager.getInstance(context).isExtraFlagSet()) {
                increment *= 10;
            }
            PumpManager.getInstance(context).sendCommand(new ArrayPacket101(0));
        } else if (response instanceof ArrayPacket101) {
            // Trace: a reply while loadedCount is 2 goes to profiles[2], the count becomes 3 and
            // profile 3 is requested. After the fourth reply the chain stops.
            profiles[loadedCount] = (ArrayPacket101) response;
            loadedCount++;
            if (loadedCount < profiles.length) {
                PumpManager.getInstance(context).sendCommand(new ArrayPacket101(loadedCount));
            } else {
                // The listener is dropped before hiding, so later ArrayPacket101 replies are no
                // longer stored here.
                PumpManager.getInstance(context).removeConnectionCallback(pumpListener);
                activity.hideMessage(this::showProfiles);
            }
        }
    }

    private void showProfiles() {
        String mac = PrefsHelper.getInstance(context).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
        for (int i = 0; i < scheduleViews.length; i++) {
            // Labels are stored per connected pump and profile index, for example
            // PREF_KEY_BASAL_LABEL_NAME_<address>_2 for the third profile.
            String label = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_BASAL_LABEL_NAME_" + mac + "_" + i, null);
            // A missing or empty label falls back to the profile's title resource.
            String title = label == null || label.equals("") ? context.getString(PROFILE_TITLES[i]) : label;
            scheduleViews[i].setTitle(title);
            scheduleViews[i].refreshTotalTitle();
            // Every profile is non-null here because showProfiles runs only after all four
            // replies.
            scheduleViews[i].setBarchartData(profiles[i].getEntryList());
            scheduleViews[i].setTimeRange(0, 1);
            scheduleViews[i].setVisibility(VISIBLE);
        }
    }

    /**
     * A saved edit reports true, and the profiles are read again.
     */
    @Override
    public void onEditRequested(int type) {
        // The editor gets the active profile number, the chosen profile index, both limits and
        // that profile's loaded data.
        BasalEditView.BasalSetting setting = new BasalEditView.BasalSetting(slot, type, maxRate, increment, profiles[type]);
        navigator.showScreenWithData(AppResources.Screen.v_Setting_BasalEdit, setting, result -> {
            // Only a result equal to Boolean.TRUE reloads; null or false leaves the shown data as
            // it is.
            if (Boolean.TRUE.equals(result)) {
                load();
            }
        }, BaseScreen.Direction.IN_LEFT, null);
    }

    @Override
    public boolean onBackPressed() {
        close();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_titlebase_left) {
            close();
        }
    }

    private void close() {
        if (!closing) {
            closing = true;
            // Unregistering stops a load still in progress from reacting to further replies.
            PumpManager.getInstance(context).removeConnectionCallback(pumpListener);
            post(new Runnable() {
                @Override
                public void run() {
                    // The same Runnable reposts itself every 100 ms until the navigator reports
                    // that the removal is done.
                    if (!navigator.removeVisibleView()) {
                        postDelayed(this, 100);
                    }
                }
            });
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        // Parses the shared main colour once and hands the int to every schedule view. onShow
        // calls this, so a changed theme shows on the next display.
        int color = Color.parseColor(ThemeColors.getInstance(context).mainColor);
        for (BasalScheduleView view : scheduleViews) {
            view.setTheme(color);
        }
    }
}
