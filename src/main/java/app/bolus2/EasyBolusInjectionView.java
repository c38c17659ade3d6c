/*
 * Shows the amount still to be injected while a bolus runs, counting down as the pump reports
 * delivery. onShow takes an InjectionInfo from the screen data, sets the meal title and the
 * starting amount, and registers deviceListener; onHidden removes it. Progress packets update the
 * remaining amount and record when the last one came. A stop confirmed in the OkCancelDialog is
 * sent at once if it comes within 300 ms of that time, and otherwise waits for the next progress
 * packet. A completion or a ValuePacket other than 2 clears busy and returns to the easy main
 * screen, while a stop reply only speaks a notice.
 */
package app.bolus2;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.PumpManager;

import app.screen.MainScreen;
import app.screen.ScreenNavigator;
import app.bluetooth.packet.BolusStopPacket;
import app.theme.GlucoseUtils;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;
import codec.tags.TaggedCodec;
import device.BolusCompletePacket;
import device.BolusProgressPacket;
import packet.ValuePacket;
import popup.OkCancelDialog;

public class EasyBolusInjectionView extends EasyScreen implements View.OnClickListener {

    private final TextView titleText;
    private final View valueLayout;
    private final TextView valueText;
    private final Button stopButton;
    /**
     * Set on a show whose data is an InjectionInfo, and kept across later shows. The packet
     * handlers read its amount, so one must have arrived before any packets do.
     */
    private InjectionInfo injectionInfo;

    /**
     * The time of the latest progress packet, and 0 after a completion or stop packet.
     */
    private long lastProgressTime = 0L;
    /**
     * Set when a confirmed stop is deferred; the next progress packet sends it.
     */
    private boolean stopPending = false;

    public EasyBolusInjectionView(BaseActivity activity, ScreenNavigator store, MainScreen router) {
        super(activity, store, router);
        View root = View.inflate(activity, R.layout.layout_easy_bolus_injection, null);
        this.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        this.titleText = root.findViewById(R.id.txt_title);
        this.valueLayout = root.findViewById(R.id.lay_value);
        this.valueText = root.findViewById(R.id.txt_value);
        this.stopButton = root.findViewById(R.id.btn_stop);
        this.stopButton.setOnClickListener(this);
    }

    private final PumpManager.ConnectionCallback deviceListener = new PumpManager.ConnectionCallback() {
        @Override
        public void onConnectionChanged(boolean connected, boolean paired, boolean connecting, boolean disconnecting, boolean linked, BluetoothDevice device, boolean bonded, boolean scanning) {
        }

        @Override
        public void onResponse(TaggedCodec response) {
            // Null responses, and responses not built from received bytes, are dropped before
            // posting. The rest are handled on the UI thread through post.
            if (response != null && response.isFromBytes()) {
                post(() -> handleBluetoothResponse(response));
            }
        }

        private void handleBluetoothResponse(TaggedCodec data) {
            int updateValue;
            if (data instanceof ValuePacket) {
                ValuePacket valuePacket = (ValuePacket) data;
                // A value of 2 is ignored. Other values fall through, clear busy and
                // close.
                if (valuePacket.getValue() == 2) {
                    return;
                }
            } else {
                if (data instanceof BolusProgressPacket) {
                    BolusProgressPacket progressPacket = (BolusProgressPacket) data;
                    // Shows what is left: with an amount of 500 and 120 reported, 380 is formatted
                    // and shown.
                    updateValue = injectionInfo.amount - progressPacket.getValue();
                    valueText.setText(GlucoseUtils.formatGlucose(updateValue));
                    // A deferred stop is sent on this packet, and the time of this packet is not
                    // recorded.
                    if (stopPending) {
                        stopBolus();
                        return;
                    }
                    lastProgressTime = System.currentTimeMillis();
                    return;
                }
                if (data instanceof BolusCompletePacket) {
                    BolusCompletePacket completePacket = (BolusCompletePacket) data;
                    // The final figure is shown, the clock and the deferred stop are reset, and
                    // control falls through to close the screen.
                    updateValue = injectionInfo.amount - completePacket.getValue();
                    valueText.setText(GlucoseUtils.formatGlucose(updateValue));
                    lastProgressTime = 0L;
                    stopPending = false;
                } else {
                    if (data instanceof BolusStopPacket) {
                        // A stop reply speaks the stop notice and resets state, but does not close
                        // the screen here.
                        SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_injection_stop));
                        lastProgressTime = 0L;
                        stopPending = false;
                    }
                    return;
                }
            }
            // If the activity is not a MainActivity the cast throws; the exception is swallowed so
            // the screen still closes.
            try {
                ((MainActivity) activity).busy = false;
            } catch (Exception e) {
                // ignore
            }
            logAndClose();
            openEasyMain();
        }
    };

    /**
     * Sends the stop command. It is used directly on a confirm, or later from a progress packet
     * when stopPending is set.
     */
    private void stopBolus() {
        BolusStopPacket packet = new BolusStopPacket();
        PumpManager.getInstance(context).sendCommand(packet);
    }

    /**
     * Result 1 is a confirm. The 300 ms rule applies here with no encryption check. A confirm 100
     * ms after a progress packet sends the stop now. A confirm 400 ms after one, or before any
     * packet while lastProgressTime is 0, waits for the next packet.
     */
    private void onStopConfirmed(int result, Object data) {
        if (result == 1) {
            long elapsed = System.currentTimeMillis() - lastProgressTime;
            if (elapsed > 300) {
                stopPending = true;
            } else {
                stopBolus();
            }
        }
    }

    @Override
    public String getTopTitle() {
        return activity.getString(R.string.easy_main_menu_bolus_injection);
    }

    @Override
    public void onShow() {
        // Without an InjectionInfo, the previous title, amount and stopPending are kept.
        if (data != null && data instanceof InjectionInfo) {
            injectionInfo = (InjectionInfo) data;
            // Types 1, 2 and 3 fill the title format with the breakfast, lunch or dinner label;
            // any other type fills it with an empty string.
            switch (injectionInfo.type) {
                case 1:
                    titleText.setText(activity.getString(R.string.easy_injecting_format, activity.getString(R.string.easy_bolus_setting_menu_breakfast)));
                    break;
                case 2:
                    titleText.setText(activity.getString(R.string.easy_injecting_format, activity.getString(R.string.easy_bolus_setting_menu_lunch)));
                    break;
                case 3:
                    titleText.setText(activity.getString(R.string.easy_injecting_format, activity.getString(R.string.easy_bolus_setting_menu_dinner)));
                    break;
                default:
                    titleText.setText(activity.getString(R.string.easy_injecting_format, ""));
                    break;
            }
            valueText.setText(GlucoseUtils.formatGlucose(injectionInfo.amount));
            stopPending = false;
        }
        applyTheme();
        PumpManager.getInstance(context).addConnectionCallback(deviceListener);
    }

    @Override
    public void onShown() {
        super.onShown();
        logger.logDebug(tag, "onAnimationComplete");
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        logger.logDebug(tag, "onAnimationEnd");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_stop) {
            // The dialog result goes to onStopConfirmed, so nothing is sent until the user
            // confirms.
            OkCancelDialog.showWithCallback(
                    activity,
                    store,
                    OkCancelDialog.class.getSimpleName(),
                    this::onStopConfirmed,
                    activity.getString(R.string.easy_popup_bolus_stop_content),
                    activity.getString(R.string.easy_common_menu_confirm),
                    activity.getString(R.string.easy_cancel)
            );
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed with no action; stopping goes through the stop button.
        return true;
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        // This cast needs the layout's background to be a GradientDrawable. setColor changes only
        // its fill to the theme's value color and keeps its shape.
        GradientDrawable background = (GradientDrawable) valueLayout.getBackground();
        ThemeColors theme = ThemeColors.getInstance(context);
        background.setColor(Color.parseColor(theme.valueBackgroundColor));
        valueLayout.setBackground(background);
        valueText.setTextColor(Color.parseColor(theme.valueTextColor));
        stopButton.setBackgroundColor(Color.parseColor(theme.mainColor));
    }

    @Override
    public void onHidden() {
        super.onHidden();
        // Pairs with the addConnectionCallback in onShow.
        PumpManager.getInstance(context).removeConnectionCallback(deviceListener);
    }

    /**
     * Screen data for this view: type chooses the meal in the title, and amount is the starting
     * figure that packets count down from.
     */
    public static class InjectionInfo {
        private final int type;
        private final int amount;

        public InjectionInfo(int type, int amount) {
            this.type = type;
            this.amount = amount;
        }
    }
}
