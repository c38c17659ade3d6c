/*
 * Screen shown while the pump is suspended; its cancel button asks for the password and then sends
 * ValuePacket106 to resume. resumePump registers resumeListener just before sending. On a
 * ValuePacket106 reply with value 0 the listener unregisters itself, announces the resume by
 * voice, calls logAndClose and keeps trying to open the easy main menu. onHidden also removes the
 * listener, which covers leaving the screen before a reply comes.
 */
package app.bolus2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.PumpManager;

import app.packet.ValuePacket106;
import app.password.PasswordView;
import app.screen.MainScreen;
import app.screen.ScreenNavigator;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;
import codec.tags.TaggedCodec;

public class EasySuspendOn extends EasyScreen implements View.OnClickListener {

    private Context context;

    private Button cancelButton;

    public EasySuspendOn(BaseActivity activity, ScreenNavigator router, MainScreen parent) {
        super(activity, router, parent);

        this.context = activity;

        View content = View.inflate(activity, R.layout.layout_easy_suspend_on, null);
        addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        cancelButton = (Button) content.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Lets only one waitForMainMenu retry loop run at a time; onShow resets it.
     */
    private boolean active = false;

    /**
     * Not registered in onShow. resumePump adds it, so replies are watched only after a resume has
     * been requested.
     */
    private PumpManager.ConnectionCallback resumeListener = new PumpManager.ConnectionCallback() {

        private void handleResponse(TaggedCodec response) {

            // Any other packet type, a nonzero value or null leaves the listener registered and
            // the screen unchanged.
            if (response instanceof ValuePacket106 && ((ValuePacket106) response).getValue() == 0) {
                // Remove Listener
                PumpManager.getInstance(context).removeConnectionCallback(resumeListener);

                SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_suspend_off));

                logAndClose();
                waitForMainMenu();
            }
        }

        @Override
        public void onConnectionChanged(boolean connected, boolean encrypted, boolean keysReceived, boolean pairingRequired, boolean deviceLost, BluetoothDevice device, boolean connectionError, boolean closeAfterResponse) {
        }

        @Override
        public void onResponse(final TaggedCodec response) {

            post(() -> handleResponse(response));
        }
    };

    /**
     * Posts a runnable that retries showSubScreen for the easy main menu every 100 ms until it
     * returns true.
     */
    private void waitForMainMenu() {

        if (!active) {

            active = true;
            post(new Runnable() {
                @Override
                public void run() {

                    if (!router.showSubScreen(AppResources.SubScreen.v_Sub_Easy_Main, BaseScreen.Direction.IN_RIGHT_SYNC, null)) {

                        postDelayed(this, 100);
                    }
                }
            });
        }
    }

    private void resumePump() {

        // Registering before sendCommand puts the listener in place before any reply to this
        // command can be delivered.
        PumpManager.getInstance(context).addConnectionCallback(resumeListener);
        PumpManager.getInstance(context).sendCommand(new ValuePacket106());
    }

    private PasswordView.PasswordListener titleListener = new PasswordView.PasswordListener() {
        @Override
        public void onPasswordEvent() {

            SpeechPlayer.getInstance(context).speakText(SpeechPlayer.getStringResource(R.string.easy_suspend_on_title));
        }
    };

    @Override
    public String getTopTitle() {

        return activity.getString(R.string.easy_suspend_on_title);
    }

    @Override
    public void onShow() {

        active = false;
        applyTheme();

        activity.addPasswordInputListener(titleListener);
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    @Override
    public boolean onBackPressed()
    {
        // Back keeps the base screen's behavior; leaving the suspended state goes through the
        // cancel button.
        return super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_cancel:
                // The resume command is sent only after runWithPassword invokes this callback.
                activity.runWithPassword("", () -> resumePump());
                break;
        }
    }

    @Override
    public void applyTheme() {

        super.applyTheme();

        // Color.parseColor throws IllegalArgumentException if mainColor is not a color string it
        // accepts.
        cancelButton.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));

    }

    @Override
    public void onHidden() {
        super.onHidden();

        // Covers leaving the screen before a reply arrives, while the listener is still registered
        // from resumePump.
        PumpManager.getInstance(context).removeConnectionCallback(resumeListener);
        activity.removePasswordInputListener(titleListener);
    }
}
