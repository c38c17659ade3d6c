/*
 * Shows the easy-mode settings menu and fetches the pump data each settings screen needs before
 * opening it. Bolus and basal taps each start a two-request chain. The first reply is stored in a
 * field and triggers the second request, and the second reply is used together with the stored one
 * to open the matching screen. settingListener receives the replies and, like the password
 * listener, is registered only between onShow and onHidden. Confirm opens the confirm sub screen
 * directly, and complete returns to the easy main screen.
 */
package app.bolus2;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.AppResources.Screen;
import com.lormenix.anydana.AppResources.SubScreen;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen.Direction;
import com.lormenix.anydana.BaseScreen.ResultCallback;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.PumpManager;

import app.bluetooth.packet.ProfilePacket;
import app.bluetooth.packet.SettingsPacket;
import app.packet.ArrayPacket103;
import app.password.PasswordView;
import app.screen.MainScreen;
import app.screen.ScreenNavigator;
import app.settings.BasalEditView;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;
import codec.tags.TaggedCodec;
import pump.packet.SettingsPacketA;

public class EasySettingView extends EasyScreen implements View.OnClickListener {

    public EasySettingView(BaseActivity activity, ScreenNavigator store, MainScreen router) {
        super(activity, store, router);
        View root = inflate(activity, R.layout.layout_easy_setting, null);
        addView(root, new FrameLayout.LayoutParams(-1, -1));
        root.findViewById(R.id.lay_bolus).setOnClickListener(this);
        root.findViewById(R.id.lay_basal).setOnClickListener(this);
        root.findViewById(R.id.lay_confirm).setOnClickListener(this);
        root.findViewById(R.id.lay_complete).setOnClickListener(this);
    }
    /**
     * Speaks the screen title on each password event while the screen is shown.
     */
    private PasswordView.PasswordListener refreshTask = new SettingRefreshTask();

    private void onConfirmed(int result) {
        SpeechPlayer.getInstance(this.context).speakText(SpeechPlayer.getStringResource(R.string.easy_setting_menu_confirm));
    }
    public String getTopTitle() {
        return this.activity.getString(R.string.easy_setting);
    }
    public void onShow() {
        applyTheme();
        PumpManager.getInstance(this.context).addConnectionCallback(this.settingListener);
        this.activity.addPasswordInputListener(this.refreshTask);
    }
    public boolean onBackPressed() {
        openEasyMain();
        return true;
    }
    private PumpManager.ConnectionCallback settingListener = new SettingListener();
    /**
     * Reply to the ProfilePacket request, kept until the SettingsPacket reply arrives so that both
     * can be passed to the bolus setting screen.
     */
    private ProfilePacket bolusSetting;

    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.lay_basal:
                // Starts the basal chain; the SettingsPacketA reply is handled in SettingListener.
                PumpManager.getInstance(this.context).sendCommand(new SettingsPacketA());
                break;
            case R.id.lay_bolus:
                // Starts the bolus chain with a ProfilePacket request.
                PumpManager.getInstance(this.context).sendCommand(new ProfilePacket());
                break;
            case R.id.lay_complete:
                SpeechPlayer.getInstance(this.context).speakText(this.activity.getString(R.string.easy_common_menu_complete));
                openEasyMain();
                break;
            case R.id.lay_confirm:
                router.showSubScreen(SubScreen.v_Sub_Easy_Confirm, Direction.IN_LEFT_SYNC, (ResultCallback) (result) -> {
                    onConfirmed(result);
                });
                break;
        }
    }

    public void applyTheme() {
        super.applyTheme();
        findViewById(R.id.view_top).setBackgroundColor(Color.parseColor(ThemeColors.getInstance(this.context).mainColor));
    }

    public void onHidden() {
        super.onHidden();
        PumpManager.getInstance(this.context).removeConnectionCallback(this.settingListener);
        this.activity.removePasswordInputListener(this.refreshTask);
    }

    public boolean isBackEnabled() {
        return true;
    }

    private class SettingListener implements PumpManager.ConnectionCallback {

        @Override
        public void onConnectionChanged(boolean rfcommConnected, boolean bluetoothConnected, boolean encrypted, boolean paired, boolean ready, BluetoothDevice device, boolean pairing, boolean error) {

        }
        /**
         * Result callbacks of the opened screens. Each ignores its argument and speaks a title
         * when its screen returns; the basal edit callback speaks the same basal setting string.
         */
        private void openBolusSetting(int idx) {
            SpeechPlayer.getInstance(context).speakText(SpeechPlayer.getStringResource(R.string.easy_bolus_setting));
        }
        private void openBasalSetting(int idx) {
            SpeechPlayer.getInstance(context).speakText(SpeechPlayer.getStringResource(R.string.easy_basal_setting));
        }
        private void openBasalEdit(int idx) {
            SpeechPlayer.getInstance(context).speakText(SpeechPlayer.getStringResource(R.string.easy_basal_setting));
        }
        /**
         * Dispatches on packet type; packets of any other type are ignored.
         */
        private void onSettingSelected(TaggedCodec data) {
            if (data instanceof ProfilePacket) {
                EasySettingView.this.bolusSetting = (ProfilePacket) data;
                // The SettingsPacket request is sent only after the ProfilePacket reply is stored,
                // so bolusSetting is filled when that request's reply is handled.
                PumpManager.getInstance(context).sendCommand(new SettingsPacket());
                return;
            }
            if (data instanceof SettingsPacket) {
                SettingsPacket bolus = (SettingsPacket) data;
                EasyBolusSetting2.BolusSettingHolder holder = new EasyBolusSetting2.BolusSettingHolder(bolusSetting, bolus);
                router.showSubScreenWithData(SubScreen.v_Sub_Easy_Bolus_Setting, holder, null, Direction.IN_LEFT_SYNC, (ResultCallback) (s)-> { openBolusSetting(s); });
                return;
            }
            if (data instanceof SettingsPacketA) {
                EasySettingView.this.basalSetting = (SettingsPacketA) data;
                PumpManager.getInstance(context).sendCommand(new ArrayPacket103());
                return;
            }
            if (data instanceof ArrayPacket103) {
                ArrayPacket103 setting = (ArrayPacket103) data;
                // Reads the basalSetting stored from the SettingsPacketA reply of the same chain.
                // Mode 0 opens the easy basal screen, with isPeak true only when the interval is
                // 2. Any other mode opens the full basal edit screen.
                if (EasySettingView.this.basalSetting.getMode() == 0) {
                    boolean isPeak = basalSetting.getInterval() == 2;
                    EasyBasalScreen.BasalScreenState holder = new EasyBasalScreen.BasalScreenState(isPeak, setting);
                    router.showSubScreenWithData(SubScreen.v_Sub_Easy_Basal_Setting, holder, null, Direction.IN_LEFT_SYNC, (ResultCallback) (s)-> { openBasalSetting(s); });
                } else {
                    // When the pump's extra flag is set, the secondary value is multiplied by 10
                    // before it is passed on; for example, 15 becomes 150.
                    int secondary = setting.getSecondaryValue();
                    if (PumpManager.getInstance(context).isExtraFlagSet()) {
                        secondary *= 10;
                    }
                    BasalEditView.BasalSetting holder = new BasalEditView.BasalSetting(setting.getPrimaryValue(), secondary, setting);
                    store.showScreenWithData(Screen.v_Setting_BasalEdit, holder, null, Direction.IN_LEFT, (ResultCallback) (s)-> { openBasalEdit(s); });
                }
                return;
            }
        }

        /**
         * Only non-null packets that report isFromBytes are handled. Handling is posted to this
         * view's queue so that screen changes run on the UI thread.
         */
        public void onResponse(final TaggedCodec data) {
            if (data != null && data.isFromBytes()) {
                post(() -> {
                    onSettingSelected(data);
                });
            }
        }
    }
    /**
     * Set from the SettingsPacketA reply and read when the ArrayPacket103 reply arrives.
     */
    private SettingsPacketA basalSetting;

    private class SettingRefreshTask implements PasswordView.PasswordListener {
        SettingRefreshTask() {
        }

        /**
         * Queues the title for speech with 0 as the second argument, as the password task in
         * EasyBolusView does.
         */
        public void onPasswordEvent() {
            SpeechPlayer.getInstance(EasySettingView.this.context).speakQueued(EasySettingView.this.getTopTitle(), 0);
        }
    }

}
