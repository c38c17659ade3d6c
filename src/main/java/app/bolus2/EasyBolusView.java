/*
 * Lets the user set a bolus amount held in a ProfilePacket and start it on the pump. onShow reads
 * a BolusState from the screen data, fills the title, amount and recent-time line, and registers
 * the connection and password listeners that onHidden removes again. The plus and minus buttons
 * change field4 of the shared ProfilePacket in place. The complete button asks for confirmation
 * and, on approval, sends a ValuePacket with that amount. The pump's reply comes back through
 * BolusStateListener, which either opens the injection sub screen or shows a warning dialog.
 */
package app.bolus2;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.AppResources.SubScreen;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen.Direction;
import com.lormenix.anydana.BaseScreen.ResultCallback;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.PumpManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.bluetooth.packet.ProfilePacket;
import app.bluetooth.packet.SchedulePacket;
import app.bluetooth.packet.ValuePacket;
import app.password.PasswordView;
import popup.TitleIconDoneDialog;
import popup.TitleOkCancelDialog;
import app.screen.MainScreen;
import app.screen.ScreenNavigator;
import app.theme.GlucoseUtils;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;
import codec.tags.TaggedCodec;
import pump.packet.StatusPacket;
import util.PrefsHelper;

public class EasyBolusView extends EasyScreen implements View.OnClickListener {

    /**
     * Inflates the detail layout to fill this screen, routes the plus, minus and complete buttons
     * to onClick, and replaces the complete button's text with the start string.
     */
    public EasyBolusView(BaseActivity activity, ScreenNavigator store, MainScreen router) {
        super(activity, store, router);
        View root = inflate(activity, R.layout.layout_easy_bolus_setting_detail, null);
        addView(root, new FrameLayout.LayoutParams(-1, -1));
        this.titleText = root.findViewById(R.id.txt_title);
        this.valueText = root.findViewById(R.id.txt_value);
        this.recentText = root.findViewById(R.id.txt_recent);
        this.completeButton = root.findViewById(R.id.btn_complete);
        this.completeButton.setOnClickListener(this);
        root.findViewById(R.id.btn_plus).setOnClickListener(this);
        root.findViewById(R.id.btn_minus).setOnClickListener(this);
        this.completeButton.setText(activity.getString(R.string.easy_start));
    }

    /**
     * Steps field4 up or down, then clamps it to the range 0 to field10. Below 1000 the step is
     * field12. At or above 1000 the step is 100 in both branches, because a field12 of 10 is
     * multiplied by 10 and any other value is replaced by 100. Example with field12 = 10: plus
     * takes 990 to 1000, then to 1100. Minus takes 1100 to 1000, and because the minus test is
     * strictly above 1000, the next minus gives 990.
     */
    private void adjustAmount(boolean plus) {
        int curr = state.setting.getField4();
        if (plus) {
            int diff = state.setting.getField12();
            if (curr >= 1000) {
                if (diff != 10) {
                    curr += 100;
                } else {
                    diff = state.setting.getField12() * 10;
                    curr += diff;
                }
            } else {
                curr += diff;
            }
            if (curr >= state.setting.getField10()) {
                curr = state.setting.getField10();
            }
        } else {
            int diff = state.setting.getField12();
            if (curr > 1000) {
                if (diff != 10) {
                    curr -= 100;
                } else {
                    diff = state.setting.getField12() * 10;
                    curr -= diff;
                }
            } else {
                curr -= diff;
            }
            if (curr <= 0) {
                curr = 0;
            }
        }
        // The amount is written into the ProfilePacket held by state, so the confirm step later
        // sends this same value.
        this.state.setting.setField4(curr);
        this.valueText.setText(GlucoseUtils.formatGlucose(curr));
        SpeechPlayer.getInstance(context).speakText(GlucoseUtils.formatGlucose(curr));
    }

    /**
     * Added in onShow and removed in onHidden; on each password event it queues the screen title
     * for speech.
     */
    private PasswordView.PasswordListener refreshTask = () -> refreshTitle();
    private void refreshTitle() {
        SpeechPlayer.getInstance(context).speakQueued(getTopTitle(), 0);
    }
    /**
     * Handles the confirm dialog's result. Source 1 sends a ValuePacket with field4 and 0, but
     * only when field4 is above 0, so a zero amount sends nothing and speaks nothing. Any other
     * source speaks the cancel string. The pump's reply arrives later in
     * BolusStateListener.onResponse.
     */
    private void onBolusPopupResult(int source, Object data) {
        if (source == 1) {
            if (state.setting.getField4() > 0) {
                PumpManager.getInstance(context).sendCommand(new ValuePacket(state.setting.getField4(), 0) );
            }
        } else {
            SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_cancel));
        }
    }

    public String getTopTitle() {
        return this.activity.getString(R.string.easy_main_menu_bolus);
    }
    /**
     * Only when data is a BolusState are state and the text views refreshed; the theme and both
     * listeners are applied either way.
     */
    public void onShow() {
        if (this.data != null && this.data instanceof BolusState) {
            this.state = (BolusState) this.data;
            String title = "";
            // field3 picks the meal string for the injection title; any value other than 1, 2 or 3
            // formats the title with an empty string.
            switch (this.state.setting.getField3()) {
                case 1:
                    title = this.activity.getString(R.string.easy_injection_format, new Object[] {this.activity.getString(R.string.easy_bolus_setting_menu_breakfast)});
                    break;
                case 2:
                    title = this.activity.getString(R.string.easy_injection_format, new Object[] {this.activity.getString(R.string.easy_bolus_setting_menu_lunch)});
                    break;
                case 3:
                    title = this.activity.getString(R.string.easy_injection_format, new Object[] {this.activity.getString(R.string.easy_bolus_setting_menu_dinner)});
                    break;
                default:
                    title = this.activity.getString(R.string.easy_injection_format, new Object[] {""});
                    break;
            }
            this.titleText.setText(title);
            this.valueText.setText(GlucoseUtils.formatGlucose(this.state.setting.getField4()));
            this.recentText.setVisibility(View.VISIBLE);
            // Starts from the current date with the hour from field6 and the minute from field7
            // (Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE). When lastBolus exists, its
            // status is added as hours through field 10, HOUR. For example, field6 = 7, field7 =
            // 30 and a status of 2 show 09:30.
            Calendar cal = Calendar.getInstance();
            cal.set(11, this.state.setting.getField6());
            cal.set(12, this.state.setting.getField7());
            if (this.state.lastBolus != null)
                cal.add(10, this.state.lastBolus.getStatus());
            SimpleDateFormat sdfAmPm ;
            // The display-time preference selects a 12-hour pattern with the AM/PM marker first;
            // otherwise a 24-hour pattern is used.
            if (PrefsHelper.getInstance(context).getBoolean("PREF_KEY_DISPLAY_TIME")) {
                sdfAmPm =  new SimpleDateFormat("a hh:mm", Locale.getDefault());
            } else {
                sdfAmPm =  new SimpleDateFormat("HH:mm", Locale.getDefault());
            }
            String gluocose = GlucoseUtils.formatGlucose(this.state.setting.getField8());
            String date = sdfAmPm.format(cal.getTime());
            // Joins the time, a space, the formatted field8 value and the str_009 suffix, with no
            // space before the suffix.
            date = String.format("%s %s%s", date, gluocose, this.activity.getString(R.string.str_009));
            this.recentText.setText(date);
        }
        applyTheme();
        PumpManager.getInstance(context).addConnectionCallback(stateListener);
        activity.addPasswordInputListener(refreshTask);
    }
    public boolean onBackPressed() {
        openEasyMain();
        return true;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_complete:
                // The dialog's title is the current title text and its result goes to
                // onBolusPopupResult; nothing is sent to the pump until the user confirms.
                TitleOkCancelDialog.show(activity, store, "POPUP_BOLUS_CONFIRM", (source, data) -> onBolusPopupResult(source, data), titleText.getText().toString(),
                        activity.getString(R.string.easy_popup_bolus_start_content), activity.getString(R.string.easy_start), activity.getString(R.string.easy_cancel));
                return;
            case R.id.btn_minus:
                adjustAmount(false);
                return;
            case R.id.btn_plus:
                adjustAmount(true);
                return;
            default:
                return;
        }
    }

    public void applyTheme() {
        super.applyTheme();
        this.completeButton.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
    }

    public void onHidden() {
        super.onHidden();
        PumpManager.getInstance(this.context).removeConnectionCallback(this.stateListener);
        activity.removePasswordInputListener(this.refreshTask);
    }

    public boolean isBackEnabled() {
        return true;
    }

    private class BolusStateListener implements PumpManager.ConnectionCallback {

        @Override
        public void onConnectionChanged(boolean rfcommConnected, boolean bluetoothConnected, boolean encrypted, boolean paired, boolean ready, BluetoothDevice device, boolean pairing, boolean error) {

        }
        /**
         * Result callback of the injection sub screen; the selection is ignored and only the start
         * voice is spoken.
         */
        private void showInjectionStart(int selection) {
            SpeechPlayer.getInstance(context).speakText(EasyBolusView.this.activity.getString(R.string.easy_voice_injection_start));
        }
        /**
         * A ValuePacket with value 0 opens the injection sub screen, with field3 and field4 packed
         * into InjectionInfo. Any other value shows the rebolus warning dialog instead. A
         * SchedulePacket is only logged, and other packet types are ignored.
         */
        private void onBolusStatus(TaggedCodec data) {
            if (data instanceof ValuePacket) {
                ValuePacket valuePacket = (ValuePacket) data;
                logger.logDebug(tag, "DanaR_Packet_Bolus_Set_Step_Bolus_Start Status" + valuePacket.getValue());
                if (valuePacket.getValue() == 0) {
                    EasyBolusInjectionView.InjectionInfo info = new EasyBolusInjectionView.InjectionInfo(state.setting.getField3(), state.setting.getField4());
                    router.showSubScreenWithData(SubScreen.v_Sub_Easy_Bolus_Injection, info, null, Direction.IN_LEFT_SYNC, (ResultCallback) (i) -> showInjectionStart(i));
                } else {
                    EasyBolusView easyBolusView = EasyBolusView.this;
                    TitleIconDoneDialog.show(easyBolusView.activity, easyBolusView.store, "", null, EasyBolusView.this.activity.getString(R.string.easy_popup_rebolus_title), R.drawable.icon_common_warning01, EasyBolusView.this.activity.getString(R.string.easy_popup_rebolus_content));
                }
            } else if (data instanceof SchedulePacket) {
                SchedulePacket schedulePacket = (SchedulePacket) data;
                logger.logDebug(tag, "Status = " + schedulePacket.getField3());
            }
        }
        /**
         * Only non-null packets that report isFromBytes are handled. Handling is posted to this
         * view's queue so that the UI work runs on the UI thread.
         */
        public void onResponse(TaggedCodec data) {
            if (data != null && data.isFromBytes()) {
                post(() -> {
                    onBolusStatus(data);
                });
            }
        }
    }
    /**
     * Set in onShow from the screen data. adjustAmount, the confirm result and the listener all
     * read its ProfilePacket, so it must be set before any button is used.
     */
    private BolusState state;
    /**
     * A single instance, so the object that onShow adds is the same one that onHidden removes.
     */
    private PumpManager.ConnectionCallback stateListener = new BolusStateListener();
    private TextView titleText, valueText, recentText;
    private Button completeButton;

    static class BolusState {
        private StatusPacket lastBolus;
        private ProfilePacket setting;

        /**
         * Without a StatusPacket, lastBolus stays null and onShow adds no hour offset to the
         * recent time.
         */
        BolusState(ProfilePacket profilePacket) {
            this.lastBolus = null;
            this.setting = profilePacket;
        }
        BolusState(ProfilePacket profilePacket, StatusPacket statusPacket) {
            this.setting = profilePacket;
            this.lastBolus = statusPacket;
        }
    }

}
