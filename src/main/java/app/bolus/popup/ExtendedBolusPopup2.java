/*
 * Shows a dimmed popup with the state of a running extended bolus: amount given and left, time
 * passed and left, and a progress bar. The static show packs the four numbers into
 * ExtendedBolusData for the navigator. setData turns them into labels and builds the
 * ExtendedBolusResult that both buttons return, with code 1 for the left button and 0 for the
 * right. Theme colours are reapplied only when the stored theme name differs from the one cached
 * on the last setData.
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

public class ExtendedBolusPopup2 extends DimmedPopupView implements View.OnClickListener
{
    public static ExtendedBolusPopup2 show(BaseActivity activity, ScreenNavigator navigator, String popupId, PopupActionListener listener, int duration, int totalBolus, int elapsedMinutes, int passedBolus)
    {
        ExtendedBolusPopup2 e = new ExtendedBolusPopup2(activity, navigator, popupId);
        // ExtendedBolusData carries no popup id; setData takes it from the view's popupId when it
        // builds the result.
        navigator.showPopup(e, new ExtendedBolusData(duration, totalBolus, elapsedMinutes, passedBolus), listener, null);
        return e;
    }

    /**
     * Stays null until setData gets valid data, so a button pressed before that reports a null
     * result.
     */
    private ExtendedBolusResult result = null;

    private Button btnLeft = null;
    private Button btnRight = null;

    private TextView passedBolusTitle = null;
    private TextView passedBolusValue = null;
    private TextView remainedBolusTitle = null;
    private TextView remainedBolusValue = null;
    private TextView passedTimeTitle = null;
    private TextView passedTimeValue = null;
    private TextView remainedTimeTitle = null;
    private TextView remainedTimeValue = null;
    private View progressView = null;
    private TextView progressText = null;

    /**
     * Caches the theme name from the last recolouring, so the titles and left button are only
     * repainted after the theme preference changes.
     */
    private String themeName = null;

    public ExtendedBolusPopup2(BaseActivity activity, ScreenNavigator navigator, String popupId)
    {
        super(activity, navigator, popupId);

        View root = View.inflate(activity, R.layout.popup_bolus_extended_injection, null);
        addView(root, new FrameLayout.LayoutParams(-1, -1));

        btnLeft = (Button)root.findViewById(R.id.btn_left);
        btnRight = (Button)root.findViewById(R.id.btn_right);

        passedBolusTitle = (TextView)root.findViewById(R.id.txt_passedbolus_title);
        passedBolusValue = (TextView)root.findViewById(R.id.txt_passedbolus_value);
        remainedBolusTitle = (TextView)root.findViewById(R.id.txt_remainedbolus_title);
        remainedBolusValue = (TextView)root.findViewById(R.id.txt_remainedbolus_value);
        passedTimeTitle = (TextView)root.findViewById(R.id.txt_passedtime_title);
        passedTimeValue = (TextView)root.findViewById(R.id.txt_passedtime_value);
        remainedTimeTitle = (TextView)root.findViewById(R.id.txt_remainedtime_title);
        remainedTimeValue = (TextView)root.findViewById(R.id.txt_remainedtime_value);
        progressView = root.findViewById(R.id.view_progress);
        progressText = (TextView)root.findViewById(R.id.txt_progress);

        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btn_left:
                // Both buttons send the same result object and differ only in the code.
                notifyResult(1, result);
                break;

            case R.id.btn_right:
                notifyResult(0, result);
                break;
        }
    }

    @Override
    public void setData(Object data)
    {
        super.setData(data);
        if (data == null || !(data instanceof ExtendedBolusData)) {
            // Invalid or null data is answered straight away with code 0 and an all-zero result
            // that still carries the popup id.
            notifyResult(0, new ExtendedBolusResult(super.popupId, 0, 0, 0, 0));
            return;
        }

        ExtendedBolusData extendedData = (ExtendedBolusData)data;
        // The constructor takes duration, total, elapsed and passed in that order. The result
        // keeps the raw passedBolus, not the aligned value displayed below.
        result = new ExtendedBolusResult(super.popupId, extendedData.duration, extendedData.totalBolus, extendedData.elapsedMinutes, extendedData.passedBolus);

        PrefsHelper prefs = PrefsHelper.getInstance(activity);
        // "Blue" is the fallback name when no theme preference is stored.
        String currentThemeName = prefs.getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
        if(themeName == null || !themeName.equals(currentThemeName))
        {
            int color = Color.parseColor(ThemeColors.getInstance(activity).mainColor);

            passedBolusTitle.setTextColor(color);
            remainedBolusTitle.setTextColor(color);
            passedTimeTitle.setTextColor(color);
            passedTimeTitle.setTextColor(color);
            remainedTimeTitle.setTextColor(color);
            progressText.setTextColor(color);

            GlucoseUtils.setPressableBackground(btnLeft, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(ThemeColors.getInstance(activity).mainColor));
            GlucoseUtils.setPressableBackground(btnRight, R.drawable.bg_popup_base_252525_bottom_right, 0xff252525);

            themeName = currentThemeName;
        }

        DecimalFormat df = new DecimalFormat("0.00");
        DecimalFormat df2 = new DecimalFormat("00");
        int alignedBolus = extendedData.passedBolus;
        int connectionMode = PumpManager.getInstance(activity).getConnectionMode();
        // When bit 2 of the connection mode is set, the delivered amount passes through
        // PacketManager.alignToInterval before display, and the remaining amount is computed from
        // that aligned figure. For example, total 300 and aligned 120 show "1.20" given and "1.80"
        // left.
        if((connectionMode & 2) == 2) {
            alignedBolus = PacketManager.alignToInterval(activity, alignedBolus);
        }

        passedBolusValue.setText(df.format((double)alignedBolus / 100));
        remainedBolusValue.setText(df.format((double)(extendedData.totalBolus - alignedBolus) / 100));

        // Elapsed minutes become hh:mm with two-digit padding, for example 95 gives "01:35"; hours
        // above 99 print in full.
        int hours = extendedData.elapsedMinutes / 60;
        int minutes = extendedData.elapsedMinutes % 60;
        String hourString = df2.format(hours);
        String minuteString = df2.format(minutes);
        passedTimeValue.setText((new StringBuilder()).append(hourString).append(":").append(minuteString).toString());

        // duration is counted in half-hour steps
        hours = (extendedData.duration * 30 - extendedData.elapsedMinutes) / 60;
        // For example, duration 4 is 120 minutes, and with 95 elapsed the remaining 25 minutes
        // show as "00:25".
        minutes = (extendedData.duration * 30 - extendedData.elapsedMinutes) % 60;
        hourString = df2.format(hours);
        minuteString = df2.format(minutes);
        remainedTimeValue.setText((new StringBuilder()).append(hourString).append(":").append(minuteString).toString());

        // Truncated, not rounded: 95 of 120 minutes is 79.16 and shows as 79. With duration 0 the
        // double division gives infinity or NaN, which the cast turns into Integer.MAX_VALUE or 0.
        int percentage = (int)((double)extendedData.elapsedMinutes / (double)(extendedData.duration * 30) * 100);
        progressText.setText((new StringBuilder()).append(percentage).append("%").toString());
        android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams)progressView.getLayoutParams();
        // The percentage becomes the bar's LinearLayout weight, so the cast requires
        // progressView's parent to be a LinearLayout.
        layoutParams.weight = percentage;
        progressView.setLayoutParams(layoutParams);
    }

    /**
     * Returned to the listener by either button. Its values mirror the input data, keyed by the
     * popup id.
     */
    public static class ExtendedBolusResult implements PopupIdProvider
    {
        @Override
        public String getPopupId2()
        {
            return name;
        }

        public int getPassedBolus()
        {
            return passedBolus;
        }

        public int getDuration()
        {
            return duration;
        }

        public int getTotalBolus()
        {
            return totalBolus;
        }

        public int getElapsedMinutes()
        {
            return elapsedMinutes;
        }

        private String name;
        private int passedBolus;
        private int duration;
        private int totalBolus;
        private int elapsedMinutes;

        public ExtendedBolusResult(String s, int i, int j, int k, int l)
        {
            name = s;
            duration = i;
            totalBolus = j;
            elapsedMinutes = k;
            passedBolus = l;
        }
    }

    /**
     * Plain holder read directly by the outer class in setData; duration is in half-hour steps and
     * amounts are in hundredths.
     */
    public static class ExtendedBolusData implements PopupMarker
    {
        private int duration;
        private int totalBolus;
        private int elapsedMinutes;
        private int passedBolus;

        public ExtendedBolusData(int duration, int totalBolus, int elapsedMinutes, int passedBolus)
        {
            this.duration = duration;
            this.totalBolus = totalBolus;
            this.elapsedMinutes = elapsedMinutes;
            this.passedBolus = passedBolus;
        }
    }
}
