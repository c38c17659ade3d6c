/*
 * Edits one dose or basal value with plus and minus buttons, speaks each change, and on
 * confirmation writes it to the pump through a request-and-reply exchange. onShow takes a
 * BolusSettings from data as state and registers syncListener and the password listener; onHidden
 * removes both. completeSetting sends SettingsPacket for the three meal modes or ArrayPacket103
 * for the six basal modes. syncListener patches the pump's reply and sends RatePacket or
 * ArrayPacket104. When the write reply carries 0 in its checked field, the listener reports a
 * BolusResult and returns to the parent list through finishWhenIdle.
 */
package app.bolus2;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.PumpManager;

import app.bluetooth.packet.RatePacket;
import app.bluetooth.packet.SettingsPacket;
import app.packet.ArrayPacket103;
import app.packet.ArrayPacket104;
import app.password.PasswordView;
import app.screen.MainScreen;
import app.screen.ScreenNavigator;
import app.theme.GlucoseUtils;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;
import codec.tags.TaggedCodec;

import java.util.Arrays;

public class EasyBolusSetting extends EasyScreen implements View.OnClickListener {

    /**
     * Input for the screen, passed in as data. mode picks the title, the packets and the hours to
     * change; value is the starting number and adjustValue edits it in place. maxValue is the
     * upper clamp and step the normal increment.
     */
    public static class BolusSettings {

        private SettingMode mode;
        private int value;
        private int maxValue;
        private int step;

        public  BolusSettings (SettingMode mode, int value, int maxValue, int step) {
            this.mode = mode;
            this.value = value;
            this.maxValue = maxValue;
            this.step = step;

        }
    }

    /**
     * Outcome handed to resultListener after the pump answers the write: the mode edited and the
     * value that was sent.
     */
    public static class BolusResult {

        private SettingMode mode;
        private int value;

        public BolusResult(SettingMode mode, int value) {

            this.mode = mode;
            this.value = value;
        }

        public SettingMode getMode() {
            return mode;
        }

        public int getValue() {
            return value;
        }
    }



    /**
     * The three meal modes use the SettingsPacket/RatePacket pair; the six MODE2_* and MODE4_*
     * modes patch hours of a 24-entry array through ArrayPacket103/ArrayPacket104.
     */
    enum SettingMode {BREAKFAST, LUNCH, DINNER,
        MODE2_DAY, MODE2_NIGHT, MODE4_DAY1, MODE4_DAY2, MODE4_NIGHT1, MODE4_NIGHT2};

    /**
     * Null until onShow receives a BolusSettings; the click, back and response paths read
     * state.mode without a null check.
     */
    private BolusSettings state;

    private TextView titleView;
    private TextView valueView;

    private Button completeButton;

    public EasyBolusSetting(BaseActivity activity, ScreenNavigator router, MainScreen parent) {
        super(activity, router, parent);

        View content = View.inflate(activity, R.layout.layout_easy_bolus_setting_detail, null);
        addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        titleView = (TextView) content.findViewById(R.id.txt_title);
        valueView = (TextView) content.findViewById(R.id.txt_value);
        completeButton = (Button) content.findViewById(R.id.btn_complete);
        completeButton.setOnClickListener(this);

        // Plus and minus share this listener; onClick tells them apart by view id.
        View view = content.findViewById(R.id.btn_plus);
        view.setOnClickListener(this);
        view = content.findViewById(R.id.btn_minus);
        view.setOnClickListener(this);

        view = content.findViewById(R.id.txt_recent);
        view.setVisibility(View.GONE); // hide recent value
    }

    /**
     * Speaks the confirmation and only starts the exchange by sending the mode's first packet;
     * state.value is put into a packet later, in syncListener, when the pump's reply arrives.
     */
    private void completeSetting() {

        SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_common_setting_complete));

        switch (state.mode) {
            case BREAKFAST:
            case LUNCH:
            case DINNER:
                // send Settings Packet
                PumpManager.getInstance(context).sendCommand(new SettingsPacket());
                break;
            case MODE2_DAY:
            case MODE2_NIGHT:
            case MODE4_DAY1:
            case MODE4_DAY2:
            case MODE4_NIGHT1:
            case MODE4_NIGHT2:
                PumpManager.getInstance(context).sendCommand(new ArrayPacket103());
                break;
        }
    }

    /**
     * Keeps repeated back presses or replies from starting more than one navigation loop; onShow
     * clears it for the next showing.
     */
    private boolean navigating = false;

    /**
     * Returns to the screen the mode came from: meal modes go to the bolus setting list, MODE2_*
     * to the basal setting screen and MODE4_* to the day/night basal screen.
     */
    private void finishWhenIdle() {

        if (!navigating) {

            navigating = true;
            post(new Runnable() {
                @Override
                public void run() {

                    AppResources.SubScreen subScreen = AppResources.SubScreen.v_Sub_Easy_Bolus_Setting;

                    switch (state.mode) {
                        case MODE2_DAY:
                        case MODE2_NIGHT:
                            subScreen = AppResources.SubScreen.v_Sub_Easy_Basal_Setting;
                            break;
                        case MODE4_DAY1:
                        case MODE4_DAY2:
                        case MODE4_NIGHT1:
                        case MODE4_NIGHT2:
                            subScreen = AppResources.SubScreen.v_Sub_Easy_Basal_DayNight_Setting;
                            break;
                    }

                    // showSubScreen returns false when it cannot switch yet; the same runnable is
                    // posted again every 100 ms until it succeeds, and navigating stays true
                    // meanwhile.
                    if (!router.showSubScreen(subScreen, BaseScreen.Direction.IN_RIGHT_SYNC, null)) {

                        postDelayed(this, 100);
                    }
                }
            });
        }
    }

    /**
     * Registered between onShow and onHidden; each pump reply moves the write sequence one step
     * further.
     */
    private PumpManager.ConnectionCallback syncListener = new PumpManager.ConnectionCallback() {

        private void handleResponse(TaggedCodec response) {

            // Built fresh for each reply: hours outside the edited range are copied from the
            // pump's entries, and hours inside it get state.value. In most modes the copies reach
            // index 23, so getEntries() with fewer than 24 items makes arraycopy throw.
            int newBasal[] = new int[24]; // 24 hours ...

            if (response instanceof ArrayPacket103) {

                ArrayPacket103 packet = (ArrayPacket103)response;

                switch (state.mode) {

                    case MODE2_DAY: // day = 08-20 hr
                        System.arraycopy(packet.getEntries(), 0, newBasal, 0, 8);
                        System.arraycopy(packet.getEntries(), 20, newBasal, 20, 4);

                        // Example: with state.value 50 the result is pump hours 0-7, then 50 for
                        // hours 8-19, then pump hours 20-23.
                        for (int i = 8; i < 20; i++) {
                            newBasal[i] = state.value;
                        }

                        break;

                    // Night wraps past midnight, so the middle block 8-19 is copied and both ends,
                    // 0-7 and 20-23, are overwritten.
                    case MODE2_NIGHT: // night = 20-08 hr (not-continuous)
                        System.arraycopy(packet.getEntries(), 8, newBasal, 8, 12);

                        for (int i = 0; i < 24; i++) {
                            if (i < 8 || i >= 20)
                                newBasal[i] = state.value;
                        }

                        break;

                    case MODE4_DAY1: // day1 = 08-14 hr
                        System.arraycopy(packet.getEntries(), 0, newBasal, 0, 8);
                        System.arraycopy(packet.getEntries(), 14, newBasal, 14, 10);

                        for (int i = 8; i < 14; i++) {
                            newBasal[i] = state.value;
                        }

                        break;

                    case MODE4_DAY2:
                        System.arraycopy(packet.getEntries(), 0, newBasal, 0, 14);
                        System.arraycopy(packet.getEntries(), 20, newBasal, 20, 4);

                        for (int i = 14; i < 20; i++) {
                            newBasal[i] = state.value;
                        }

                        break;

                    // The copy takes hours 2-21, then the loop overwrites 0-1 and 20-23, so only
                    // hours 2-19 keep the pump's values.
                    case MODE4_NIGHT1:
                        System.arraycopy(packet.getEntries(), 2, newBasal, 2, 20);

                        for (int i = 0; i < 24; i++) {
                            if (i < 2 || i >= 20) {
                                newBasal[i] = state.value;
                            }
                        }

                        break;

                    // Sets hours 2-7; hours 0-1 and 8-23 keep the pump's values.
                    case MODE4_NIGHT2:
                        System.arraycopy(packet.getEntries(), 0, newBasal, 0, 2);
                        System.arraycopy(packet.getEntries(), 8, newBasal, 8, 16);

                        for (int i = 2; i < 8; i++) {
                            newBasal[i] = state.value;
                        }

                        break;

                }

                logger.logInfo(tag, "new Basal = " + Arrays.toString(newBasal));

                // Sends the whole patched day back. The ArrayPacket104 reply handled below ends
                // the flow.
                PumpManager.getInstance(context).sendCommand(new ArrayPacket104(newBasal));
            }

            // An ArrayPacket103 reply also runs through this chain, matches no branch and leaves
            // by the last else's return, so no navigation happens at that step.
            if (response instanceof ArrayPacket104) {

                // Only a reply with sequence 0 counts as the finished write; other sequences are
                // ignored.
                if (((ArrayPacket104)response).getSequence() != 0) return;

                // pack written.
                // complete bolus setting ...
                logAndClose();

                if (resultListener != null) {

                    // No return follows, so this case goes on to finishWhenIdle after reporting.
                    resultListener.onResult(new BolusResult(state.mode, state.value));
                }

            } else if (response instanceof SettingsPacket) {

                SettingsPacket settingsEntry = (SettingsPacket)response;

                // Only the chosen meal's field is replaced. The other fields keep the pump's
                // values and go back unchanged in the RatePacket.
                switch (state.mode) {
                    case BREAKFAST:
                        settingsEntry.setField4(state.value);
                        break;
                    case LUNCH:
                        settingsEntry.setField6(state.value);
                        break;
                    case DINNER:
                        settingsEntry.setField8(state.value);
                        break;
                }

                PumpManager.getInstance(context).sendCommand(new RatePacket(
                        settingsEntry.getField2(),
                        settingsEntry.getField4(),
                        settingsEntry.getField6(),
                        settingsEntry.getField8()));

                // Returns so that navigation waits for the RatePacket reply.
                return;
            }

            else if (response instanceof RatePacket) {

                // A nonzero getField2() is ignored; only 0 lets the flow report the result and
                // navigate.
                if (((RatePacket)response).getField2() != 0) return;

                // pack written.
                if (resultListener != null) {

                    resultListener.onResult(new BolusResult(state.mode, state.value));
                }

            } else return;

            finishWhenIdle();
        }

        @Override
        public void onConnectionChanged(boolean connected, boolean encrypted, boolean keysReceived, boolean pairingRequired, boolean deviceLost, BluetoothDevice device, boolean connectionError, boolean closeAfterResponse) {
        }

        @Override
        public void onResponse(final TaggedCodec response) {

            // Drops null and any reply whose isFromBytes() is false. The rest is handled later
            // through post rather than inside this callback.
            if (response == null || !response.isFromBytes())
                return;

            post(() -> handleResponse(response));
        }
    };

    /**
     * Changes state.value by one press, then shows and speaks the formatted result. Basal modes
     * move by step, or by 100 when isExtraFlagSet() is true. Both kinds of mode clamp the result
     * to the range 0 to maxValue.
     */
    private void adjustValue(boolean isPlus) {

        switch (state.mode) {
            case BREAKFAST:
            case LUNCH:
            case DINNER:
                if (isPlus) {
                    // Meal modes move by step below 1000 and by 100 from 1000 up (step 10 gives
                    // 10*10, any other step gives 100 directly). Plus tests < 1000 and minus tests
                    // <= 1000, so with step 10 going up runs 990, 1000, 1100 and going down runs
                    // 1100, 1000, 990.
                    if (state.value < 1000) {
                        state.value += state.step;
                    } else {
                        if (state.step != 10) state.value += 100;
                        else state.value += 10 * state.step;
                    }
                    if (state.value >= state.maxValue)
                        state.value = state.maxValue;
                } else {
                    if (state.value <= 1000) {
                        state.value -= state.step;
                    } else {
                        if (state.step != 10) state.value -= 100;
                        else state.value -= 10 * state.step;
                    }
                    if (state.value <= 0)
                        state.value = 0;
                }
                break;
            case MODE2_DAY:
            case MODE2_NIGHT:
            case MODE4_DAY1:
            case MODE4_DAY2:
            case MODE4_NIGHT1:
            case MODE4_NIGHT2:
                if (isPlus) {
                    state.value += (!PumpManager.getInstance(context).isExtraFlagSet() ? state.step : 100);
                    if (state.value >= state.maxValue)
                        state.value = state.maxValue;
                } else {
                    state.value -= (!PumpManager.getInstance(context).isExtraFlagSet() ? state.step : 100);
                    if (state.value <= 0)
                        state.value = 0;
                }
                break;
        }

        valueView.setText(GlucoseUtils.formatGlucose(state.value));
        SpeechPlayer.getInstance(context).speakText(GlucoseUtils.formatGlucose(state.value));
    }

    private void showTitle() {

        SpeechPlayer.getInstance(context).speakText(getTopTitle());
    }

    /**
     * Speaks the title again after a password event.
     */
    private PasswordView.PasswordListener resumeListener = () -> showTitle();

    @Override
    public String getTopTitle() {

        // Stays empty while no state is set. The method also writes the title into titleView, so
        // calling it updates the screen as well as returning the text.
        String title = "";
        if (state != null)
        {
            switch (state.mode) {
                case BREAKFAST:
                    title = activity.getString(R.string.easy_bolus_setting_breakfast);
                    break;
                case LUNCH:
                    title = activity.getString(R.string.easy_bolus_setting_lunch);
                    break;
                case DINNER:
                    title = activity.getString(R.string.easy_bolus_setting_dinner);
                    break;
                case MODE2_DAY:
                    title = activity.getString(R.string.easy_basal_setting_mode2_menu_day);
                    break;
                case MODE2_NIGHT:
                    title = activity.getString(R.string.easy_basal_setting_mode2_menu_night);
                    break;
                case MODE4_DAY1:
                    title = activity.getString(R.string.easy_basal_setting_mode4_menu_day1);
                    break;
                case MODE4_DAY2:
                    title = activity.getString(R.string.easy_basal_setting_mode4_menu_day2);
                    break;
                case MODE4_NIGHT1:
                    title = activity.getString(R.string.easy_basal_setting_mode4_menu_night1);
                    break;
                case MODE4_NIGHT2:
                    title = activity.getString(R.string.easy_basal_setting_mode4_menu_night2);
                    break;
            }
        }
        titleView.setText(title);
        return title;
    }

    @Override
    public void onShow() {

        // Cleared so that a new showing can navigate again after an earlier finishWhenIdle.
        navigating = false;

        // Without BolusSettings data, state keeps its previous value, which is null on the first
        // showing.
        if (data != null && data instanceof BolusSettings) {

            state = (BolusSettings) data;
            valueView.setText(GlucoseUtils.formatGlucose(state.value));
        }
        applyTheme();

        // Paired with the removals in onHidden, so both listeners are registered only between
        // onShow and onHidden.
        PumpManager.getInstance(context).addConnectionCallback(syncListener);

        activity.addPasswordInputListener(resumeListener);
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    @Override
    public boolean onBackPressed()
    {
        // Back leaves through the same navigation as a finished write but sends nothing, and
        // returns true to consume the key.
        SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_backkey));
        finishWhenIdle();
        return true;
    }

    @Override
    public void onClick(View v) {

        boolean isPlus = false;

        switch (v.getId()) {
            // No break here: isPlus is set and control falls into the minus case, so both buttons
            // share the adjustValue call.
            case R.id.btn_plus:
                isPlus = true;
            case R.id.btn_minus:
                adjustValue(isPlus);
                break;
            case R.id.btn_complete:
                completeSetting();
                break;
        }
    }

    @Override
    public void applyTheme() {

        super.applyTheme();
        // Color.parseColor throws IllegalArgumentException if mainColor is not a color string it
        // accepts.
        completeButton.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));

    }

    @Override
    public void onHidden() {
        super.onHidden();

        PumpManager.getInstance(context).removeConnectionCallback(syncListener);
        activity.removePasswordInputListener(resumeListener);
    }
}
