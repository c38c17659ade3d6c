/*
 * Asks for an extended bolus amount and a duration. create wraps the amount, maximum and step in
 * an ExtendedBolusInput for the navigator. setData sets the amount picker's increment, maximum and
 * start value and fills the duration picker with half-hour labels. The left button stores both
 * values in the shared ExtendedBolusResult and reports code 1; the right button reports code 0.
 */
package app.bolus.popup;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.popup.PopupMarker;
import com.lormenix.anydana.popup.DimmedPopupView;
import com.lormenix.anydana.widget.PopupUpDownController;

import app.screen.ScreenNavigator;
import app.theme.GlucoseUtils;
import app.theme.ThemeColors;

import util.PrefsHelper;

import java.util.ArrayList;

/**
 * 연장식사 팝업
 */
public class ExtendedBolusPopup extends DimmedPopupView implements View.OnClickListener {

    private PopupUpDownController bolusPicker;
    private PopupUpDownController timePicker;
    private Button leftButton;
    private Button rightButton;

    /**
     * Created in setData and null before it.
     */
    private ExtendedBolusResult result = null;

    /**
     * Last applied theme name; colors are reapplied only when the stored preference differs from
     * it.
     */
    private String themeName = null;

    public ExtendedBolusPopup(BaseActivity activity, ScreenNavigator navigator, String popupId) {
        super(activity, navigator, popupId);
        View view = View.inflate(activity, R.layout.popup_bolus_extendedbolus, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        leftButton = (Button) view.findViewById(R.id.btn_left);
        rightButton = (Button) view.findViewById(R.id.btn_right);
        bolusPicker = (PopupUpDownController) view.findViewById(R.id.udc_bolusamount);
        timePicker = (PopupUpDownController) view.findViewById(R.id.udc_timeperiod);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    /**
     * Builds the popup and gives the navigator an ExtendedBolusInput along with the listener that
     * receives the result.
     */
    public static ExtendedBolusPopup create(BaseActivity activity, ScreenNavigator navigator, String popupIdLabel, com.lormenix.anydana.PopupView.PopupActionListener popupActionListener, int bolusAmount, int maxBolus, int step) {
        ExtendedBolusPopup popup = new ExtendedBolusPopup(activity, navigator, popupIdLabel);
        navigator.showPopup(popup, new ExtendedBolusInput(bolusAmount, maxBolus, step), popupActionListener, null);
        return popup;
    }

    @Override
    public void onClick(View v) {
        int resultCode;
        switch (v.getId()) {
            case R.id.btn_left:
                resultCode = 1;
                this.result.bolusAmount = bolusPicker.getValue();
                // Duration is the 0-based label index plus 1, a count of half hours: "00:30" gives
                // 1 and "08:00" gives 16.
                this.result.duration = timePicker.getValue() + 1;
                break;
            case R.id.btn_right:
                // Cancel reports code 0 with the result as it stands, which is amount 0 and
                // duration 1 unless the left button already filled it.
                resultCode = 0;
                break;
            default:
                return;
        }
        notifyResult(resultCode, this.result);
    }

    @Override
    public void setData(Object data) {
        super.setData(data);
        if (data instanceof ExtendedBolusInput) {
            ExtendedBolusInput input = (ExtendedBolusInput) data;
            // Duration starts at 1, matching the duration picker's initial index 0.
            this.result = new ExtendedBolusResult(this.popupId, 0, 1);

            String themeNameTemp = PrefsHelper.getInstance(this.activity).getStringWithDefault("PREF_KEY_THEME_NAME", "blue");
            if (this.themeName == null || !this.themeName.equals(themeNameTemp)) {
                int themeColor = Color.parseColor(ThemeColors.getInstance(this.activity).mainColor);
                bolusPicker.setTheme(themeColor);
                timePicker.setTheme(themeColor);

                GlucoseUtils.setPressableBackground(this.leftButton, R.drawable.bg_popup_base_00a0e9_bottom_left,
                        Color.parseColor(ThemeColors.getInstance(this.activity).mainColor));
                GlucoseUtils.setPressableBackground(this.rightButton, R.drawable.bg_popup_base_252525_bottom_right, 0xFF252525);

                this.themeName = themeNameTemp;
            }

            // The amount picker moves by input.step up to input.maxBolus and starts at the
            // caller's amount.
            this.bolusPicker.setInc(input.step);
            this.bolusPicker.setMax(input.maxBolus);
            this.bolusPicker.setValue(input.bolusAmount);

            ArrayList<String> period = new ArrayList<>();
            period.add("00:30");
            period.add("01:00");
            period.add("01:30");
            period.add("02:00");
            period.add("02:30");
            period.add("03:00");
            period.add("03:30");
            period.add("04:00");
            period.add("04:30");
            period.add("05:00");
            period.add("05:30");
            period.add("06:00");
            period.add("06:30");
            period.add("07:00");
            period.add("07:30");
            period.add("08:00");

            // The same sixteen half-hour labels as the dual/pattern popup, with 00:30 selected
            // first.
            this.timePicker.setStringViewArray(period);
            this.timePicker.setMin(0);
            this.timePicker.setValue(0);
            return;
        }
        // Any other data reports code 0 at once with amount and duration 0.
        notifyResult(0, new ExtendedBolusResult(this.popupId, 0, 0));
    }

    public static class ExtendedBolusInput implements PopupMarker {
        int bolusAmount;
        int maxBolus;
        int step;

        public ExtendedBolusInput(int bolusAmount, int maxBolus, int step) {
            this.bolusAmount = bolusAmount;
            this.maxBolus = maxBolus;
            this.step = step;
        }
    }

    /**
     * Reported result; label is the popup id returned by getPopupId2.
     */
    public static class ExtendedBolusResult implements PopupIdProvider {
        private String label;
        int bolusAmount;
        int duration;

        public ExtendedBolusResult(String label, int bolusAmount, int duration) {
            this.label = label;
            this.bolusAmount = bolusAmount;
            this.duration = duration;
        }

        @Override
        public String getPopupId2() {
            return this.label;
        }

        public int getBolusAmount() {
            return this.bolusAmount;
        }

        public int getDuration() {
            return this.duration;
        }
    }
}
