/*
 * Confirmation screen for suspending the pump. Choosing no, or pressing back, returns to the easy
 * main menu; choosing yes asks for the password through runWithPassword and then sends
 * ValuePacket105. syncListener is registered in onShow and removed in onHidden. It waits for a
 * ValuePacket105 reply with value 0, then calls logAndClose and switches to the suspend-on screen,
 * whose result callback speaks that screen's title.
 */
package app.bolus2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.widget.EasyMenuItemRectangle;
import com.lormenix.danar.util.PumpManager;

import app.packet.ValuePacket105;
import app.password.PasswordView;
import app.screen.MainScreen;
import app.screen.ScreenNavigator;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;
import codec.tags.TaggedCodec;

public class EasySuspend extends EasyScreen implements View.OnClickListener {

    private Context context;

    private EasyMenuItemRectangle yesButton;

    public EasySuspend(BaseActivity activity, ScreenNavigator router, MainScreen parent) {
        super(activity, router, parent);

        this.context = activity;

        View content = View.inflate(activity, R.layout.layout_easy_suspend, null);
        addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Kept as a field only for theming; clicks on the same view are wired through the lookup
        // below.
        yesButton = (EasyMenuItemRectangle) content.findViewById(R.id.lay_yes);

        View view = content.findViewById(R.id.lay_no);
        view.setOnClickListener(this);
        view = content.findViewById(R.id.lay_yes);
        view.setOnClickListener(this);
    }

    private boolean active = false;

    private PumpManager.ConnectionCallback syncListener = new PumpManager.ConnectionCallback() {

        // Only a ValuePacket105 with value 0 moves on. Other packets, other values and null
        // (instanceof is false for null) are ignored, so the screen stays where it is.
        private void handleResponse(TaggedCodec response) {

            if (response instanceof ValuePacket105 && ((ValuePacket105) response).getValue() == 0) {
                logger.logDebug(tag, "DanaR_Packet_Basal_Set_Suspend_On Response");

                logAndClose();

                // The result callback speaks the suspend-on title once the target screen reports a
                // result.
                router.showSubScreen(AppResources.SubScreen.v_Sub_Easy_Suspend_On, BaseScreen.Direction.IN_LEFT_SYNC, new BaseScreen.ResultCallback() {
                    @Override
                    public void onResult(int resultCode) {

                        SpeechPlayer.getInstance(context).speakText(SpeechPlayer.getStringResource(R.string.easy_suspend_on_title));

                    }
                });
            }
        }

        @Override
        public void onConnectionChanged(boolean connected, boolean encrypted, boolean keysReceived, boolean pairingRequired, boolean deviceLost, BluetoothDevice device, boolean connectionError, boolean closeAfterResponse) {
        }

        @Override
        public void onResponse(final TaggedCodec response) {

            // Handling is deferred through post; unlike the bolus screen, no null or isFromBytes
            // filter is applied here.
            post(() -> handleResponse(response));
        }
    };

    /**
     * Reached only from the runWithPassword callback in onClick; the reply arrives through
     * syncListener.
     */
    private void suspendPump() {

        PumpManager.getInstance(context).sendCommand(new ValuePacket105());
    }

    @Override
    public String getTopTitle() {
        return activity.getString(R.string.easy_main_menu_suspend);
    }

    private PasswordView.PasswordListener titleListener = new PasswordView.PasswordListener() {
        @Override
        public void onPasswordEvent() {

            // Repeats the title by voice after a password event.
            SpeechPlayer.getInstance(context).speakText(SpeechPlayer.getStringResource(R.string.easy_main_menu_suspend));
        }
    };

    @Override
    public void onShow() {

        active = false;
        applyTheme();

        PumpManager.getInstance(context).addConnectionCallback(syncListener);
        activity.addPasswordInputListener(titleListener);
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    @Override
    public boolean onBackPressed()
    {
        // Back goes straight to the main menu without the spoken answer that the no button gives.
        openEasyMain();
        return true;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.lay_no:
                SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_no));
                openEasyMain();
                break;
            case R.id.lay_yes:
                SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_yes));
                // The suspend command is sent only from this callback, after runWithPassword
                // invokes it.
                activity.runWithPassword("", () -> suspendPump());
                break;
        }
    }

    @Override
    public void applyTheme() {

        super.applyTheme();

        yesButton.setStokeColor(ThemeColors.getInstance(context).strokeColor);
        yesButton.setIconColors(ThemeColors.getInstance(context).secondaryColor, ThemeColors.getInstance(context).mainColor);

    }

    @Override
    public void onHidden() {
        super.onHidden();

        PumpManager.getInstance(context).removeConnectionCallback(syncListener);
        activity.removePasswordInputListener(titleListener);
    }
}
