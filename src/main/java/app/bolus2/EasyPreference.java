/*
 * Offers two pump settings, options and time, and a way on to the confirm sub screen. Tapping an
 * item shows a waiting message whose action sends a request packet through PumpManager. The pump's
 * reply arrives in the ConnectionCallback, which hides the message and opens the options screen,
 * the device time screen or the time zone popup, depending on the reply type; a choice made in
 * that popup sends a further packet from inside the same callback. The callback is registered in
 * onShow and removed in onHidden, and back or complete navigates to v_Sub_Easy_Confirm once per
 * load.
 */
package app.bolus2;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.BleCommendUtil;
import com.lormenix.danar.util.PumpManager;

import app.password.PasswordView;
import app.screen.MainScreen;
import app.screen.ScreenNavigator;
import app.settings.DeviceTimeView;
import app.settings.EasyOptionView;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;

import easypopup.TimeZonePopup;

import java.util.Calendar;

import codec.tags.TaggedCodec;

import pump.packet.ClockExtPacket;
import pump.packet.ClockPacket;
import pump.packet.SettingsPacketA;
import pump.packet.SevenBytePacket;
import pump.packet.SingleBytePacket;

public class EasyPreference extends EasyScreen implements View.OnClickListener {

    /**
     * Guards submitConfirm so it navigates once per load; onShow clears it.
     */
    private boolean submitted = false;

    /**
     * Connection state changes are ignored; only onResponse acts, and only on the three reply
     * types it tests for.
     */
    private PumpManager.ConnectionCallback listener = new PumpManager.ConnectionCallback() {
        @Override
        public void onConnectionChanged(boolean isConnected, boolean isEncrypted, boolean isAuthorized, boolean isPaired, boolean pinNotVerified, BluetoothDevice device, boolean forceStopEncryption, boolean isPairedWithPassword) {

        }

        @Override
        public void onResponse(final TaggedCodec response) {
            // The reply is handled inside post, so the checks and screen changes run from the
            // view's message queue rather than directly in the caller of onResponse.
            post(new Runnable() {
                public void run() {
                    if(response == null) return;
                    // Null replies and those whose isFromBytes() is false are dropped before any
                    // type check.
                    if(!response.isFromBytes()) return;

                    if(response instanceof SettingsPacketA){
                        final SettingsPacketA packet = (SettingsPacketA)response;
                        // The next screen is opened from the action handed to hideMessage, the
                        // same pattern used for all three reply types.
                        activity.hideMessage(new BaseActivity.ActivityAction() {
                            @Override
                            public void run() {
                                EasyOptionView.EasyOptionState state = new EasyOptionView.EasyOptionState(packet);
                                store.showScreenWithData(AppResources.Screen.v_Easy_Option, state, null, BaseScreen.Direction.IN_LEFT_SYNC,
                                        i -> SpeechPlayer.getInstance(context).speakText(SpeechPlayer.getStringResource(R.string.easy_environment_menu_option)));
                            }
                        });
                    }else if(response instanceof ClockPacket){
                        final ClockPacket packet = (ClockPacket)response;
                        activity.hideMessage(new BaseActivity.ActivityAction() {
                            @Override
                            public void run() {
                                DeviceTimeView.DeviceTimeArgs args = new DeviceTimeView.DeviceTimeArgs(packet, null);
                                store.showScreenWithData(AppResources.Screen.v_Setting_Time, args, null, BaseScreen.Direction.IN_LEFT_SYNC,
                                        i -> SpeechPlayer.getInstance(context).speakText(SpeechPlayer.getStringResource(R.string.easy_environment_menu_time)));
                            }
                        });
                    }else if(response instanceof ClockExtPacket){
                        // A ClockExtPacket reply, which saveTime requests for the model it checks,
                        // opens the time zone popup seeded with the packet and the current time in
                        // milliseconds instead of the device time screen.
                        final ClockExtPacket packet = (ClockExtPacket)response;
                        activity.hideMessage(new BaseActivity.ActivityAction() {
                            @Override
                            public void run() {
                                TimeZonePopup.create(activity, store, "TimeZone_Setting",
                                        new TimeZonePopup.TimeZoneData(packet, System.currentTimeMillis()), (resultCode, data) -> {
                                        // Only result code 1 with a TimeZoneResult sends anything;
                                        // any other code or data type sends no packet.
                                        if(resultCode == 1 && data instanceof TimeZonePopup.TimeZoneResult){
                                            TimeZonePopup.TimeZoneResult result = (TimeZonePopup.TimeZoneResult)data;

                                            TaggedCodec dataPacket = null;
                                            if(result.getSyncRequested()){
                                                // Shift the current time back by the selected offset in hours
                                                Calendar calendar = Calendar.getInstance();
                                                calendar.setTimeInMillis(System.currentTimeMillis());
                                                calendar.add(Calendar.HOUR, -result.getOffset());
                                                // Example: at 15:20:05 with offset 9 the packet
                                                // carries hour 6, minute 20, second 5 and offset 9;
                                                // at 03:00 the same offset rolls Calendar back to
                                                // 18:00 on the previous day, and year, month and day
                                                // follow it. A negative offset moves the time
                                                // forward. YEAR is sent minus 2000 and MONTH plus 1
                                                // because Calendar months start at 0.
                                                dataPacket = new SevenBytePacket(calendar.get(Calendar.YEAR) - 2000, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), result.getOffset());
                                            }else{
                                                // Without a sync request only the offset is sent, in
                                                // a SingleBytePacket.
                                                dataPacket = new SingleBytePacket(result.getOffset());
                                            }
                                            // The listener is registered before the command is
                                            // sent, so it is in place for whatever reply follows.
                                            PumpManager.getInstance(context).addConnectionCallback(listener);
                                            PumpManager.getInstance(context).sendCommand(dataPacket);
                                        }
                                });
                            }});
                    }
                }});
        }
    };

    /**
     * Speaks the confirm-setting prompt on a password event; added in onShow, removed in onHidden
     * and in onAnimationStart.
     */
    private PasswordView.PasswordListener resumeAction = new PasswordView.PasswordListener() {
        @Override
        public void onPasswordEvent() {
            showConfirmTitle();
        }
    };

    public EasyPreference(BaseActivity baseActivity, ScreenNavigator screenNavigator, MainScreen mainScreen){
        super(baseActivity, screenNavigator, mainScreen);
        View view = View.inflate(baseActivity, R.layout.layout_easy_preference, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.findViewById(R.id.lay_option).setOnClickListener(this);
        view.findViewById(R.id.lay_time).setOnClickListener(this);
        view.findViewById(R.id.lay_complete).setOnClickListener(this);
    }

    /**
     * Runs once per load, whether it is reached by the back key or the complete item. onShow
     * resets the flag.
     */
    private void submitConfirm(){
        if(!submitted) {
            submitted = true;
            post(new Runnable() {
                     public void run() {
                         boolean success = router.showSubScreen(AppResources.SubScreen.v_Sub_Easy_Confirm, BaseScreen.Direction.IN_RIGHT_SYNC, null);
                         // Retry every 100 ms until the sub screen is shown
                         if (!success) {
                             postDelayed(this, 100);
                         }
                     }
                 }
            );
        }
    }

    private void showConfirmTitle(){
        SpeechPlayer.getInstance(context).speakText(SpeechPlayer.getStringResource(R.string.easy_confirm_menu_setting));
    }

    private void saveOption(){
        // A SettingsPacketA built with no arguments serves as the request; the SettingsPacketA
        // reply is what opens the options screen in onResponse.
        SettingsPacketA request = new SettingsPacketA();
        PumpManager.getInstance(context).sendCommand(request);
    }

    private void saveTime(){
        // The model check picks the request type, and the reply's type then decides between the
        // time zone popup and the device time screen.
        TaggedCodec request = BleCommendUtil.getInstance().isPumpModelDanaIEasy() ? new ClockExtPacket() : new ClockPacket();
        PumpManager.getInstance(context).sendCommand(request);
    }

    @Override
    public String getTopTitle() {
        return activity.getString(R.string.easy_confirm_menu_setting);
    }

    @Override
    public void onShow() {
        this.submitted = false;
        applyTheme();
        // Registered on every show and removed in onHidden.
        PumpManager.getInstance(context).addConnectionCallback(listener);
        activity.addPasswordInputListener(resumeAction);
    }

    @Override
    public boolean onBackPressed() {
        SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_backkey));
        submitConfirm();
        return true;
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        PumpManager.getInstance(context).addConnectionCallback(listener);
        // Once a transition starts, password events no longer trigger the confirm prompt.
        activity.removePasswordInputListener(resumeAction);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.lay_complete:
                SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_common_menu_complete));
                submitConfirm();
                break;
            case R.id.lay_option:
                // Both setting items show the str_331 message with no timeout and pass the request
                // as its action; onResponse calls hideMessage when a matching reply comes back.
                activity.showMessageNoTimeout(context.getString(R.string.str_331), new BaseActivity.ActivityAction() {
                    @Override
                    public void run() {
                        saveOption();
                    }
                });
                break;
            case R.id.lay_time:
                activity.showMessageNoTimeout(activity.getString(R.string.str_331), new BaseActivity.ActivityAction() {
                    @Override
                    public void run() {
                        saveTime();
                    }
                });
                break;
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        findViewById(R.id.view_top).setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
    }

    @Override
    public void onHidden() {
        super.onHidden();
        PumpManager.getInstance(context).removeConnectionCallback(listener);
        activity.removePasswordInputListener(resumeAction);
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }
}
