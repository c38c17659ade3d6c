/*
 * Shows a dimmed popup that asks whether to stop a running extended bolus, listing its amount,
 * planned duration, insulin delivered so far and running time. The static show wraps the four
 * numbers in StopExtendedBolusData. setData formats them and reapplies theme colours when the
 * stored theme name has changed. Both buttons report a StopExtendedBolusResult that holds only the
 * popup id, with code 1 for the left button and 0 for the right, so the listener decides from the
 * code alone.
 */
package app.bolus.popup;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.PopupView.PopupActionListener;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.popup.PopupMarker;
import com.lormenix.anydana.popup.DimmedPopupView;

import app.screen.ScreenNavigator;

import app.theme.GlucoseUtils;
import app.theme.ThemeColors;

import com.lormenix.danar.util.PacketManager;
import com.lormenix.danar.util.PumpManager;

import util.PrefsHelper;

import java.text.DecimalFormat;

public class StopExtendedBolusPopup extends DimmedPopupView implements View.OnClickListener
{
    private Button leftButton = null;
    private Button rightButton = null;

    private TextView bolusAmountTitle = null;
    private TextView bolusAmountValue = null;
    private TextView timePeriodTitle = null;
    private TextView timePeriodValue = null;
    private TextView deliveredInsulinTitle = null;
    private TextView deliveredInsulinValue = null;
    private TextView runningTimeTitle = null;
    private TextView runningTimeValue = null;

    private String themeName = null;

    public StopExtendedBolusPopup(BaseActivity activity, ScreenNavigator navigator, String popupId)
    {
        super(activity, navigator, popupId);

        View root = View.inflate(activity, R.layout.popup_bolus_stopextendedbolus, null);
        addView(root, new FrameLayout.LayoutParams(-1, -1));

        leftButton = (Button)root.findViewById(R.id.btn_left);
        rightButton = (Button)root.findViewById(R.id.btn_right);
        bolusAmountTitle = (TextView)root.findViewById(R.id.txt_bolusamount_title);
        bolusAmountValue = (TextView)root.findViewById(R.id.txt_bolusamount_value);
        timePeriodTitle = (TextView)root.findViewById(R.id.txt_timeperiod_title);
        timePeriodValue = (TextView)root.findViewById(R.id.txt_timeperiod_value);
        deliveredInsulinTitle = (TextView)root.findViewById(R.id.txt_deliveredinsulin_title);
        deliveredInsulinValue = (TextView)root.findViewById(R.id.txt_deliveredinsulin_value);
        runningTimeTitle = (TextView)root.findViewById(R.id.txt_runningtime_title);
        runningTimeValue = (TextView)root.findViewById(R.id.txt_runningtime_value);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        // The right button keeps a fixed dark background, while the left button's themed one is
        // set in setData.
        GlucoseUtils.setPressableBackground(rightButton, R.drawable.bg_popup_base_252525_bottom_right, 0xff252525);
    }

    public static StopExtendedBolusPopup show(BaseActivity activity, ScreenNavigator navigator, String popupId, PopupActionListener listener, int duration, int amount, int runningMinutes, int deliveredInsulin)
    {
        StopExtendedBolusPopup n = new StopExtendedBolusPopup(activity, navigator, popupId);
        navigator.showPopup(n, new StopExtendedBolusData(duration, amount, runningMinutes, deliveredInsulin), listener, null);
        return n;
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btn_left:
                // A new result object is made per click; it holds nothing but the popup id.
                notifyResult(1, new StopExtendedBolusResult(popupId));
                break;

            case R.id.btn_right:
                notifyResult(0, new StopExtendedBolusResult(popupId));
                break;
        }
    }

    @Override
    public void setData(Object data)
    {
        super.setData(data);
        // Null or wrong-typed data is answered at once with code 0, so the listener treats it like
        // a press of the right button.
        if (data == null || !(data instanceof StopExtendedBolusData)) {
            notifyResult(0, new StopExtendedBolusResult(popupId));
            return;
        }

        StopExtendedBolusData stopData = (StopExtendedBolusData)data;
        PrefsHelper prefs = PrefsHelper.getInstance(activity);
        String currentThemeName = prefs.getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");

        // Recolours the four titles and the left button only when the theme name differs from the
        // cached one, so repeated setData calls under one theme do no repaint.
        if(themeName == null || !themeName.equals(currentThemeName))
        {
            int color = Color.parseColor(ThemeColors.getInstance(activity).mainColor);

            bolusAmountTitle.setTextColor(color);
            timePeriodTitle.setTextColor(color);
            deliveredInsulinTitle.setTextColor(color);
            runningTimeTitle.setTextColor(color);

            GlucoseUtils.setPressableBackground(leftButton, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(ThemeColors.getInstance(activity).mainColor));
            themeName = currentThemeName;
        }

        DecimalFormat df = new DecimalFormat("0.00");
        DecimalFormat df2 = new DecimalFormat("00");
        // Amounts are in hundredths, so 250 is shown as "2.50".
        bolusAmountValue.setText(df.format((double)stopData.amount / 100));

        int deliveredInsulin = stopData.deliveredInsulin;
        int connectionMode = PumpManager.getInstance(activity).getConnectionMode();
        // When bit 2 of the connection mode is set, the delivered figure passes through
        // PacketManager.alignToInterval before display. The planned amount above is shown
        // unchanged.
        if ((connectionMode & 2) == 2) {
            deliveredInsulin = PacketManager.alignToInterval(activity, deliveredInsulin);
        }

        deliveredInsulinValue.setText(df.format((double)deliveredInsulin/ 100));

        // duration is counted in half-hour steps
        int duration = stopData.duration * 30;
        // For example, duration 5 is 150 minutes, which shows as "02:30".
        int hours = duration / 60;
        int minutes = duration % 60;

        String hourString = df2.format(hours);
        String minuteString = df2.format(minutes);
        timePeriodValue.setText((new StringBuilder()).append(hourString).append(":").append(minuteString).toString());

        int runningTime = stopData.runningMinutes;
        // Running minutes are used as given, for example 75 becomes "01:15".
        hours = runningTime / 60;
        minutes = runningTime % 60;
        hourString = df2.format(hours);
        minuteString = df2.format(minutes);
        runningTimeValue.setText((new StringBuilder()).append(hourString).append(":").append(minuteString).toString());
    }

    /**
     * Carries only the popup id back to the listener; the choice travels in the result code.
     */
    public static class StopExtendedBolusResult implements PopupIdProvider
    {
        private String name;

        public StopExtendedBolusResult(String s)
        {
            name = s;
        }

        @Override
        public String getPopupId2()
        {
            return name;
        }
    }

    /**
     * Plain holder read directly in setData. Amounts are in hundredths, duration is in half-hour
     * steps and runningMinutes is in minutes.
     */
    public static class StopExtendedBolusData implements PopupMarker
    {
        int duration;
        int amount;
        int runningMinutes;
        int deliveredInsulin;

        public StopExtendedBolusData(int duration, int amount, int runningMinutes, int deliveredInsulin)
        {
            this.duration = duration;
            this.amount = amount;
            this.runningMinutes = runningMinutes;
            this.deliveredInsulin = deliveredInsulin;
        }
    }
}
