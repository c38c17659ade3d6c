/*
 * Displays a running bolus from a StopStepData and keeps its delivered figure current from pump
 * responses. create builds the popup and hands the data and listener to the navigator's showPopup.
 * setData registers eventListener with PumpManager before anything else and then fills the labels.
 * Each pump response is posted to the view's thread and passed to updateDelivered. The
 * notifyResult override unregisters eventListener before closing, so every closing path (either
 * button, bad data or completion) also ends the subscription.
 */
package app.bolus.popup;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.PopupView.PopupActionListener;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.popup.PopupMarker;
import com.lormenix.anydana.popup.DimmedPopupView;
import com.lormenix.danar.util.PumpManager;

import app.screen.ScreenNavigator;
import app.theme.GlucoseUtils;
import app.theme.ThemeColors;

import codec.tags.TaggedCodec;

import device.BolusCompletePacket;
import device.BolusProgressPacket;

import util.PrefsHelper;

import java.text.DecimalFormat;

/**
 * Shows a running bolus with its delivered amount and lets the user close it. It is registered for
 * pump responses from setData until notifyResult, and closes itself once a BolusCompletePacket
 * arrives.
 */
public class StopStepBolusPopup extends DimmedPopupView implements View.OnClickListener {

    private TextView titleView = null;
    private TextView bolusAmountTitleView = null;
    private TextView bolusAmountView = null;
    private TextView deliveredView = null;
    private TextView deliveredTitleView = null;
    private TextView speedTitleView = null;
    private TextView speedView = null;
    private Button leftButton = null;
    private Button rightButton = null;
    /**
     * Null makes the first valid setData apply the theme.
     */
    private String themeName = null;

    /**
     * Values are in hundredths of a unit: 150 / 100D is shown as "1.50".
     */
    private DecimalFormat decimalFormat = null;

    public StopStepBolusPopup(BaseActivity activity, ScreenNavigator screenNavigator, String label) {
        super(activity, screenNavigator, label);
        decimalFormat = new DecimalFormat("0.00");

        View view = View.inflate(activity, R.layout.popup_bolus_stopstepbolus, null);
        addView(view, new FrameLayout.LayoutParams(-1, -1));

        titleView = (TextView) view.findViewById(R.id.txt_title);
        bolusAmountTitleView = (TextView)view.findViewById(R.id.txt_bolusamount_title);
        bolusAmountView = (TextView) view.findViewById(R.id.txt_bolusamount_value);
        speedTitleView = (TextView) view.findViewById(R.id.txt_speed_title);
        speedView = (TextView)view.findViewById(R.id.txt_speed_value);
        deliveredTitleView = (TextView) view.findViewById(R.id.txt_deliveredinsulin_title);
        deliveredView = (TextView) view.findViewById(R.id.txt_deliveredinsulin_value);

        leftButton = (Button) view.findViewById(R.id.btn_left);
        rightButton = (Button) view.findViewById(R.id.btn_right);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        GlucoseUtils.setPressableBackground(rightButton, R.drawable.bg_popup_base_252525_bottom_right,
                0xFF252525);
    }

    /**
     * amount becomes the title text; speed, insulinDelivered and duration go into StopStepData
     * unchanged.
     */
    public static StopStepBolusPopup create(BaseActivity activity, ScreenNavigator screenNavigator,
                                            String label, PopupActionListener listener, String amount, int speed, int insulinDelivered, int duration) {

        StopStepBolusPopup stopStepPopUp = new StopStepBolusPopup(activity, screenNavigator, label);
        screenNavigator.showPopup(stopStepPopUp, new StopStepData(amount, speed, insulinDelivered, duration), listener, null);

        return stopStepPopUp;
    }

    /**
     * Carries only the popup id; the result code passed with it tells how the popup closed.
     */
    public static class StopStepResult implements PopupIdProvider {
        private String text;

        public StopStepResult(String str) {
            text = str;
        }

        @Override
        public String getPopupId2() {
            return text;
        }
    }

    /**
     * The fields are package-private and are read only in setData.
     */
    public static class StopStepData implements PopupMarker {
        String amount;
        int speed;
        int insulinDelivered;
        int duration;

        public StopStepData(String amount, int speed,int insulinDelivered,int duration){
            this.amount = amount;
            this.speed = speed;
            this.insulinDelivered = insulinDelivered;
            this.duration = duration;
        }
    }

    @Override
    public void notifyResult(int code, Object obj) {
        // Removed before super.notifyResult so that no later response reaches updateDelivered
        // after the result is delivered.
        PumpManager.getInstance(this.activity).removeConnectionCallback(this.eventListener);
        super.notifyResult(code, obj);
    }

    @Override
    public void onClick(View v) {
        // btn_left closes with code 1 and btn_right with code 0; both pass only the popup id.
        switch (v.getId()) {
            case R.id.btn_left:
                notifyResult(1, new StopStepResult(popupId));
                break;
            case R.id.btn_right:
                notifyResult(0, new StopStepResult(popupId));
                break;
        }
    }

    @Override
    public void setData(Object obj) {
        super.setData(obj);
        // Registered before the type check, so an invalid payload is registered as well and then
        // unregistered again by the notifyResult call in the else branch.
        PumpManager.getInstance(activity).addConnectionCallback(eventListener);
        if (obj != null && (obj instanceof StopStepData)) {
            StopStepData data = (StopStepData)obj;

            // The default here is "Blue"; the title colors and the left button background are
            // redone only when this name changes.
            String theme = PrefsHelper.getInstance(activity).getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");

            if (this.themeName == null || !this.themeName.equals(theme)) {
                this.bolusAmountTitleView.setTextColor(Color.parseColor(ThemeColors.getInstance(activity).mainColor));
                this.speedTitleView.setTextColor(Color.parseColor(ThemeColors.getInstance(activity).mainColor));
                this.deliveredTitleView.setTextColor(Color.parseColor(ThemeColors.getInstance(activity).mainColor));
                GlucoseUtils.setPressableBackground(leftButton, R.drawable.bg_popup_base_00a0e9_bottom_left,
                        Color.parseColor(ThemeColors.getInstance(activity).mainColor));

                this.themeName = theme;
            }

            // The amount string is the title, and speed is shown in hundredths in bolusAmountView,
            // so 250 becomes "2.50".
            titleView.setText(data.amount);
            bolusAmountView.setText(this.decimalFormat.format(data.speed / 100D));

            // insulinDelivered picks fixed text for speedView: 1 gives "30", 2 gives "60" and any
            // other value gives "12".
            switch (data.insulinDelivered){
                case 1:
                    speedView.setText("30");
                    break;
                case 2:
                    speedView.setText("60");
                    break;
                default:
                    speedView.setText("12");
                    break;
            }

            // duration is shown in hundredths in deliveredView until a progress or completion
            // message replaces it.
            deliveredView.setText(this.decimalFormat.format(data.duration / 100D));

        } else {
            // Null or any other payload closes with code 0, the same as btn_right.
            notifyResult(0, new StopStepResult(popupId));
        }
    }

    /**
     * Only messages decoded from received bytes are used. Progress messages update the delivered
     * figure. A completion message shows the final figure, clears the running flag and closes the
     * popup with code 2, so that the caller can tell it from a cancel (code 0).
     */
    private void updateDelivered(TaggedCodec aMsg) {
        if (aMsg != null && aMsg.isFromBytes()) {
            if (aMsg instanceof BolusProgressPacket) {
                BolusProgressPacket msg = (BolusProgressPacket) aMsg;
                // The value is treated as hundredths, so 125 shows as "1.25".
                deliveredView.setText(decimalFormat.format(msg.getValue() / 100D));
            } else if (aMsg instanceof BolusCompletePacket) {
                BolusCompletePacket msg = (BolusCompletePacket) aMsg;

                deliveredView.setText(decimalFormat.format(msg.getValue() / 100D));
                // When the activity is not a MainActivity, the cast throws ClassCastException; the
                // empty catch swallows it so the popup still closes.
                try {
                    ((MainActivity)this.activity).busy = false;
                } catch (Exception e){
                }
                notifyResult(2, new StopStepResult(popupId));

            }
        }
    }

    /**
     * The initializer runs while the popup is constructed, so setData and notifyResult add and
     * remove this same instance.
     */
    private PumpManager.ConnectionCallback eventListener = new PumpManager.ConnectionCallback() {
        // Connection changes are ignored; only responses affect this popup.
        @Override
        public void onConnectionChanged(boolean stateChanged, boolean isConnected, boolean isConnecting,
                                        boolean isNoConnect, boolean isPairing, BluetoothDevice btDevice, boolean rfOn,
                                        boolean suspended) {

        }

        @Override
        public void onResponse(final TaggedCodec aMsg) {
            // post queues the work on the view's UI thread, so label updates and notifyResult
            // happen there whatever thread delivers the response.
            post(new Runnable() {
                public void run() {
                    updateDelivered(aMsg);
                }
            });
        }
    };
}
