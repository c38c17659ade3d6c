/*
 * Lets the user split a total bolus into an immediate step amount and an extended amount and pick
 * a duration. create or createWithOptions wraps the amounts in a DualPatternInput for the
 * navigator. setData starts from a near-even split, sets picker bounds and installs listeners that
 * tie the two amounts to maxBolus, in a way that depends on the pump protocol and the dual flag.
 * The left button copies the picker values into the shared DualPatternResult and reports code 1;
 * the right button reports code 0.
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
import app.theme.LocaleUtil;
import app.theme.ThemeColors;

import com.lormenix.danar.util.PumpManager;

import util.PrefsHelper;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * 듀얼/패턴 팝업
 */
public class DualPatternBolusPopup extends DimmedPopupView implements View.OnClickListener {

    private Button leftButton;
    private Button rightButton;
    private PopupUpDownController stepPicker;
    private PopupUpDownController extendPicker;
    private PopupUpDownController periodPicker;

    /**
     * Both stay null until setData receives a DualPatternInput; the picker listeners installed
     * there read input.
     */
    private DualPatternInput input = null;
    private DualPatternResult result = null;

    /**
     * Last applied theme name; colors are reapplied only when the stored preference differs from
     * it.
     */
    private String themeName = null;

    public DualPatternBolusPopup(BaseActivity activity, ScreenNavigator navigator, String popupId) {
        super(activity, navigator, popupId);
        View view = View.inflate(activity, R.layout.popup_bolus_dualpatternbolus, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        leftButton = (Button) view.findViewById(R.id.btn_left);
        rightButton = (Button) view.findViewById(R.id.btn_right);
        stepPicker = (PopupUpDownController) view.findViewById(R.id.udc_step);
        extendPicker = (PopupUpDownController) view.findViewById(R.id.udc_extend);
        periodPicker = (PopupUpDownController) view.findViewById(R.id.udc_period);

        this.leftButton.setOnClickListener(this);
        this.rightButton.setOnClickListener(this);
    }

    /**
     * Used with the extended protocol. In dual mode the extend amount follows the step so the two
     * add to maxBolus; for example, maxBolus 1000 and step 130 set extend to 870. Otherwise only
     * the extend picker's change limit drops to maxBolus minus the step.
     */
    private void syncExtendFromStep(PopupUpDownController controller, int value, boolean tracking) {
        if (input.dual) {
            extendPicker.setValue(input.maxBolus - value);
        } else {
            extendPicker.setChangeMax(input.maxBolus - value);
        }
    }

    /**
     * Used without the extended protocol: the step value only limits the extend picker and never
     * sets it.
     */
    private void limitExtendFromStep(PopupUpDownController controller, int value, boolean tracking) {
        extendPicker.setChangeMax(input.maxBolus - value);
    }

    /**
     * Counterpart of syncExtendFromStep for the extend picker; in dual mode setData disables that
     * picker, so this path runs only when dual is false.
     */
    private void syncStepFromExtend(PopupUpDownController controller, int value, boolean tracking) {
        if (input.dual) {
            stepPicker.setValue(input.maxBolus - value);
        } else {
            stepPicker.setChangeMax(input.maxBolus - value);
        }
    }

    private void limitStepFromExtend(PopupUpDownController controller, int value, boolean tracking) {
        stepPicker.setChangeMax(input.maxBolus - value);
    }

    /**
     * Same as createWithOptions with dual set to false.
     */
    public static DualPatternBolusPopup create(BaseActivity activity, ScreenNavigator navigator, String popupIdLabel, com.lormenix.anydana.PopupView.PopupActionListener popupActionListener, int bolus, int maxBolus, int step) {
        return createWithOptions(activity, navigator, popupIdLabel, popupActionListener, bolus, maxBolus, step, false);
    }

    public static DualPatternBolusPopup createWithOptions(BaseActivity activity, ScreenNavigator navigator, String popupIdLabel, com.lormenix.anydana.PopupView.PopupActionListener popupActionListener, int bolus, int maxBolus, int step, boolean dual) {
        DualPatternBolusPopup popup = new DualPatternBolusPopup(activity, navigator, popupIdLabel);
        navigator.showPopup(popup, new DualPatternInput(bolus, maxBolus, step, dual), popupActionListener, null);
        return popup;
    }

    @Override
    public void onClick(View v) {
        int resultCode;
        switch (v.getId()) {
            case R.id.btn_left:
                resultCode = 1;
                this.result.step = stepPicker.getValue();
                this.result.extend = extendPicker.getValue();
                // The period index is 0-based over the half-hour labels, so adding 1 counts half
                // hours: index 0 ("00:30") gives 1 and index 15 ("08:00") gives 16.
                this.result.period = periodPicker.getValue() + 1;
                // The result is logged as JSON before it is reported.
                logger.logDebug(this.tag ,"mRetData = " + new Gson().toJson(this.result));
                break;
            case R.id.btn_right:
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
        if (data instanceof DualPatternInput) {
            this.input = (DualPatternInput) data;
            // Period starts at 1 to match the picker's initial index 0.
            this.result = new DualPatternResult(this.popupId, 0, 0, 1);

            String themeNameTemp = PrefsHelper.getInstance(this.activity).getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
            // Pickers and buttons are recolored only on first use or when the stored theme name
            // differs from the last one applied.
            if (this.themeName == null || !this.themeName.equals(themeNameTemp)) {
                GlucoseUtils.setPressableBackground(this.leftButton, R.drawable.bg_popup_base_00a0e9_bottom_left,
                        Color.parseColor(ThemeColors.getInstance(this.activity).mainColor));
                GlucoseUtils.setPressableBackground(this.rightButton, R.drawable.bg_popup_base_252525_bottom_right, 0xFF252525);

                int themeColor = Color.parseColor(ThemeColors.getInstance(this.activity).mainColor);
                stepPicker.setTheme(themeColor);
                extendPicker.setTheme(themeColor);
                periodPicker.setTheme(themeColor);

                this.themeName = themeNameTemp;
            }

            // Half of totalBolus is split around the step size: the remainder of the half modulo
            // step is added to the step part and taken from the extended part. Total 250 with step
            // 10 gives half 125, remainder 5, step 130 and extend 120. The two parts sum to
            // totalBolus rounded down to an even number.
            double bolus = this.input.totalBolus;
            Double.isNaN(bolus);
            int step = (int)(bolus / 2.0d);
            int minusPlus = step % this.input.step;
            int extendPlus = step + minusPlus;
            int extendMinus = step - minusPlus;

            // For step sizes 10, 50 and 100, both parts also pass through LocaleUtil.round with
            // one decimal place before the int cast.
            if (this.input.step == 10 || this.input.step == 50 || this.input.step == 100) {
                extendPlus = (int) LocaleUtil.round(extendPlus, 1);
                extendMinus = (int) LocaleUtil.round(extendMinus, 1);
            }

            this.result.step = extendPlus;
            this.result.extend = extendMinus;

            this.stepPicker.setInc(this.input.step);
            this.stepPicker.setValue(this.result.step);
            // With the extended protocol in dual mode the step picker may reach maxBolus and drags
            // the extend amount along. Otherwise its maximum leaves room for the initial extend
            // amount, and each change lowers the extend picker's limit.
            if (PumpManager.getInstance(this.activity).isExtendedProtocol()) {
                this.stepPicker.setMax(this.input.maxBolus - (this.input.dual ? 0 : this.result.extend));
                this.stepPicker.setOnValueChangeListener((controller, value, tracking) -> {
                   syncExtendFromStep(controller, value, tracking);
                });
            } else {
                this.stepPicker.setMax(this.input.maxBolus - this.result.extend);
                this.stepPicker.setOnValueChangeListener((controller, value, tracking) -> {
                    limitExtendFromStep(controller, value, tracking);
                });
            }

            this.extendPicker.setInc(this.input.step);
            this.extendPicker.setValue(this.result.extend);

            // Under the extended protocol the extend picker is disabled in dual mode, so there its
            // value changes only through syncExtendFromStep.
            if (PumpManager.getInstance(this.activity).isExtendedProtocol()) {
                this.extendPicker.setMax(this.input.maxBolus - (this.input.dual ? 0 : this.result.step));
                this.extendPicker.setEnabled(!this.input.dual);
                this.extendPicker.setOnValueChangeListener((controller, value, tracking) -> {
                    syncStepFromExtend(controller, value, tracking);
                });
            } else {
                this.extendPicker.setMax(this.input.maxBolus - this.result.step);
                this.extendPicker.setOnValueChangeListener((controller, value, tracking) -> {
                    limitStepFromExtend(controller, value, tracking);
                });
            }

            // Sixteen labels from 00:30 to 08:00 in 30-minute steps; onClick reads the picker's
            // index, not the label.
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

            this.periodPicker.setStringViewArray(period);
            this.periodPicker.setMin(0);
            this.periodPicker.setValue(0);
            return;
        }
        // Any other data reports code 0 at once with a result whose amounts and period are all 0.
        notifyResult(0, new DualPatternResult(this.popupId, 0, 0, 0));
    }

    /**
     * totalBolus, maxBolus and step share one integer scale; under the extended protocol, dual
     * ties the two pickers together.
     */
    public static class DualPatternInput implements PopupMarker {
        int totalBolus;
        int maxBolus;
        int step;
        boolean dual;

        DualPatternInput(int totalBolus, int maxBolus, int step, boolean dual) {
            this.totalBolus = totalBolus;
            this.maxBolus = maxBolus;
            this.step = step;
            this.dual = dual;
        }
    }

    /**
     * Reported result: step and extend are the picker values and period is the picker index plus
     * 1. The constructor takes step before extend.
     */
    public static class DualPatternResult implements PopupIdProvider {
        private String label;
        int extend;
        int step;
        int period;

        DualPatternResult(String label, int step, int extend, int period) {
            this.label = label;
            this.step = step;
            this.extend = extend;
            this.period = period;
        }

        @Override
        public String getPopupId2() {
            return this.label;
        }

        public int getExtend() {
            return this.extend;
        }

        public int getStep() {
            return this.step;
        }

        public int getPeriod() {
            return this.period;
        }
    }
}
