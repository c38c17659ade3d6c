/*
 * Shows a dimmed popup that tracks an immediate bolus while the pump delivers it, driven by
 * packets that the pump manager passes to a registered callback. The static show builds the popup,
 * packs its arguments into BolusInjectionData and hands both to the navigator with the listener.
 * setData fills the labels and registers the callback. Progress packets overwrite the shared
 * delivered count and redraw the bar, and a completion packet or a ValuePacket other than 2
 * reports result 0. The stop button reports result 1, and every report goes through notifyResult,
 * which unregisters the callback first.
 */
package app.bolus.popup;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.PopupView.PopupActionListener;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.popup.PopupMarker;
import com.lormenix.anydana.popup.DimmedPopupView;

import app.screen.ScreenNavigator;

import app.theme.GlucoseUtils;
import app.theme.ThemeColors;

import app.bluetooth.packet.BolusStopPacket;

import codec.tags.TaggedCodec;

import com.lormenix.danar.util.PumpManager;

import device.BolusCompletePacket;
import device.BolusProgressPacket;

import packet.ValuePacket;

import java.text.DecimalFormat;

public class BolusInjectionPopup extends DimmedPopupView implements View.OnClickListener
{
    /**
     * Amounts arrive as integers in hundredths, so 150 is divided by 100 and shown as "1.50".
     */
    private DecimalFormat format = new DecimalFormat("0.00");

    private TextView title = null;
    private TextView subLabel = null;
    private View progressView = null;
    private TextView progressText = null;
    private TextView deliveredText = null;
    private TextView bolusText = null;
    private TextView speedText = null;
    private Button stopButton = null;

    private BolusInjectionData injectionData;

    /**
     * The popup id is stored both in the view and in the data object, so the result object handed
     * back to the listener carries the same id through getPopupId2.
     */
    public static BolusInjectionPopup show(BaseActivity activity, ScreenNavigator navigator, String popupId, PopupActionListener listener, int type, int totalBolus, int speed, boolean isStopping, int delivered)
    {
        BolusInjectionPopup b = new BolusInjectionPopup(activity, navigator, popupId);
        BolusInjectionData data = new BolusInjectionData(popupId, type, totalBolus, speed, isStopping, delivered);
        navigator.showPopup(b, data, listener, null);
        return b;
    }

    public BolusInjectionPopup(BaseActivity activity, ScreenNavigator navigator, String popupId)
    {
        super(activity, navigator, popupId);

        View root = View.inflate(activity, R.layout.popup_bolus_injection, null);
        // -1 is MATCH_PARENT, so the inflated layout fills the whole popup in both directions.
        addView(root, new FrameLayout.LayoutParams(-1, -1));

        title = (TextView)root.findViewById(R.id.txt_title);
        subLabel = (TextView)root.findViewById(R.id.txt_sublabel);
        progressView = root.findViewById(R.id.view_progress);
        progressText = (TextView)root.findViewById(R.id.txt_progress);
        deliveredText = (TextView)root.findViewById(R.id.txt_delivered_bolus);
        bolusText = (TextView)root.findViewById(R.id.txt_bolus);
        speedText = (TextView)root.findViewById(R.id.txt_speed);
        stopButton = (Button)root.findViewById(R.id.btn_stop);

        stopButton.setOnClickListener(this);

        // The progress bar takes the theme's main colour once, at construction, while the stop
        // button always gets a fixed dark pressable background.
        progressView.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(activity).mainColor));
        GlucoseUtils.setPressableBackground(stopButton, R.drawable.bg_popup_base_252525_bottom, 0xff252525);
    }

    /**
     * Registered in setData and removed in notifyResult, so it only receives pump responses while
     * this popup has data and has not yet reported a result.
     */
    private PumpManager.ConnectionCallback bolusListener = new PumpManager.ConnectionCallback()
    {
        @Override
        public void onConnectionChanged(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, BluetoothDevice bluetoothdevice, boolean flag5, boolean flag6)
        {

        }

        @Override
        public void onResponse(final TaggedCodec response)
        {
            // The response is handled inside post, so the view and injectionData are only touched
            // on the UI thread, in arrival order.
            post(new Runnable(){
                @Override
                public void run()
                {
                    // The instanceof checks run in this order, so a packet that is a ValuePacket
                    // takes the first branch even if it also matches a later type. Null responses
                    // and ones not built from bytes are ignored.
                    if(response != null && response.isFromBytes()) {
                        if(response instanceof ValuePacket) {
                            // A value of 2 leaves the popup open and unchanged; any other value is
                            // treated as the end of the bolus.
                            if(((ValuePacket)response).getValue() == 2) {
                                return;
                            }

                            // The cast fails with a ClassCastException when the activity is not a
                            // MainActivity; the catch swallows it and the broadcast and result
                            // below still happen.
                            try {
                                ((MainActivity)activity).busy = false;
                            } catch(Exception exception) { }

                            activity.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
                            notifyResult(0, injectionData);
                            return;
                        }
                        if(response instanceof BolusProgressPacket) {
                            BolusProgressPacket typeC = (BolusProgressPacket)response;
                            // The packet's value replaces the delivered count outright rather than
                            // adding to it, so each progress packet carries the running total.
                            injectionData.delivered = typeC.getValue();
                            updateProgress();
                            return;
                        }
                        if(response instanceof BolusCompletePacket) {
                            BolusCompletePacket typeB = (BolusCompletePacket)response;
                            // The final delivered amount is drawn before the result is reported,
                            // so the bar shows the end state at the moment the listener is called.
                            injectionData.delivered = typeB.getValue();
                            updateProgress();

                            try {
                                ((MainActivity)activity).busy = false;
                            } catch(Exception exception) { }

                            activity.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
                            notifyResult(0, injectionData);
                            return;
                        }
                        if(response instanceof BolusStopPacket) {
                            BolusStopPacket emptyPacketB = (BolusStopPacket)response;
                            emptyPacketB.getValue();
                            return;
                        }
                    }
                }
            });
        }
    };

    @Override
    public void notifyResult(int result, Object data)
    {
        // Unregistering before the parent call means that no queued pump response can update or
        // report again once a result has been sent. Stop, completion and invalid data all come
        // through here.
        PumpManager.getInstance(activity).removeConnectionCallback(bolusListener);
        super.notifyResult(result, data);
    }

    /**
     * This requires injectionData to be set. The two divisions by 100 cancel out, e.g. 150 of 400 -> 37
     * (cut down, not rounded).
     */
    private void updateProgress()
    {
        deliveredText.setText(format.format((double)injectionData.delivered / 100));
        // When totalBolus is 0 the double division gives NaN or infinity; the int cast turns NaN
        // into 0 and positive infinity into Integer.MAX_VALUE.
        int percentage = (int)((((double)injectionData.delivered / 100) / ((double)injectionData.totalBolus / 100)) * 100);
        progressText.setText((new StringBuilder()).append(percentage).append("%").toString());
        android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams)progressView.getLayoutParams();
        // The bar's width follows the percentage as a LinearLayout weight, so the cast requires
        // progressView's parent to be a LinearLayout.
        layoutParams.weight = percentage;
        progressView.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btn_stop:
                // Result code 1 marks a user stop, while 0 is used for completion and invalid
                // data; the listener tells them apart only by this code.
                notifyResult(1, injectionData);
                break;
        }
    }

    @Override
    public void setData(Object data)
    {
        super.setData(data);

        // With no usable data, the listener still gets a BolusInjectionData that carries the popup
        // id, with all other values set to zero, and no pump callback is registered.
        if(data == null || !(data instanceof BolusInjectionData)) {
            notifyResult(0, new BolusInjectionData(popupId, 0, 0, 0, false, 0));
            return;
        } else {
            injectionData = (BolusInjectionData)data;

            PumpManager pumpManager = PumpManager.getInstance(activity);
            pumpManager.addConnectionCallback(bolusListener);

            if(injectionData.isStopping) {
                title.setText(activity.getString(R.string.str_115));
            } else {
                title.setText(activity.getString(R.string.str_093));
            }

            switch(injectionData.type)
            {
                case 1:
                    subLabel.setText(R.string.str_098);
                    // -2 is WRAP_CONTENT for types 1 to 3. Any other type sets the height to 0,
                    // which collapses the subtitle row instead of leaving an empty line.
                    subLabel.getLayoutParams().height = -2;
                    break;

                case 2:
                    subLabel.setText(R.string.str_099);
                    subLabel.getLayoutParams().height = -2;
                    break;

                case 3:
                    subLabel.setText(R.string.str_100);
                    subLabel.getLayoutParams().height = -2;
                    break;

                default:
                    subLabel.setText("");
                    subLabel.getLayoutParams().height = 0;
            }
            // The height was changed on the existing params object, so handing it back through
            // setLayoutParams makes the view lay itself out again.
            subLabel.setLayoutParams(subLabel.getLayoutParams());

            bolusText.setText(format.format((double)injectionData.totalBolus / 100));

            // Speed codes 1 and 2 show "30" and "60", and every other code, including 0, shows
            // "12".
            switch(injectionData.speed)
            {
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

            // Draws the initial delivered amount from the data, so a popup reopened mid-delivery
            // starts at the right percentage.
            updateProgress();
        }
    }

    /**
     * Serves as the input to setData and as the result payload sent to the listener. delivered is
     * updated in place by the pump callback.
     */
    public static class BolusInjectionData implements PopupMarker, PopupIdProvider
    {
        private String name;

        @Override
        public String getPopupId2() {
            return name;
        }

        private int type;
        private int totalBolus;
        private int speed;
        private int delivered;
        private boolean isStopping;

        public BolusInjectionData(String name, int type, int totalBolus, int speed, boolean isStopping, int delivered)
        {
            this.name = name;
            this.type = type;
            this.totalBolus = totalBolus;
            this.speed = speed;
            this.isStopping = isStopping;
            this.delivered = delivered;
        }

        public int getTotalBolus()
        {
            return totalBolus;
        }

        public int getDelivered()
        {
            return delivered;
        }

        public int getType()
        {
            return type;
        }

        public int getSpeed()
        {
            return speed;
        }

        public boolean isStopping()
        {
            return isStopping;
        }
    }
}
