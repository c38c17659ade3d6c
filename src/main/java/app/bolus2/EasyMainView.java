/*
 * Simplified main screen whose four tiles lead to a refill warning, the settings and suspend
 * sub-screens, and the bolus flow, with spoken feedback along the way. Replies arrive through
 * deviceListener, which onShow registers together with a password listener; onHidden removes both.
 * pumpStatus and bolusResult carry the pump's replies in the bolus flow into the BolusState handed
 * to the bolus sub-screen. A packet.StatusPacket reply sets the store's bolus block whenever it
 * arrives. A ProfilePacket reply with a nonzero field2 ends the flow in a warning dialog.
 */
package app.bolus2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.BleCommendUtil;
import com.lormenix.danar.util.PumpManager;

import app.screen.MainScreen;
import app.screen.ScreenNavigator;
import app.password.PasswordView;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;
import app.bluetooth.packet.ProfilePacket;
import app.bluetooth.packet.SchedulePacket;
import codec.tags.TaggedCodec;
import packet.StatusPacket;
import popup.TitleIconDoneDialog;

/**
 * Simplified main screen. The bolus flow runs password, then a ProfilePacket request, then (when
 * isPumpModelDanaI) a pump.packet.StatusPacket request, then the bolus sub-screen.
 */
public class EasyMainView extends EasyScreen implements View.OnClickListener {

    private Context screenContext;
    private View topLayout;
    /**
     * Latest pump.packet.StatusPacket reply, paired with pumpStatus in the BolusState.
     */
    private pump.packet.StatusPacket bolusResult;
    /**
     * ProfilePacket reply whose field2 was 0. It is kept so that a later pump.packet.StatusPacket
     * reply can be combined with it.
     */
    private ProfilePacket pumpStatus;

    public EasyMainView(BaseActivity activity, ScreenNavigator store, MainScreen router) {
        super(activity, store, router);
        this.screenContext = activity;
        View root = View.inflate(activity, R.layout.layout_easy_main, null);
        this.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        this.topLayout = root.findViewById(R.id.lay_top);

        View refill = root.findViewById(R.id.lay_refill);
        refill.setOnClickListener(this);
        View setting = root.findViewById(R.id.lay_setting);
        setting.setOnClickListener(this);
        View suspend = root.findViewById(R.id.lay_suspend);
        suspend.setOnClickListener(this);
        View bolus = root.findViewById(R.id.lay_bolus);
        bolus.setOnClickListener(this);
    }

    private final PumpManager.ConnectionCallback deviceListener = new PumpManager.ConnectionCallback() {
        @Override
        public void onConnectionChanged(boolean connected, boolean paired, boolean connecting, boolean disconnecting, boolean linked, BluetoothDevice device, boolean bonded, boolean scanning) {
        }

        @Override
        public void onResponse(TaggedCodec response) {
            // Null responses, and responses not built from received bytes, are logged and dropped.
            // The rest are handled on the UI thread through post.
            if (response == null || !response.isFromBytes()) {
                logger.logDebug(tag, "onBTResponseData data = null");
                return;
            }
            post(() -> handleBluetoothResponse(response));
        }

        private void handleBluetoothResponse(TaggedCodec data) {
            if (data instanceof StatusPacket) {
                StatusPacket statusPacket = (StatusPacket) data;
                // Blocked when the flag has bit value 2 set or count has reached interval. For
                // example, flag 3 blocks at once; flag 1 with count 4 and interval 5 does not
                // block, and count 5 would.
                boolean blocked = (statusPacket.getFlag() & 2) == 2 || statusPacket.getCount() >= statusPacket.getInterval();
                store.setBolusBlock(blocked);
            }
            if (data instanceof ProfilePacket) {
                ProfilePacket profilePacket = (ProfilePacket) data;
                logger.logDebug(tag, "" + profilePacket.getField2());
                // retryUpdate is not run here; it is passed to activity.hideMessage as a callback.
                activity.hideMessage(() -> this.retryUpdate(profilePacket));
            } else if (data instanceof SchedulePacket) {
                SchedulePacket schedule = (SchedulePacket) data;
                logger.logDebug(tag, "" + schedule.getField2());
            } else if (data instanceof pump.packet.StatusPacket) {
                bolusResult = (pump.packet.StatusPacket) data;
                EasyBolusView.BolusState state = new EasyBolusView.BolusState(pumpStatus, bolusResult);
                router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Easy_Bolus, state, null, BaseScreen.Direction.IN_LEFT_SYNC, which -> speakBolusMenuLater(which));
            }
        }

        private void retryUpdate(ProfilePacket profilePacket) {
            // Only a field2 of 0 continues the flow. Any other value shows a warning dialog and
            // stops the flow here.
            if (profilePacket.getField2() == 0) {
                pumpStatus = profilePacket;
                // This model needs a second request. The bolus screen opens when the
                // pump.packet.StatusPacket reply arrives in handleBluetoothResponse.
                if (BleCommendUtil.getInstance().isPumpModelDanaI()) {
                    pump.packet.StatusPacket infoPacket = new pump.packet.StatusPacket();
                    PumpManager.getInstance(screenContext).sendCommand(infoPacket);
                } else {
                    EasyBolusView.BolusState state = new EasyBolusView.BolusState(pumpStatus);
                    router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Easy_Bolus, state, null, BaseScreen.Direction.IN_LEFT_SYNC, which -> speakBolusMenu(which));
                }
            } else {
                String title;
                String message;
                // A field2 of 2 and a field2 of 16 each have their own title and message. Every
                // other nonzero value gets the rebolus dialog.
                if (profilePacket.getField2() == 2) {
                    title = activity.getString(R.string.str_362);
                    message = activity.getString(R.string.str_287);
                } else if (profilePacket.getField2() == 16) {
                    title = activity.getString(R.string.easy_popup_prime_title);
                    message = activity.getString(R.string.easy_popup_prime_content);
                } else {
                    title = activity.getString(R.string.easy_popup_rebolus_title);
                    message = activity.getString(R.string.easy_popup_rebolus_content);
                }
                // No callback is passed, so the flow ends at this dialog.
                TitleIconDoneDialog.show(activity, store, "", null, title, R.drawable.icon_common_warning01, message);
            }
        }

        // Passed to the router as the sub-screen callback; it speaks the bolus menu label and does
        // not read the int. speakBolusMenuLater does the same for the DanaI path.
        private void speakBolusMenu(int value) {
            SpeechPlayer.getInstance(screenContext).speakText(SpeechPlayer.getStringResource(R.string.easy_main_menu_bolus));
        }

        private void speakBolusMenuLater(int value) {
            SpeechPlayer.getInstance(screenContext).speakText(SpeechPlayer.getStringResource(R.string.easy_main_menu_bolus));
        }
    };

    /**
     * Only result 1 speaks the confirm label; the refill tile does nothing more here.
     */
    private void onRefillConfirm(int which, Object data) {
        if (which == 1) {
            SpeechPlayer.getInstance(screenContext).speakText(activity.getString(R.string.easy_common_menu_confirm));
        }
    }

    private void onSettingSelected(int value) {
        SpeechPlayer.getInstance(screenContext).speakText(SpeechPlayer.getStringResource(R.string.easy_main_menu_setting));
    }

    private void onSuspendSelected(int which) {
        SpeechPlayer.getInstance(screenContext).speakText(activity.getString(R.string.easy_voice_suspend_content));
    }

    /**
     * Passed to activity.runWithPassword as the action to run. The ProfilePacket reply continues
     * the flow in deviceListener.
     */
    private void startBolus() {
        ProfilePacket profile = new ProfilePacket();
        PumpManager.getInstance(screenContext).sendCommand(profile);
    }

    @Override
    public String getTopTitle() {
        // This screen has no top title.
        return null;
    }

    @Override
    public void onShow() {
        applyTheme();
        PumpManager pumpManager = PumpManager.getInstance(screenContext);
        pumpManager.addConnectionCallback(deviceListener);
        // Added here and removed in onHidden, so the password listener is active only while this
        // screen is shown.
        activity.addPasswordInputListener(screenListener);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.lay_refill) {
            TitleIconDoneDialog.show(activity, store, "", this::onRefillConfirm, activity.getString(R.string.easy_popup_refill_title), R.drawable.icon_common_warning01, activity.getString(R.string.easy_popup_refill_content));
        } else if (id == R.id.lay_setting) {
            router.showSubScreen(AppResources.SubScreen.v_Sub_Easy_Setting, BaseScreen.Direction.IN_LEFT_SYNC, which -> onSettingSelected(which));
        } else if (id == R.id.lay_suspend) {
            router.showSubScreen(AppResources.SubScreen.v_Sub_Easy_Suspend, BaseScreen.Direction.IN_LEFT_SYNC, which -> onSuspendSelected(which));
        } else if (id == R.id.lay_bolus) {
            // The bolus starts only through the password step, with an empty first argument.
            activity.runWithPassword("", this::startBolus);
        }
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        // Only the top bar takes the theme's main color here; the rest comes from the base
        // applyTheme.
        topLayout.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(screenContext).mainColor));
    }

    @Override
    public void onHidden() {
        super.onHidden();
        PumpManager pumpManager = PumpManager.getInstance(screenContext);
        pumpManager.removeConnectionCallback(deviceListener);
        activity.removePasswordInputListener(screenListener);
    }

    /**
     * Speaks the main-screen prompt on each password event while this screen has the listener
     * registered.
     */
    private final PasswordView.PasswordListener screenListener = new PasswordView.PasswordListener() {
        @Override
        public void onPasswordEvent() {
            SpeechPlayer.getInstance(screenContext).speakText(SpeechPlayer.getStringResource(R.string.easy_voice_screen_main));
        }
    };
}
