/*
 * Shows a running bolus as the delivered amount, a percentage and a weighted bar, all fed by pump
 * packets that deviceListener receives. onShow takes a BolusInfo from the screen data, fills the
 * fixed labels and resets progress to zero. Each BolusProgressPacket or BolusCompletePacket then
 * stores its value in delivered and calls updateProgress. A stop confirmed in the popup is sent at
 * once, except on an encrypted link more than 300 ms after the last progress packet, where
 * stopPending defers it to the next progress packet. A completion, or a ValuePacket other than 2,
 * clears the activity's busy flag and returns to the easy main screen.
 */
package app.bolus2;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.danar.util.PumpManager;

import app.screen.MainScreen;
import app.screen.ScreenNavigator;
import app.bolus.popup.StopStepBolusPopup;
import app.bluetooth.packet.BolusStopPacket;
import app.theme.ThemeColors;
import codec.tags.TaggedCodec;
import device.BolusCompletePacket;
import device.BolusProgressPacket;
import packet.ValuePacket;
import util.PrefsHelper;

import java.text.DecimalFormat;

/**
 * Screen shown while a bolus runs. It listens to pump packets only between onShow and onHidden,
 * and it can hold back a confirmed stop until the next progress packet.
 */
public class BolusProgressView extends EasyScreen implements View.OnClickListener {

    private TextView sublabelText;
    private View progressView;
    private TextView progressText;
    private TextView deliveredText;
    private TextView bolusText;
    private TextView speedText;
    /**
     * Amounts are in hundredths of a unit, so they are divided by 100 and shown with two decimals:
     * 250 shows as 2.50.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.00");
    private BolusInfo bolusInfo = null;
    /**
     * Delivered amount in hundredths, from the latest progress or completion packet and zeroed on
     * each show. It is also passed to the stop popup.
     */
    int delivered =0;
    /**
     * Name of the theme last painted. applyTheme compares it with the saved name so the bar color
     * is reset only when the theme changes.
     */
    private String themeName = "";
    /**
     * Arrival time in milliseconds of the latest progress packet, or 0 before one and after a
     * completion or stop. On an encrypted link a value of 0 makes any confirmed stop wait, because
     * the time since it is always far above 300 ms.
     */
    private long notifyTime = 0;
    /**
     * Set when a confirmed stop is deferred. The next progress packet then sends the stop instead
     * of recording its time.
     */
    private boolean stopPending = false;

    /**
     * Screen data for this view: type picks the sublabel, amount is in hundredths, speed picks the
     * rate label and extended picks the title.
     */
    public static class BolusInfo {

        private int type;
        private int amount;
        private int speed;
        private boolean extended;

        public BolusInfo(int type, int amount, int speed, boolean extended) {
            this.type = type;
            this.amount = amount;
            this.speed = speed;
            this.extended = extended;
        }
    }

    /**
     * Views are looked up once here; onShow fills them for each bolus.
     */
    public BolusProgressView(BaseActivity activity, ScreenNavigator store, MainScreen router) {
        super(activity, store, router);
        initializeViews();
    }

    /**
     * Registered in onShow. Each response is passed to handleBluetoothResponse through post.
     */
    private final PumpManager.ConnectionCallback deviceListener = new PumpManager.ConnectionCallback() {
        @Override
        public void onConnectionChanged(
                boolean connected,
                boolean encrypted,
                boolean connecting,
                boolean disconnecting,
                boolean hasSecret,
                BluetoothDevice device,
                boolean busy,
                boolean scanning
        ) {
            // Connection state changes are not used in this implementation
        }

        @Override
        public void onResponse(TaggedCodec response) {
            // post puts handling on the view's message queue, so the views are changed on the UI
            // thread and not on the thread that delivered the response.
            post(() -> handleBluetoothResponse(response));
        }

        private void handleBluetoothResponse(TaggedCodec response) {
            // Null responses, and responses not built from received bytes, are dropped.
            if (response == null || !response.isFromBytes()) {
                return;
            }
            if (response instanceof ValuePacket) {
                ValuePacket valuePacket = (ValuePacket) response;
                // A value of 2 is ignored. Any other value clears busy and falls
                // through to close the screen.
                if (valuePacket.getValue() == 2) {
                    return;
                }
                // If the activity is not a MainActivity the cast throws; the exception is
                // swallowed and the screen still closes below.
                try {
                    ((MainActivity) activity).busy = false;
                } catch (Exception e) {
                    // Ignored
                }
            } else if (response instanceof BolusProgressPacket) {
                BolusProgressPacket progressPacket = (BolusProgressPacket) response;
                delivered = progressPacket.getValue();
                updateProgress();
                // A deferred stop goes out right after this progress packet, and notifyTime keeps
                // its old value.
                if (stopPending) {
                    stopBolus();
                    return;
                } else {
                    // Recording the arrival time lets a stop confirmed within 300 ms be sent
                    // directly instead of waiting for the next packet.
                    notifyTime = System.currentTimeMillis();
                    logger.logDebug(tag, "notifyTime = " + notifyTime);
                    return;
                }
            } else if (response instanceof BolusCompletePacket) {
                BolusCompletePacket completePacket = (BolusCompletePacket) response;
                // Completion shows the final amount, resets the 300 ms clock and drops any
                // deferred stop.
                notifyTime = 0L;
                delivered = completePacket.getValue();
                updateProgress();
                stopPending = false;
                try {
                    ((MainActivity) activity).busy = false;
                } catch (Exception e) {
                    // Ignored
                }
                // Without encryption the screen closes 500 ms later, so the final figures stay
                // visible briefly. With encryption the code falls through and closes at once
                // below. new Handler() binds to the current thread's looper, which here is the UI
                // thread because this code runs from post.
                if (!PumpManager.getInstance(context).isEncrypted()) {
                    // Close the screen after a short delay
                    new Handler().postDelayed(() -> {
                        logAndClose();
                        openEasyMain();
                    }, 500L);
                    return;
                }
            } else if (response instanceof BolusStopPacket) {
                // A stop reply resets the clock and the pending flag but does not close the screen
                // here.
                BolusStopPacket stopPacket = (BolusStopPacket) response;
                notifyTime = 0L;
                stopPending = false;
                stopPacket.getValue();
                return;
            } else {
                return;
            }
            // Reached only by a ValuePacket other than 2 and by a completion on an encrypted link.
            logAndClose();
            openEasyMain();
        }
    };
    /**
     * Sends the stop command through the shared PumpManager. It is called directly after a
     * confirmed popup, or later from a progress packet when stopPending is set.
     */
    private void stopBolus() {
        logger.logDebug(tag, "Dana R stop command");
        BolusStopPacket packet = new BolusStopPacket();
        PumpManager.getInstance(context).sendCommand(packet);
    }

    @Override
    public String getTopTitle() {
        // Requires bolusInfo, which onShow takes from the screen data.
        return bolusInfo.extended ? context.getString(R.string.str_115) : context.getString(R.string.str_093);
    }

    @Override
    public void onShow() {
        // If the data is not a BolusInfo, the earlier bolusInfo is kept. One must have arrived on
        // some show, because the code below dereferences it.
        if (data != null && data instanceof BolusInfo) {
            bolusInfo = (BolusInfo) data;
        }
        applyTheme();
        PumpManager.getInstance(context).addConnectionCallback(deviceListener);
        // Types 1 to 3 show a sublabel at wrap-content height (-2). Any other type blanks the
        // sublabel and collapses it to height 0.
        switch (bolusInfo.type) {
            case 1:
                sublabelText.setText(R.string.str_098);
                ViewGroup.LayoutParams lp1 = sublabelText.getLayoutParams();
                lp1.height = -2;
                sublabelText.setLayoutParams(lp1);
                break;
            case 2:
                sublabelText.setText(R.string.str_099);
                ViewGroup.LayoutParams lp2 = sublabelText.getLayoutParams();
                lp2.height = -2;
                sublabelText.setLayoutParams(lp2);
                break;
            case 3:
                sublabelText.setText(R.string.str_100);
                ViewGroup.LayoutParams lp3 = sublabelText.getLayoutParams();
                lp3.height = -2;
                sublabelText.setLayoutParams(lp3);
                break;
            default:
                sublabelText.setText("");
                ViewGroup.LayoutParams lp = sublabelText.getLayoutParams();
                lp.height = 0;
                sublabelText.setLayoutParams(lp);
                break;
        }
        // For example, an amount of 1050 shows as 10.50.
        bolusText.setText(decimalFormat.format((double) bolusInfo.amount / 100.0d));

        // Speed code 1 shows 30, code 2 shows 60, and any other code shows 12.
        switch (bolusInfo.speed) {
            case 1:
                speedText.setText("30");
                break;
            case 2:
                speedText.setText("60");
                break;
            default:
                speedText.setText("12");
                break;
        }
        // Each show restarts the display from zero until a progress packet arrives, and drops any
        // stop held back on an earlier show.
        delivered = 0;
        stopPending = false;
        updateProgress();
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed and opens the same stop popup as the stop button, so back never leaves
        // this screen directly.
        showStopPopup();
        return true;
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_stop) {
            showStopPopup();
        }
    }

    private void showStopPopup() {
        // The popup id BACK is the id onPopupResult checks before it acts on the result. Amount,
        // speed and delivered are passed to the popup.
        StopStepBolusPopup.create(activity, store, "BACK", popupCallback, context.getString(R.string.str_125), bolusInfo.amount, bolusInfo.speed, delivered);
    }

    private void updateProgress() {
        deliveredText.setText(decimalFormat.format(((double) (delivered)) / 100.0d));
        // Truncated percent delivered. For example, 150 of 400 gives 37.5 and shows as 37%; the
        // two divisions by 100 cancel out. With an amount of 0 the double division gives NaN or
        // infinity, and the int cast turns these into 0 or Integer.MAX_VALUE.
        int percent = (int) (((((double) delivered) / 100.0d) / (((double) bolusInfo.amount) / 100.0d)) * 100.0d);
        progressText.setText(percent + "%");
        LinearLayout.LayoutParams subviewParams = (LinearLayout.LayoutParams) progressView.getLayoutParams();
        // The percent becomes the bar's layout weight, so the bar widens against its siblings'
        // weights as delivery grows.
        subviewParams.weight = percent;
        progressView.setLayoutParams(subviewParams);
    }

    @Override
    public void applyTheme() {
        String savedTheme = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
        if (themeName == null || !themeName.equals(savedTheme)) {
            ThemeColors colors = ThemeColors.getInstance(context);
            progressView.setBackgroundColor(Color.parseColor(colors.mainColor));
            themeName = savedTheme;
        }
    }

    @Override
    public void onHidden() {
        // Pairs with the addConnectionCallback in onShow, so a hidden screen gets no packets.
        PumpManager.getInstance(context).removeConnectionCallback(deviceListener);
        super.onHidden();
    }

    private final PopupView.PopupActionListener popupCallback = (resultCode, extraData) -> onPopupResult(resultCode, extraData);

    private void onPopupResult(int resultCode, Object extraData) {
        if (extraData instanceof PopupIdProvider) {
            PopupIdProvider popupData = (PopupIdProvider) extraData;
            String popupId = popupData.getPopupId2();
            if (popupId != null && !popupId.equals("")) {
                // The code acts only on a confirmed BACK popup (result 1); other ids and results
                // are ignored.
                if (popupId.equals("BACK") && resultCode == 1) {
                    boolean isEncrypted = PumpManager.getInstance(context).isEncrypted();
                    // On an encrypted link a stop is sent directly only within 300 ms of a
                    // progress packet. Confirmed 200 ms after one, it goes now; confirmed 500 ms
                    // after, it waits for the next packet. Links that are not encrypted send at
                    // once.
                    if (isEncrypted) {
                        long currentTime = System.currentTimeMillis();
                        long timeDiff = currentTime - notifyTime;
                        if (timeDiff > 300) {
                            logger.logDebug(tag, "stop command not send\nwait");
                            stopPending = true;
                            return;
                        } else {
                            logger.logDebug(tag, "stop command send");
                        }
                    } else {
                        logger.logDebug(tag, "Dana R stop");
                    }
                    stopBolus();
                }
            }
        } else {
            // Results whose extra data carries no popup id clear reqKey.
            reqKey = null;
        }
    }

    private void initializeViews() {
        View rootView = View.inflate(activity, R.layout.layout_sub_bolus_step3, null);
        addView(rootView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        FrameLayout layRootView = rootView.findViewById(R.id.lay_rootview);
        // A click listener on the root makes taps on empty space end here. The tap sound is off,
        // and onClick ignores these taps because their id is not btn_stop.
        layRootView.setSoundEffectsEnabled(false);
        layRootView.setOnClickListener(this);
        sublabelText = rootView.findViewById(R.id.txt_sublabel);
        progressView = rootView.findViewById(R.id.view_progress);
        progressText = rootView.findViewById(R.id.txt_progress);
        deliveredText = rootView.findViewById(R.id.txt_delivered_bolus);
        bolusText = rootView.findViewById(R.id.txt_bolus);
        speedText = rootView.findViewById(R.id.txt_speed);
        TextView stopButton = rootView.findViewById(R.id.btn_stop);
        stopButton.setOnClickListener(this);
    }
}
