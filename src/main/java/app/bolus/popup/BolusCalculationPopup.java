/*
 * Shows a bolus calculator popup whose five pickers (current glucose, carbohydrate, target
 * glucose, carb ratio, correction factor) feed one calculation. create wraps the caller's integers
 * in a CalculationInput and hands it to the navigator. setData sets up the pickers for the glucose
 * unit mode and runs updateDisplay, which every picker change runs again. updateDisplay derives a
 * correction dose and a carb dose, subtracts active insulin, snaps the total to the bolus step and
 * stores it in hundredths in the shared CalculationResult. The left button fills in carbs and
 * current glucose and reports code 1; the right button reports code 0.
 */
package app.bolus.popup;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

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

import popup.OkCancelDialog;

import util.PrefsHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * 볼루스 계산 팝업
 */
public class BolusCalculationPopup extends DimmedPopupView implements View.OnClickListener, PopupUpDownController.ValueChangeListener {

    private PopupUpDownController currentBgPicker;
    private PopupUpDownController carbsPicker;
    private PopupUpDownController idealBgPicker;
    private PopupUpDownController cirPicker;
    private PopupUpDownController cfPicker;
    private TextView glucoseText;
    private TextView carbsText;
    private TextView activeInsulinText;
    private TextView bolusText;
    private Button leftButton;
    private Button rightButton;

    /**
     * Null until setData receives a CalculationInput; updateDisplay returns early while it is
     * null.
     */
    private CalculationInput input;
    /**
     * Recreated on every setData; updateDisplay writes bolus into it and onClick adds carbs and
     * correction before it is reported.
     */
    private CalculationResult result;

    /**
     * Name of the theme last applied, so setData recolors pickers and buttons only when the stored
     * theme preference differs from it.
     */
    private String themeName = null;

    public BolusCalculationPopup(BaseActivity activity, ScreenNavigator navigator, String popupId) {
        super(activity, navigator, popupId);
        View view = View.inflate(activity, R.layout.popup_bolus_calculation, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        currentBgPicker = (PopupUpDownController) findViewById(R.id.udc_currentbg);
        carbsPicker = (PopupUpDownController) findViewById(R.id.udc_carbohydrate);
        idealBgPicker = (PopupUpDownController) findViewById(R.id.udc_idealbg);
        cirPicker = (PopupUpDownController) findViewById(R.id.udc_cir);
        cfPicker = (PopupUpDownController) findViewById(R.id.udc_cf);
        glucoseText = (TextView) findViewById(R.id.txt_glucose);
        carbsText = (TextView) findViewById(R.id.txt_carbohydrate);
        activeInsulinText = (TextView) findViewById(R.id.txt_activeinsulin);
        bolusText = (TextView) findViewById(R.id.txt_bolus);
        leftButton = (Button) findViewById(R.id.btn_left);
        rightButton = (Button) findViewById(R.id.btn_right);

        currentBgPicker.setOnValueChangeListener(this);
        carbsPicker.setOnValueChangeListener(this);
        idealBgPicker.setOnValueChangeListener(this);
        cirPicker.setOnValueChangeListener(this);
        cfPicker.setOnValueChangeListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    /**
     * Recomputes the suggested bolus from the current picker values. Worked example in unit mode
     * 0: glucose 180, target 120, factor 30, carbs 60, ratio 10 and active insulin 150 give a
     * correction of (180-120)/30 = 2.00 and a carb dose of 60/10 = 6.00. The bolus is then 8.00 -
     * 1.50 = 6.50, which with a step of 10 stays at 650 hundredths and shows as "6.50".
     */
    private void updateDisplay() {
        if (this.input == null) {
            return;
        }

        double currentBg;
        // Outside unit mode 0 the glucose pickers hold hundredths, so 550 becomes 5.50 here; the
        // target and correction factor below are scaled the same way.
        if (this.input.unitMode == 0) {
            currentBg = currentBgPicker.getValue();
        } else {
            double bg = (double) currentBgPicker.getValue();
            Double.isNaN(bg);
            currentBg = 0.01d * bg;
        }

        double idealBg;
        if (this.input.unitMode == 0) {
            idealBg = idealBgPicker.getValue();
        } else {
            double ideal_bg = (double) idealBgPicker.getValue();
            Double.isNaN(ideal_bg);
            idealBg = ideal_bg * 0.01d;
        }

        double cf;
        if (this.input.unitMode == 0) {
            cf = cfPicker.getValue();
        } else {
            double value = (double) cfPicker.getValue();
            Double.isNaN(value);
            cf = value / 100;
        }

        double dCarbs = carbsPicker.getValue();
        double dCir = cirPicker.getValue();

        // Active insulin arrives in hundredths of a unit, e.g. 150 means 1.50.
        double dActiveInsulin = this.input.activeInsulin;
        Double.isNaN(dActiveInsulin);
        dActiveInsulin *= 0.01;

        // The correction dose is the glucose excess over target divided by the correction factor
        // and turns negative when glucose is below target. The carb dose is carbs over the carb
        // ratio, and the total subtracts active insulin.
        double dAmount1 = (currentBg - idealBg) / cf;
        double dCarbs2 = dCarbs / dCir;
        double dBolus = (dCarbs2 + dAmount1) - dActiveInsulin;
        // The display copies are cut to two decimals: the value times 100 goes through
        // LocaleUtil.round with 6 places and the int cast then drops the fraction toward zero, so
        // 2.349 becomes 2.34.
        double dAmount3 = (((int) LocaleUtil.round(100.0d * dAmount1, 6)) / 100.0d);
        double dCarbs3 = (((int) LocaleUtil.round(dCarbs2 * 100.0d, 6)) / 100.0d);

        // 주입 단위(bolusStep)에 맞지 않는 나머지를 두 번 잘라냄
        try {
            // bufAmount2 is the bolus step in hundredths. Each pass subtracts the remainder of the
            // hundredths total modulo that step, trimming the bolus down to whole steps; for
            // example, 2.57 with a step of 10 loses 0.07 and becomes 2.50. The DecimalFormat round
            // trip keeps two decimals between passes.
            int bufAmount2 = (int) (LocaleUtil.round(0.01d * this.input.bolusStep, 2) * 100.0d);
            double dRet = LocaleUtil.round(0.01d * (((int) LocaleUtil.round(100.0d * dBolus, 6)) % bufAmount2), 2);
            dBolus = LocaleUtil.round(dBolus - dRet, 2);
            dBolus = Double.parseDouble((new DecimalFormat("0.00")).format(dBolus));

            double dRet2 = LocaleUtil.round(0.01d * (((int) LocaleUtil.round(100.0d * dBolus, 6)) % bufAmount2), 2);
            dBolus = LocaleUtil.round(dBolus - dRet2, 2);
            dBolus = Double.parseDouble((new DecimalFormat("0.00")).format(dBolus));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Correction, carb dose and bolus are turned back into integer hundredths for the texts
        // and for the step check below.
        int dAmount4 = (int) Math.round(dAmount3 * 100);
        int dCarbs4 = (int) Math.round(dCarbs3 * 100);
        int dBolus4 = (int) (dBolus * 100);
        int buf3 = dBolus4 % this.input.bolusStep;
        int buf4 = this.input.bolusStep / 2;

        // 나머지가 단위의 절반을 넘으면 한 단위 올림
        int dBolus5;
        // Remainders above half a step round up to the next step and the rest round down; with a
        // step of 10, 237 has remainder 7 > 5 and becomes 240, while 235 becomes 230.
        if( buf4 < buf3 )
            dBolus5 = dBolus4 - buf3 + this.input.bolusStep;
        else
            dBolus5 = dBolus4 - buf3;


        // result.bolus is in hundredths and is capped at maxBolus, so maxBolus uses the same
        // scale.
        this.result.bolus = dBolus5;
        if (this.result.bolus > this.input.maxBolus) {
            this.result.bolus = this.input.maxBolus;
        }

        // Negative totals, such as when active insulin exceeds the computed dose, are shown and
        // reported as 0.
        if (this.result.bolus <= 0) {
            this.result.bolus = 0;
        }

        NumberFormat format = new DecimalFormat("0.00");
        // glucoseText shows the correction dose in units, not a glucose value; the carb, active
        // insulin and bolus texts are also units with two decimals.
        this.glucoseText.setText(format.format(dAmount4 * 0.01d));
        this.carbsText.setText(format.format(dCarbs4 * 0.01d));
        this.activeInsulinText.setText(format.format(dActiveInsulin));
        this.bolusText.setText(format.format(this.result.bolus * 0.01d));
    }

    /**
     * Builds the popup and passes every input to navigator.showPopup as one CalculationInput,
     * along with the listener that will receive the result.
     */
    public static BolusCalculationPopup create(BaseActivity activity, ScreenNavigator navigator, String popupIdLabel, com.lormenix.anydana.PopupView.PopupActionListener popupActionListener, int currentBg, int carbs, int idealBg, int cir, int cf, int activeInsulin, int unitMode, int maxBolus, int bolusStep) {
        BolusCalculationPopup popup = new BolusCalculationPopup(activity, navigator, popupIdLabel);
        navigator.showPopup(popup, new CalculationInput(currentBg, carbs, idealBg, cir, cf, activeInsulin, unitMode, maxBolus, bolusStep), popupActionListener, null);
        return popup;
    }

    @Override
    public void onValueChanged(PopupUpDownController controller, int value, boolean tracking) {
        // A change on any of the five pickers, whatever the tracking flag, recomputes the whole
        // display.
        updateDisplay();
    }

    @Override
    public void onClick(View v) {
        int resultCode;
        switch (v.getId()) {
            case R.id.btn_left:
                resultCode = 1;
                // Confirming records the carbohydrate value and the current glucose; the bolus was
                // already stored by the last updateDisplay.
                this.result.carbs = carbsPicker.getValue();

                int currentBg2;
                // The correction field receives the current glucose, not a dose; outside unit mode
                // 0 the hundredths value is divided by 100 before GlucoseUtils.mmolToMgdl converts
                // it.
                if (this.input.unitMode == 0) {
                    currentBg2 = currentBgPicker.getValue();

                } else {
                    double value2 = (double) currentBgPicker.getValue();
                    Double.isNaN(value2);
                    currentBg2 = GlucoseUtils.mmolToMgdl(value2 / 100);
                }
                this.result.correction = currentBg2;
                break;
            case R.id.btn_right:
                // Cancel reports code 0 with the same result object, whose bolus still holds the
                // last computed value.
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
        // Only a CalculationInput configures the popup; any other data reports code 0 at once with
        // an OkCancelResult.
        if (data instanceof CalculationInput) {
            this.input = (CalculationInput) data;
            // input and result are both assigned before any picker value is set, so a value-change
            // callback that reaches updateDisplay finds them ready.
            this.result = new CalculationResult(this.popupId, 0, 0, 0);

            String themeNameTemp = PrefsHelper.getInstance(this.activity).getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
            // Theme colors from ThemeColors go to all five pickers and both buttons only on first
            // use or after the stored theme name changes.
            if (this.themeName == null || !this.themeName.equals(themeNameTemp)) {
                int themeColor = Color.parseColor(ThemeColors.getInstance(this.activity).mainColor);
                currentBgPicker.setTheme(themeColor);
                carbsPicker.setTheme(themeColor);
                idealBgPicker.setTheme(themeColor);
                cirPicker.setTheme(themeColor);
                cfPicker.setTheme(themeColor);

                GlucoseUtils.setPressableBackground(this.leftButton, R.drawable.bg_popup_base_00a0e9_bottom_left,
                        Color.parseColor(ThemeColors.getInstance(this.activity).mainColor));
                GlucoseUtils.setPressableBackground(this.rightButton, R.drawable.bg_popup_base_252525_bottom_right, 0xFF252525);

                this.themeName = themeNameTemp;
            }

            int i;
            // Unit mode 0 uses whole numbers up to 600 in steps of 1. Other modes hold hundredths,
            // so an increment of 10 and a maximum of 3350 mean 0.1 and 33.50; the target picker
            // below follows the same rule.
            if (this.input.unitMode == 0) {
                currentBgPicker.setValueUnit(R.string.str_031);
                currentBgPicker.setFormatter("0");
                currentBgPicker.setFormatInc(1.0d);
                currentBgPicker.setInc(1);
                currentBgPicker.setMax(600);

            } else {
                currentBgPicker.setValueUnit(R.string.str_032);
                currentBgPicker.setFormatter("0.0");
                currentBgPicker.setFormatInc(0.01d);
                currentBgPicker.setInc(10);
                currentBgPicker.setMax(3350);
            }
            currentBgPicker.setValue(this.input.currentBg);

            // The carbohydrate maximum comes from preferences and defaults to 100.
            this.carbsPicker.setMax(PrefsHelper.getInstance(this.activity).getIntWithDefault("PREF_KEY_OPTION_CARBOHYDRATE_MAX", 100));
            this.carbsPicker.setValue(this.input.carbs);
            PopupUpDownController popupUpDownController2;
            if (this.input.unitMode == 0) {
                this.idealBgPicker.setValueUnit(R.string.str_031);
                this.idealBgPicker.setFormatter("0");
                this.idealBgPicker.setFormatInc(1.0d);
                this.idealBgPicker.setInc(1);
                popupUpDownController2 = this.idealBgPicker;
                i = 600;
            } else {
                this.idealBgPicker.setValueUnit(R.string.str_032);
                this.idealBgPicker.setFormatter("0.0");
                this.idealBgPicker.setFormatInc(0.01d);
                this.idealBgPicker.setInc(10);
                popupUpDownController2 = this.idealBgPicker;
                i = 3350;
            }
            popupUpDownController2.setMax(i);

            this.idealBgPicker.setValue(this.input.idealBg);
            // The carb ratio spans 1 to 150; its lower bound and the correction factor's are the
            // floors of the two values updateDisplay divides by.
            this.cirPicker.setMax(150);
            this.cirPicker.setMin(1);
            this.cirPicker.setValue(this.input.cir);
            // The correction factor follows the glucose unit: 1 to 450 in mode 0, otherwise 100 to
            // 2500 hundredths, i.e. 1.00 to 25.00.
            if (this.input.unitMode == 0) {
                this.cfPicker.setFormatter("0");
                this.cfPicker.setFormatInc(1.0d);
                this.cfPicker.setInc(1);
                this.cfPicker.setMax(450);
                this.cfPicker.setMin(1);
            } else {
                this.cfPicker.setFormatter("0.0");
                this.cfPicker.setFormatInc(0.01d);
                this.cfPicker.setInc(10);
                this.cfPicker.setMax(2500);
                this.cfPicker.setMin(100);
            }
            this.cfPicker.setValue(this.input.cf);

            // Called directly so the texts and result.bolus are filled even if no picker reports a
            // change.
            updateDisplay();
            return;
        }

        notifyResult(0, new OkCancelDialog.OkCancelResult(this.popupId));
    }

    /**
     * Holds the caller's raw integers. activeInsulin, maxBolus and bolusStep are in hundredths of
     * a unit, and outside unit mode 0 the glucose values and cf are in hundredths as well.
     */
    public static class CalculationInput implements PopupMarker {
        private int currentBg;
        private int carbs;
        private int idealBg;
        private int cir;
        private int cf;
        private int activeInsulin;
        private int unitMode;
        private int maxBolus;
        private int bolusStep;

        CalculationInput(int currentBg, int carbs, int idealBg, int cir, int cf, int activeInsulin, int unitMode, int maxBolus, int bolusStep) {
            this.currentBg = currentBg;
            this.carbs = carbs;
            this.idealBg = idealBg;
            this.cir = cir;
            this.cf = cf;
            this.activeInsulin = activeInsulin;
            this.unitMode = unitMode;
            this.maxBolus = maxBolus;
            this.bolusStep = bolusStep;
        }
    }

    /**
     * Sent through notifyResult: label is the popup id returned by getPopupId2, bolus is in
     * hundredths, and carbs and correction are filled only by the left button.
     */
    public static class CalculationResult implements PopupIdProvider {
        private String label;
        private int bolus;
        private int carbs;
        private int correction;

        CalculationResult(String label, int bolus, int carbs, int correction) {
            this.label = label;
            this.bolus = bolus;
            this.carbs = carbs;
            this.correction = correction;
        }

        @Override
        public String getPopupId2() {
            return this.label;
        }

        public int getBolus() {
            return this.bolus;
        }

        public int getCarbs() {
            return this.carbs;
        }

        public int getCorrection() {
            return this.correction;
        }
    }
}
